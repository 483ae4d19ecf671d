package cn.lorrovel.bluetoothle.scanner;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class ScanMessageHandler extends Handler {
    final DeviceScanner scanner;

    public ScanMessageHandler(DeviceScanner scanner, Looper looper) {
        super(looper);
        this.scanner = scanner;
    }

    @Override
    public void handleMessage(Message message) {
        // 1 is the timed stop and 2 a scan result, the values of MSG_STOP_SCAN and
        // MSG_SCAN_RESULT.
        switch (message.what) {
            case 1:
                scanner.stop();
                break;
            case 2: {
                ScanDeviceWrapper deviceWrapper = (ScanDeviceWrapper)message.obj;
                if (deviceWrapper != null) {
                    scanner.notifyScan(deviceWrapper);
                    // Listeners see the device before recovery records it.
                    scanner.recovery.recordScan(deviceWrapper.getDevice(), scanner);
                }
                break;
            }
        }
    }
}
