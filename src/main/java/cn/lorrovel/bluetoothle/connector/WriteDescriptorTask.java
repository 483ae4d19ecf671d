/*
 * Applies the value and starts one descriptor write on the handler thread, for writeDescriptor and
 * the notification enable and disable helpers; onDescriptorWrite completes started writes.
 */
package cn.lorrovel.bluetoothle.connector;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.Log;

class WriteDescriptorTask implements Runnable {
    final SyncNatureConnector connector;
    final BluetoothGattDescriptor descriptor;
    final byte[] value;
    final BluetoothGatt gatt;
    WriteDescriptorTask(SyncNatureConnector connector, BluetoothGattDescriptor descriptor, byte[] value,BluetoothGatt gatt){
        this.connector=connector;
        this.descriptor=descriptor;
        this.value=value;
        this.gatt=gatt;
    }
    public void run() {
        descriptor.setValue(value);
        boolean result = gatt.writeDescriptor(descriptor);
        // When the write cannot start no callback follows, so this marks GATT_OPERATION_FAILED and
        // signals the blocked caller under the connector's lock.
        if(!result){
            connector.lock.lock();
            try{
                connector.status = SyncNatureConnector.GATT_OPERATION_FAILED;
                Log.e("BLE Connector", "NOTIFY: synchronizedWriteDescriptor():"+connector.status);
                connector.waiting = false;
                connector.condition.signal();
            } finally {
                connector.lock.unlock();
            }
        }
    }
}
