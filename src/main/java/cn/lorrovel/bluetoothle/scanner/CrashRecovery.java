package cn.lorrovel.bluetoothle.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import cn.lorrovel.bluetoothle.BluetoothLeApp;

import java.util.HashSet;
import java.util.Set;

/**
 * Guards against the Android Bluetooth stack failing after it has seen too many distinct devices
 * since it was switched on. The addresses seen by the scanner are counted, and past the limit the
 * scan is stopped and Bluetooth restarted; the recovery ends when the adapter is on again.
 */
public class CrashRecovery implements ScanRecoveryCallback {
    private static final String TAG = "BLE CrashRecovery";

    /**
     * The stack keeps every address it has seen since it came on and fails at about 1990 of
     * them; recovery starts a little before that.
     */
    private static final int MAX_DISTINCT_DEVICES = 1900;

    private final Context context;
    /**
     * Only touched on the main thread: scan results arrive through ScanMessageHandler and the
     * state broadcast through the receiver below.
     */
    private final Set<String> distinctAddresses = new HashSet<String>();
    /**
     * Read by DeviceScanner.start, which may run on any thread.
     */
    private volatile boolean recovering = false;
    /**
     * The scanner that reported the last device; recover stops it.
     */
    private DeviceScanner scanner;

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (state == BluetoothAdapter.STATE_ON) {
                // The stack starts with an empty device list each time it comes on.
                distinctAddresses.clear();
                if (recovering) {
                    Log.i(TAG, "Bluetooth is on again, recovery finished");
                    recovering = false;
                }
            }
        }
    };

    public CrashRecovery(Context context) {
        this.context = context;
    }

    /**
     * 监听蓝牙开关，蓝牙重新打开后结束恢复
     */
    public void register() {
        context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    public boolean isRecovering() {
        return recovering;
    }

    /**
     * 记录扫描到的设备，不同设备超过上限时开始恢复
     * @param device 扫描到的设备
     * @param scanner 扫描到该设备的Scanner
     */
    public void recordScan(BluetoothDevice device, DeviceScanner scanner) {
        if (recovering) {
            return;
        }
        this.scanner = scanner;
        if (distinctAddresses.add(device.getAddress()) && distinctAddresses.size() > MAX_DISTINCT_DEVICES) {
            Log.e(TAG, "Seen " + distinctAddresses.size() + " distinct devices, now restart bluetooth!!!");
            recover();
        }
    }

    @Override
    public void recover() {
        // Set before stopping, so the listeners' onStop cannot start a new scan during the restart.
        recovering = true;
        if (scanner != null) {
            scanner.stop();
        }
        BluetoothLeApp.restartBluetooth();
    }
}
