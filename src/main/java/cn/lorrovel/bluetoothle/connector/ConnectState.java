package cn.lorrovel.bluetoothle.connector;

/**
 * 蓝牙设备的连接状态
 */
public enum ConnectState {
    //未连接
    DISCONNECTED,
    //正在连接
    CONNECTING,
    //已连接，服务尚未发现
    CONNECTED,
    //服务已发现，可以读写
    SERVICES_DISCOVERED
}
