/*
 * Runs time-limited Bluetooth LE scans through BluetoothAdapter and delivers each result either to
 * the single listener passed to start(listener) or, when none is set, to every registered filtered
 * listener. Raw results from LeScanForwarder are posted to ScanMessageHandler on the main looper,
 * which calls notifyScan and records the device with the recovery object. A delayed MSG_STOP_SCAN
 * posted by start() ends the scan through stop(). Instances come from newInstance, which registers
 * the recovery object after building the scanner, and start() declines to scan while that object
 * reports recovery in progress.
 */
package cn.lorrovel.bluetoothle.scanner;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Looper;
import android.util.Log;

import cn.lorrovel.bluetoothle.BluetoothLeApp;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 扫描BLE设备
 */
public class DeviceScanner {
    private static final String TAG = "BLE Scanner";

    // 默认BLE扫描时间
    private static final int DEFAULT_SCAN_PERIOD = 10000;
    /**
     * Message codes shared with LeScanForwarder and ScanMessageHandler.
     */
    static final int MSG_STOP_SCAN = 1;
    static final int MSG_SCAN_RESULT = 2;

    final CrashRecovery recovery;
    private int scanPeriod = DEFAULT_SCAN_PERIOD;
    /**
     * Volatile so that a write here is seen by LeScanForwarder, which checks it before posting
     * each result.
     */
    volatile boolean scanning = false;

    final ScanMessageHandler handler;
    /**
     * Keyed by the ScannerListener itself, so adding the same listener again replaces its filter,
     * and removal needs only the listener.
     */
    private final ConcurrentHashMap filteredListeners;
    private ScannerListener listener;
    /**
     * Kept in a field because stopLeScan must receive the same callback object that startLeScan
     * registered.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new LeScanForwarder(this);

    private DeviceScanner(CrashRecovery recovery) {
        this.filteredListeners = new ConcurrentHashMap();
        this.recovery = recovery;
        this.handler = new ScanMessageHandler(this, Looper.getMainLooper());
    }

    /**
     * 通知停止扫描
     */
    private void notifyStop() {
        // A listener set by start(listener) takes precedence over the filtered ones and is cleared
        // after this one stop, while filtered listeners stay registered for later scans.
        if (this.listener != null) {
            this.listener.onStop();
            this.listener = null;
        } else {
            Iterator iterator = this.filteredListeners.values().iterator();

            while(iterator.hasNext()) {
                FilteredScannerListener filteredListener = (FilteredScannerListener)iterator.next();
                filteredListener.notifyStop();
            }
        }
    }

    /**
     * 通知扫描到设备
     * @param deviceWrapper 扫描到的设备
     */
    final void notifyScan(ScanDeviceWrapper deviceWrapper) {
        if(listener != null) {
            listener.onScan(deviceWrapper);
        } else {
            Iterator iterator = this.filteredListeners.values().iterator();

            while (iterator.hasNext()) {
                FilteredScannerListener filteredListener = (FilteredScannerListener) iterator.next();
                filteredListener.notifyScan(deviceWrapper);
            }
        }
    }

    /**
     * 获取到DeviceScanner实例
     * @param context 上下文
     * @return 新的DeviceScanner实例
     */
    public static DeviceScanner newInstance(Context context) {
        CrashRecovery recovery = new CrashRecovery(context);
        DeviceScanner scanner = new DeviceScanner(recovery);
        recovery.register();
        return scanner;
    }

    /**
     * 添加一个有过滤器的Scanner回调
     * @param listener 扫瞄回调
     * @param filter 过滤器用于过滤出指定的扫瞄结果
     */
    public void addScannerListener(ScannerListener listener, DeviceFilter filter) {
        if (listener == null) {
            throw new NullPointerException("ScannerListener is null.");
        } else {
            FilteredScannerListener filteredListener = new FilteredScannerListener(listener, filter);
            this.filteredListeners.put(listener, filteredListener);
        }
    }

    //是否正在扫描
    public boolean isScanning() {
        return this.scanning;
    }

    public void removeScannerListener(ScannerListener listener) {
        this.filteredListeners.remove(listener);
    }

    /**
     * 设置扫描时间
     * @param scanPeriod 扫描时间，单位毫秒
     */
    public void setScanPeriods(int scanPeriod) {
        this.scanPeriod = scanPeriod;
    }

    /**
     * 开始扫描
     * @return 当前Scanner是否开始扫描
     */
    public boolean start() {
        // Returns false when Bluetooth is off and true when a scan is already running; otherwise
        // it returns whatever startLeScan achieved, so it is false while recovering or when there
        // is no adapter.
        boolean result = true;
        if (!BluetoothLeApp.isBluetoothOn()) {
            result = false;
        } else if (this.scanning) {
            Log.i(TAG, "scanning already started");
        } else {
            if (this.recovery != null && this.recovery.isRecovering()) {
                Log.i(TAG, "Skipping scan because crash recovery is in progress.");
            } else {
                BluetoothAdapter bluetoothAdapter = BluetoothLeApp.getBluetoothAdapter();
                if (bluetoothAdapter != null) {
                    try{
                        this.scanning = bluetoothAdapter.startLeScan(this.leScanCallback);
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    // With the default 10000 ms, stop() runs 10 seconds later; a value from
                    // setScanPeriods takes effect only at the next start.
                    if (this.scanning) {
                        //发送一个Delayed消息，在指定的扫描时间结束时候关闭扫描
                        this.handler.sendEmptyMessageDelayed(MSG_STOP_SCAN, (long) this.scanPeriod);
                    } else {
                        Log.e(TAG, "Scan start failed,now restart bluetooth!!!");
                        BluetoothLeApp.restartBluetooth();
                    }
                }
            }

            result = this.scanning;
        }

        return result;
    }

    /**
     * 开始扫描，设置Scanner监听
     * @param listener 扫描结果监听
     * @return 当前Scanner是否开始扫描
     */
    public boolean start(ScannerListener listener) {
        // If a scan is already running, this replaces its listener, since start() still returns
        // true.
        this.listener = listener;
        boolean result = this.start();
        if (!result) {
            this.listener = null;
        }
        return result;
    }

    /**
     * 停止扫描
     */
    public void stop() {
        if (this.scanning) {
            try {
                BluetoothAdapter adapter = BluetoothLeApp.getBluetoothAdapter();
                if (adapter != null) {
                    adapter.stopLeScan(this.leScanCallback);
                }
                this.scanning = false;
                // Removing the pending stop message keeps an early manual stop from cutting short
                // a later scan when the old timer fires.
                this.handler.removeMessages(MSG_STOP_SCAN);
                this.notifyStop();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }
}
