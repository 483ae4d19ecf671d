/*
 * Runs DeviceScanner's messages on the main looper: the delayed stop message calls stop(), and
 * each scan result is first delivered to the listeners and then recorded with the scanner's
 * recovery object.
 */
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
        switch (message.what) {
            case DeviceScanner.MSG_STOP_SCAN:
                scanner.stop();
                break;
            case DeviceScanner.MSG_SCAN_RESULT: {
                ScanDeviceWrapper deviceWrapper = (ScanDeviceWrapper)message.obj;
                // A message with a null object is skipped, so neither the listeners nor the
                // recovery object see it.
                if (deviceWrapper != null) {
                    scanner.notifyScan(deviceWrapper);
                    scanner.recovery.recordScan(deviceWrapper.getDevice(), scanner);
                }
                break;
            }
        }
    }
}
