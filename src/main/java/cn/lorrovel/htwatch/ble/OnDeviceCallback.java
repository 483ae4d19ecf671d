package cn.lorrovel.htwatch.ble;

import android.bluetooth.BluetoothDevice;

import cn.lorrovel.bluetoothle.connector.ConnectError;
import cn.lorrovel.bluetoothle.connector.ConnectState;
import cn.lorrovel.htwatch.bean.Alarm;

/**
 * 手环操作回调
 */
public interface OnDeviceCallback {
    /**
     * 连接状态变化时调用
     *
     * @param connectState 连接状态
     */
    void onConnectStateChanged(ConnectState connectState);

    /**
     * 连接失败时调用
     *
     * @param error 错误信息
     */
    void onConnectFailed(ConnectError error);

    /**
     * 获取UV值回调
     *
     * @param success 是否成功
     * @param uv      UV值
     */
    void onGetUv(boolean success, int uv);

    /**
     * 手环数据同步回调
     *
     * @param success 是否成功
     */
    void onSync(boolean success);

    /**
     * 获取固件版本回调
     *
     * @param success 是否成功
     * @param version 版别信息
     */
    void onGetVersion(BluetoothDevice device, boolean success, String version);

    /**
     * 获取闹钟设置回调
     *
     * @param success 是否成功
     * @param alarm   闹钟信息
     */
    void onGetClockConfig(boolean success, Alarm alarm);

    /**
     * 设置闹钟回调
     *
     * @param success 是否成功
     */
    void onSetClockConfig(boolean success);
}
