/*
 * Hands a successfully read characteristic to the connector's listener; onCharacteristicRead
 * queues it on the single-thread executor only when the status is GATT_SUCCESS.
 */
package cn.lorrovel.bluetoothle.connector;

import android.bluetooth.BluetoothGattCharacteristic;

class CharacteristicReadNotifier implements Runnable {

    final SyncNatureConnector connector;
    final BluetoothGattCharacteristic characteristic;

    CharacteristicReadNotifier(SyncNatureConnector connector, BluetoothGattCharacteristic characteristic){
        this.connector=connector;
        this.characteristic=characteristic;
    }
    public void run() {
        // The listener field is read when the task runs, not when it is queued.
        if(connector.operationListener!=null){
            connector.operationListener.onCharacteristicRead(characteristic);
        }
    }
}
