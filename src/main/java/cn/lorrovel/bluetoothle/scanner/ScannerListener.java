package cn.lorrovel.bluetoothle.scanner;

/**
 * 扫描监听
 */
public interface ScannerListener {
    /**
     * 扫描到设备，在主线程回调
     * @param device 扫描到的设备
     */
    void onScan(ScanDeviceWrapper device);

    /**
     * 扫描结束
     */
    void onStop();
}
