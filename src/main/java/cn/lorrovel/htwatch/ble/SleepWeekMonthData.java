/*
 * Carries a time with deep, light and general sleep values for week or month views.
 */
package cn.lorrovel.htwatch.ble;

/**
 * 睡眠数据
 */
public class SleepWeekMonthData extends DisplayData {

    public int time;

    public int deepValue;

    public int lightValue;

    public int value;
}
