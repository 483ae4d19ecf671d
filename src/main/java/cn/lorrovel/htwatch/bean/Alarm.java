/*
 * Plain holder for one alarm; CommandHelper.parserAlarm2Bytes packs it into an 11-byte frame and
 * parserBytes2Alarm rebuilds it, treating repeat as up to eight 0/1 flags, one per bit of a single
 * byte.
 */
package cn.lorrovel.htwatch.bean;

/**
 * 闹钟实体
 */
public class Alarm{
    private int time;    //闹钟触发时间
    private byte[] repeat;    //闹钟重复方式
    private boolean open;    //闹钟是否 开启
    private int awake;

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public byte[] getRepeat() {
        return repeat;
    }

    public void setRepeat(byte[] repeat) {
        this.repeat = repeat;
    }

    public int getAwake() {
        return awake;
    }

    public void setAwake(int awake) {
        this.awake = awake;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }
}
