/*
 * Passes a successfully written descriptor to the listener; onDescriptorWrite queues it, including
 * for writes made by the notification enable and disable helpers.
 */
package cn.lorrovel.bluetoothle.connector;

import android.bluetooth.BluetoothGattDescriptor;

class DescriptorWriteNotifier  implements Runnable {

    final SyncNatureConnector connector;
    final BluetoothGattDescriptor descriptor;

    DescriptorWriteNotifier(SyncNatureConnector connector, BluetoothGattDescriptor descriptor){
        this.connector=connector;
        this.descriptor=descriptor;
    }
    public void run() {
        // Dropped when no listener is set.
        if(connector.operationListener!=null){
            connector.operationListener.onDescriptorWrite(descriptor);
        }
    }
}
