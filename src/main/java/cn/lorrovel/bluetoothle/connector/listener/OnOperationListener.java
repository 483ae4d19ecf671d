/*
 * Callback contract for the results of GATT operations: characteristic read, write and change
 * notification, plus descriptor read and write, each handing back the affected characteristic or
 * descriptor.
 */
package cn.lorrovel.bluetoothle.connector.listener;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * 操作结果监听
 */
public interface OnOperationListener {
    void onCharacteristicRead(BluetoothGattCharacteristic characteristic);

    void onCharacteristicWrite(BluetoothGattCharacteristic characteristic);

    void onCharacteristicChanged(BluetoothGattCharacteristic characteristic);

    void onDescriptorRead(BluetoothGattDescriptor descriptor);

    void onDescriptorWrite(BluetoothGattDescriptor descriptor);
}
