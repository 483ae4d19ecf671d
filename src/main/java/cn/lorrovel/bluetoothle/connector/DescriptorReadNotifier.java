/*
 * Passes a successfully read descriptor to the listener; onDescriptorRead queues it on the
 * executor after signalling the waiting caller, and only when the status is GATT_SUCCESS.
 */
package cn.lorrovel.bluetoothle.connector;

import android.bluetooth.BluetoothGattDescriptor;

class DescriptorReadNotifier  implements Runnable {

    final SyncNatureConnector connector;
    final BluetoothGattDescriptor descriptor;

    DescriptorReadNotifier(SyncNatureConnector connector, BluetoothGattDescriptor descriptor){
        this.connector=connector;
        this.descriptor=descriptor;
    }
    public void run() {
        if(connector.operationListener!=null){
            connector.operationListener.onDescriptorRead(descriptor);
        }
    }
}
