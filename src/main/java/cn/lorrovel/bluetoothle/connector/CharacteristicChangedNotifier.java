/*
 * Delivers one changed characteristic to the connector's operation listener;
 * onCharacteristicChanged queues it on the connector's single-thread executor, off the GATT
 * callback thread.
 */
package cn.lorrovel.bluetoothle.connector;

import android.bluetooth.BluetoothGattCharacteristic;

class CharacteristicChangedNotifier implements Runnable {
    final SyncNatureConnector connector;
    final BluetoothGattCharacteristic characteristic;

    CharacteristicChangedNotifier(SyncNatureConnector connector, BluetoothGattCharacteristic characteristic){
        this.connector=connector;
        this.characteristic=characteristic;
    }
    public void run() {
        // With no listener set, the event is dropped.
        if(connector.operationListener!=null){
            connector.operationListener.onCharacteristicChanged(characteristic);
        }
    }
}
