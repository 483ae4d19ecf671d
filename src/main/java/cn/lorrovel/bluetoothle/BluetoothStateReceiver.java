package cn.lorrovel.bluetoothle;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Completes BluetoothLeApp.restartBluetooth(): once the adapter is off it is switched on again,
 * and once it is on the restart is over.
 */
class BluetoothStateReceiver extends BroadcastReceiver {
    private static final String TAG = "BLE StateReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        if (state == BluetoothAdapter.STATE_OFF) {
            // Only a restart turns the adapter back on; a user switching Bluetooth off is left alone.
            if (BluetoothLeApp.restarting) {
                Log.e(TAG, "Bluetooth off while restarting, now enable it");
                BluetoothLeApp.bluetoothAdapter.enable();
            }
        } else if (state == BluetoothAdapter.STATE_ON) {
            if (BluetoothLeApp.restarting) {
                Log.e(TAG, "Bluetooth restarted");
            }
            BluetoothLeApp.restarting = false;
        }
    }
}
