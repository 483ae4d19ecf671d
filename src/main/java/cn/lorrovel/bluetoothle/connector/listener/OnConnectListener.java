package cn.lorrovel.bluetoothle.connector.listener;

import cn.lorrovel.bluetoothle.connector.ConnectError;
import cn.lorrovel.bluetoothle.connector.ConnectState;

/**
 * 蓝牙设备连接状态监听
 */
public interface OnConnectListener {
    /**
     * 连接错误回调
     * @param error 错误原因
     */
    void onConnectFailed(ConnectError error);

    /**
     * 蓝牙连接状态回调
     * @param state 连接状态
     */
    void onConnectStateChanged(ConnectState state);
}
