package cn.lorrovel.bluetoothle.connector;

/**
 * 连接失败的原因
 */
public enum ConnectError {
    //重试后仍然连接失败
    CONNECT_ERROR,
    //重试后仍然发现服务失败
    SERVICES_ERROR,
    //蓝牙正在重启，连接不稳定
    UNSTABLE_ERROR
}
