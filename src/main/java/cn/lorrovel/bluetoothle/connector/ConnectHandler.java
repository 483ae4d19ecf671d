/*
 * Turns GattConnector message codes into calls on the connector, all on the looper given at
 * construction, so GATT callbacks reach the connector's subclass only through this queue. Timeouts
 * are posted again as failures, so they take the same path as failures reported by the Bluetooth
 * stack.
 */
package cn.lorrovel.bluetoothle.connector;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

/**
 * Runs connector work on the looper it was given, for the MSG_ codes of GattConnector.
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
            case GattConnector.MSG_CLOSE:
                // A requested close: the gatt is closed, closeActive becomes true and DISCONNECTED
                // is reported.
                this.connector.closeGatt(true, true);
                return;
            case GattConnector.MSG_CONNECT:
                this.connector.doConnect();
                return;
            case GattConnector.MSG_DISCOVER:
                this.connector.discoverServicesInternal();
                return;
            case GattConnector.MSG_DISCONNECTED:
                // A remote disconnect keeps closeActive false, which lets DeviceConnector
                // reconnect.
                this.connector.closeGatt(false, true);
                return;
            case GattConnector.MSG_CONNECT_FAILED:
                // Closes quietly without a DISCONNECTED report, then the subclass decides whether
                // to retry.
                this.connector.closeGatt(true, false);
                this.connector.onConnectFailed();
                return;
            case GattConnector.MSG_SERVICES_DISCOVERED:
                this.connector.onConnectStateChanged(ConnectState.SERVICES_DISCOVERED);
                return;
            case GattConnector.MSG_DISCOVER_FAILED:
                this.connector.onDiscoverServicesFailed();
                return;
            case GattConnector.MSG_CONNECTED:
                this.connector.onConnectStateChanged(ConnectState.CONNECTED);
                return;
            case GattConnector.MSG_CONNECT_TIMEOUT:
                Log.e(GattConnector.TAG, "Connect Time out");
                this.connector.handler.sendEmptyMessage(GattConnector.MSG_CONNECT_FAILED);
                return;
            case GattConnector.MSG_DISCOVER_TIMEOUT:
                Log.e(GattConnector.TAG, "Discover Time out");
                this.connector.handler.sendEmptyMessage(GattConnector.MSG_DISCOVER_FAILED);
                return;
            default:
                return;
        }
    }
}
