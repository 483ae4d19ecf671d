package cn.lorrovel.bluetoothle.connector;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

/**
 * Runs connector work on the looper it was given; the message codes must match the MSG_ constants
 * in GattConnector.
 */
class ConnectHandler extends Handler {
    final GattConnector connector;

    public ConnectHandler(GattConnector connector, Looper looper) {
        super(looper);
        this.connector = connector;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1 /* close */:
                // A requested close notifies DISCONNECTED and marks closeActive, so no reconnect
                // follows.
                this.connector.closeGatt(true, true);
                return;
            case 0 /* connect */:
                this.connector.doConnect();
                return;
            case 2 /* discover services */:
                this.connector.discoverServicesInternal();
                return;
            case 3 /* disconnected */:
                this.connector.closeGatt(false, true);
                return;
            case 11 /* connect failed */:
                // The gatt is closed without a DISCONNECTED notification; the subclass hears only
                // onConnectFailed.
                this.connector.closeGatt(true, false);
                this.connector.onConnectFailed();
                return;
            case 12 /* services discovered */:
                this.connector.onConnectStateChanged(ConnectState.SERVICES_DISCOVERED);
                return;
            case 13 /* discover failed */:
                this.connector.onDiscoverServicesFailed();
                return;
            case 10 /* connected */:
                this.connector.onConnectStateChanged(ConnectState.CONNECTED);
                return;
            case 20 /* connect timeout */:
                Log.e(GattConnector.TAG, "Connect Time out");
                // Timeouts are turned into the failure messages so they share the retry logic.
                this.connector.handler.sendEmptyMessage(11);
                return;
            case 21 /* discover timeout */:
                Log.e(GattConnector.TAG, "Discover Time out");
                this.connector.handler.sendEmptyMessage(13);
                return;
            default:
                return;
        }
    }
}
