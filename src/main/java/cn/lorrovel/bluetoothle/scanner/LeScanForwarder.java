package cn.lorrovel.bluetoothle.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Message;

class LeScanForwarder implements BluetoothAdapter.LeScanCallback {
    final DeviceScanner scanner;

    LeScanForwarder(DeviceScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] data) {
        // Results arriving after stop are dropped; the rest are posted as MSG_SCAN_RESULT for the
        // main thread.
        if (this.scanner.scanning) {
            Message msg = this.scanner.handler.obtainMessage(DeviceScanner.MSG_SCAN_RESULT);
            msg.obj = new ScanDeviceWrapper(bluetoothDevice, rssi, data);
            msg.sendToTarget();
        }
    }
}
