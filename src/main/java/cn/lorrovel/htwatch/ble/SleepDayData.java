/*
 * Holds one day-view sleep segment: start and end times, a sleep state value and a percent.
 */
package cn.lorrovel.htwatch.ble;

/**
 * 睡眠数据
 */
public class SleepDayData extends DisplayData {
    /**
     * 开始时间
     */
    public int startTime;
    /**
     * 结束时间
     */
    public int endTime;
    /**
     * 睡眠状态
     */
    public int value;

    public float percent;
}
