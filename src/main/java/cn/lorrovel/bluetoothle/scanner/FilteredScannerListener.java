/*
 * Pairs a ScannerListener with an optional DeviceFilter; DeviceScanner calls it for each result
 * when no direct listener is set.
 */
package cn.lorrovel.bluetoothle.scanner;

/**
 * 扫描结果监听与设备过滤器
 */
public class FilteredScannerListener {
    private ScannerListener listener;
    private DeviceFilter filter;

    /**
     * 构造含有过滤器的扫描监听
     * @param listener 扫描到设备监听
     * @param filter 设备过滤器
     */
    public FilteredScannerListener(ScannerListener listener, DeviceFilter filter) {
        this.listener = listener;
        this.filter = filter;
    }

    //扫描结束
    public void notifyStop() {
        //通知扫描结束
        listener.onStop();
    }

    //扫描中
    public void notifyScan(ScanDeviceWrapper device) {
        //判断监听器是否用过滤条件,观察当前设备是否符合过滤条件。过滤成功后调用指定的ScannerListener
        if (this.filter == null || filter.accept(device)) {
            // A null filter accepts every device, and stop notices are passed on without any
            // filtering.
            listener.onScan(device);
        }
    }
}
