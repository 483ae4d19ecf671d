/*
 * Starts one characteristic read on the connector's handler thread for
 * synchronizedReadCharacteristic, which blocks on the connector's condition; onCharacteristicRead
 * completes a started read, so this task signals only when the read cannot start.
 */
package cn.lorrovel.bluetoothle.connector;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

class ReadCharacteristicTask implements Runnable {
    final SyncNatureConnector connector;
    final BluetoothGatt gatt;
    final BluetoothGattCharacteristic characteristic;
    ReadCharacteristicTask(SyncNatureConnector connector,  BluetoothGatt gatt,BluetoothGattCharacteristic characteristic){
        this.connector=connector;
        this.gatt=gatt;
        this.characteristic=characteristic;
    }
    public void run() {
        boolean result = gatt.readCharacteristic(characteristic);
        // A read that fails to start gets no callback, so without this signal the caller would
        // keep waiting in 30-second rounds until a disconnect.
        if(!result){
            connector.lock.lock();
            try{
                connector.status = SyncNatureConnector.GATT_OPERATION_FAILED;
                Log.e("BLE Connector", "NOTIFY: synchronizedReadCharacteristic():"+connector.status);
                connector.waiting = false;
                connector.condition.signal();
            } finally {
                connector.lock.unlock();
            }
        }
    }
}
