/*
 * Hands a successfully written characteristic to the connector's listener; onCharacteristicWrite
 * queues it only for GATT_SUCCESS, so failed writes reach only the blocked caller's status.
 */
package cn.lorrovel.bluetoothle.connector;

import android.bluetooth.BluetoothGattCharacteristic;

class CharacteristicWriteNotifier  implements Runnable {

    final SyncNatureConnector connector;
    final BluetoothGattCharacteristic characteristic;

    CharacteristicWriteNotifier(SyncNatureConnector connector, BluetoothGattCharacteristic characteristic){
        this.connector=connector;
        this.characteristic=characteristic;
    }
    public void run() {
        // With no listener set, the event is dropped.
        if(connector.operationListener!=null){
            connector.operationListener.onCharacteristicWrite(characteristic);
        }
    }
}
