package cn.lorrovel.htwatch.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 一天的汇总数据。Keyed locally by the day's midnight time stamp; the same fields go to and come
 * from the server as JSON.
 */
@DatabaseTable
public class TransformData {
    /**
     * 当天零点, epoch seconds
     */
    @DatabaseField(id = true)
    private int timeStamp;
    /**
     * 服务器记录ID; 0 means not uploaded yet.
     */
    @DatabaseField
    private int id;
    /**
     * 步数
     */
    @DatabaseField
    private int step;
    /**
     * 紫外线
     */
    @DatabaseField
    private int uv;
    /**
     * 睡眠总时长, seconds
     */
    @DatabaseField
    private int sleepTime;
    /**
     * 深睡时长, seconds
     */
    @DatabaseField
    private int deepTime;
    /**
     * 浅睡时长, seconds
     */
    @DatabaseField
    private int lightTime;

    public int getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(int timeStamp) {
        this.timeStamp = timeStamp;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public int getUv() {
        return uv;
    }

    public void setUv(int uv) {
        this.uv = uv;
    }

    public int getSleepTime() {
        return sleepTime;
    }

    public void setSleepTime(int sleepTime) {
        this.sleepTime = sleepTime;
    }

    public int getDeepTime() {
        return deepTime;
    }

    public void setDeepTime(int deepTime) {
        this.deepTime = deepTime;
    }

    public int getLightTime() {
        return lightTime;
    }

    public void setLightTime(int lightTime) {
        this.lightTime = lightTime;
    }
}
