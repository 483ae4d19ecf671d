package cn.lorrovel.bluetoothle.connector;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

/**
 * Public parent for connectors outside the package; the work is done by the package-private
 * SyncNatureConnector and GattConnector.
 */
public abstract class BaseConnector extends SyncNatureConnector {

    public BaseConnector(Context context, BluetoothDevice device) {
        super(context, device);
    }
}
