/*
 * Adds a retry policy to the connector: a failed connect is retried up to three times and a failed
 * discovery up to five, each after 200 ms, before the listener hears a ConnectError. A successful
 * connect starts discovery automatically, and an unexpected disconnect with Bluetooth on triggers
 * a reconnect instead of a report. While a Bluetooth restart is flagged, failures go straight to
 * the listener as UNSTABLE_ERROR.
 */
package cn.lorrovel.bluetoothle.connector;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import cn.lorrovel.bluetoothle.BluetoothLeApp;
import cn.lorrovel.bluetoothle.connector.listener.OnConnectListener;

public class DeviceConnector extends BaseConnector {
    private static final int MAX_CONNECT_RETRIES = 3;
    private static final int MAX_DISCOVER_RETRIES = 5;
    private int connectRetryCount;
    private int discoverRetryCount;
    private OnConnectListener connectListener;

    /**
     * Resets the connect retry counter so the next connect starts with a full set of retries.
     */
    private void notifyConnectFailed(ConnectError error) {
        this.connectRetryCount = 0;
        if (this.connectListener != null) {
            this.connectListener.onConnectFailed(error);
        }
    }

    private void notifyStateChanged(ConnectState newState) {
        if (this.connectListener != null) {
            this.connectListener.onConnectStateChanged(newState);
        }
    }

    public DeviceConnector(Context context, BluetoothDevice device) {
        super(context, device);
    }

    @Override
    public final void onConnectFailed() {
        ConnectError err = ConnectError.UNSTABLE_ERROR;

        if (BluetoothLeApp.isRestarting()) {
            notifyConnectFailed(err);
        } else {
            // Example: counter values 0, 1 and 2 each schedule a retry and leave it at 3; the
            // fourth failure reports CONNECT_ERROR.
            if (this.connectRetryCount < MAX_CONNECT_RETRIES) {
                this.connectRetryCount += 1;
                connectDelayed(200);
            } else {
                notifyConnectFailed(ConnectError.CONNECT_ERROR);
            }
        }
    }

    @Override
    public final void onConnectStateChanged(ConnectState state) {
        super.onConnectStateChanged(state);
        boolean notifyIt = true;

        if (state == ConnectState.CONNECTED) {
            this.connectRetryCount = 0;
            discoverServicesDelayed(200);
        } else if (state == ConnectState.SERVICES_DISCOVERED) {
            this.discoverRetryCount = 0;
        } else if (state == ConnectState.DISCONNECTED) {
            // Reached with closeActive true after close(): both counters are cleared and the
            // disconnect is reported.
            if (isCloseActive()) {
                this.connectRetryCount = 0;
                this.discoverRetryCount = 0;
            } else {
                // During a restart, or with Bluetooth off, the disconnect is passed on to the
                // listener.
                if (BluetoothLeApp.isRestarting()) {
                } else if (BluetoothLeApp.isBluetoothOn()) {
                    // Unexpected disconnect: reconnect instead of reporting it
                    connectDelayed(200);
                    notifyIt = false;
                }
            }
        }
        if (notifyIt) {
            notifyStateChanged(state);
        }
    }

    @Override
    public final void onDiscoverServicesFailed() {
        ConnectError err = ConnectError.UNSTABLE_ERROR;

        if (BluetoothLeApp.isRestarting()) {
            notifyConnectFailed(err);
        } else if (this.discoverRetryCount < MAX_DISCOVER_RETRIES) {
            this.discoverRetryCount += 1;
            discoverServicesDelayed(200);
        } else {
            notifyConnectFailed(ConnectError.SERVICES_ERROR);
        }
    }

    public void setOnConnectListener(OnConnectListener listener) {
        this.connectListener = listener;
    }
}
