/*
 * Carries one UV or heart-rate sample: a time and its value.
 */
package cn.lorrovel.htwatch.ble;

/**
 * UV心率统计数据
 */
public class NormalData extends DisplayData {
    public int time;
    /**
     * UV或心率值
     */
    public int value;
}
