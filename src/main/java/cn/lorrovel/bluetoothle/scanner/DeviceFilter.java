package cn.lorrovel.bluetoothle.scanner;

/**
 * 设备过滤器
 */
public interface DeviceFilter {
    /**
     * @param device 扫描到的设备
     * @return true 时设备交给监听器
     */
    boolean accept(ScanDeviceWrapper device);
}
