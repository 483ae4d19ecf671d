/*
 * Starts one descriptor read on the handler thread for synchronizedReadDescriptor;
 * onDescriptorRead reports a started read, so this task releases the waiting caller only when the
 * read cannot start.
 */
package cn.lorrovel.bluetoothle.connector;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.Log;

class ReadDescriptorTask implements Runnable {
    final SyncNatureConnector connector;
    final BluetoothGatt gatt;
    final BluetoothGattDescriptor descriptor;
    ReadDescriptorTask(SyncNatureConnector connector, BluetoothGatt gatt, BluetoothGattDescriptor descriptor){
        this.connector=connector;
        this.gatt=gatt;
        this.descriptor=descriptor;
    }
    public void run() {
        boolean result = gatt.readDescriptor(descriptor);
        if(!result){
            connector.lock.lock();
            try{
                // Status and waiting change under the connector's lock, so the caller leaves its
                // wait loop and returns GATT_OPERATION_FAILED instead of waiting for a callback.
                connector.status = SyncNatureConnector.GATT_OPERATION_FAILED;
                Log.e("BLE Connector", "NOTIFY: synchronizedReadDescriptor():"+connector.status);
                connector.waiting = false;
                connector.condition.signal();
            } finally {
                connector.lock.unlock();
            }
        }
    }
}
