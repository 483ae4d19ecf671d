/*
 * Applies the value and starts one characteristic write on the handler thread for
 * synchronizedWriteCharacteristic; onCharacteristicWrite completes a started write, and this task
 * releases the caller only when starting fails.
 */
package cn.lorrovel.bluetoothle.connector;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

class WriteCharacteristicTask implements Runnable {
    final SyncNatureConnector connector;
    final BluetoothGattCharacteristic characteristic;
    final byte[] value;
    final BluetoothGatt gatt;
    WriteCharacteristicTask(SyncNatureConnector connector, BluetoothGattCharacteristic characteristic, byte[] value, BluetoothGatt gatt){
        this.connector=connector;
        this.characteristic=characteristic;
        this.value=value;
        this.gatt=gatt;
    }
    public void run() {
        // The value is set here, on the handler thread, right before the write that sends it.
        characteristic.setValue(value);
        boolean result = gatt.writeCharacteristic(characteristic);
        // A write that fails to start never gets a callback.
        if(!result){
            connector.lock.lock();
            try{
                connector.status = SyncNatureConnector.GATT_OPERATION_FAILED;
                Log.e("BLE Connector", "NOTIFY: synchronizedWriteCharacteristic():"+connector.status);
                connector.waiting = false;
                connector.condition.signal();
            } finally {
                connector.lock.unlock();
            }
        }
    }
}
