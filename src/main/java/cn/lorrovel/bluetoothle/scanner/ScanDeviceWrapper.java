package cn.lorrovel.bluetoothle.scanner;

import android.bluetooth.BluetoothDevice;

/**
 * 一次扫描结果. Only the device is read; the signal strength and advertisement data are not kept.
 */
public class ScanDeviceWrapper {
    private final BluetoothDevice device;

    public ScanDeviceWrapper(BluetoothDevice device, int rssi, byte[] scanRecord) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }
}
