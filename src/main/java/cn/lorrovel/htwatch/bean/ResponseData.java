package cn.lorrovel.htwatch.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 手表同步上来的一条5分钟记录。Keyed by its time stamp, so a record synced twice is stored once.
 */
@DatabaseTable
public class ResponseData {
    /**
     * 记录时间, epoch seconds
     */
    @DatabaseField(id = true)
    private int timeStamp;
    /**
     * 步数
     */
    @DatabaseField
    private int step;
    /**
     * 紫外线等级
     */
    @DatabaseField
    private int uv;
    /**
     * 睡眠状态, see DataManager.SLEEP_STATUS_*
     */
    @DatabaseField
    private int sleep;
    /**
     * 0 not yet moved into TransformData, 1 moved
     */
    @DatabaseField
    private int flag;

    public int getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(int timeStamp) {
        this.timeStamp = timeStamp;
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

    public int getSleep() {
        return sleep;
    }

    public void setSleep(int sleep) {
        this.sleep = sleep;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }
}
