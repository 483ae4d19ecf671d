/*
 * Drives one BLE device's GATT connection as a small state machine over ConnectState. connect,
 * discoverServices and close, as well as the GATT callbacks, do not do the work themselves: they
 * post message codes to a ConnectHandler on the main looper. That handler calls back into
 * doConnect, discoverServicesInternal, closeGatt and the abstract hooks. The state and the current
 * gatt are shared between threads under stateLock. Connect and discovery each arm a 60 second
 * timeout that is cleared when the matching callback arrives.
 */
package cn.lorrovel.bluetoothle.connector;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Looper;
import android.util.Log;

import cn.lorrovel.bluetoothle.BluetoothLeApp;
import cn.lorrovel.bluetoothle.GattReflection;

abstract class GattConnector extends BluetoothGattCallback {
    /**
     * Message codes, dispatched by ConnectHandler.
     */
    static final int MSG_CLOSE = 1;
    static final int MSG_CONNECT = 0;
    static final int MSG_CONNECTED = 10;
    static final int MSG_CONNECT_FAILED = 11;
    static final int MSG_CONNECT_TIMEOUT = 20;
    static final int MSG_DISCONNECTED = 3;
    static final int MSG_DISCOVER = 2;
    static final int MSG_DISCOVER_FAILED = 13;
    static final int MSG_DISCOVER_TIMEOUT = 21;
    static final int MSG_SERVICES_DISCOVERED = 12;
    protected static final String TAG = "BLE Connector";
    /**
     * One limit for both connect and discovery: 60000 ms, that is 60 seconds.
     */
    private static final int TIMEOUT_MS = 60000;
    protected BluetoothGatt mBluetoothGatt;
    /**
     * True after close() or a failed connect, false after a remote disconnect; subclasses read it
     * to tell the two apart. Volatile because isCloseActive reads it without the lock.
     */
    private volatile boolean closeActive;
    private Context context;
    private ConnectState connectState;
    private BluetoothDevice device;
    /**
     * Bound to the main looper, so every MSG_ code is handled there one at a time.
     */
    ConnectHandler handler;
    /**
     * Guards connectState and mBluetoothGatt between the main looper and the threads that deliver
     * GATT callbacks.
     */
    private final Object stateLock;

    public GattConnector(Context context, BluetoothDevice device) {
        this.closeActive = false;
        BluetoothLeApp.isInited();
        this.context = context;
        this.device = device;
        this.connectState = ConnectState.DISCONNECTED;
        this.handler = new ConnectHandler(this, Looper.getMainLooper());
        this.stateLock = new Object();
    }

    /**
     * Runs on the main looper for MSG_CONNECT. It only logs when a gatt exists and the state is
     * CONNECTED or SERVICES_DISCOVERED.
     */
    final void doConnect() {
        synchronized (this.stateLock) {
            Log.d(TAG, "mConnectState:" + this.connectState.toString());
            if (this.mBluetoothGatt == null || (this.connectState != ConnectState.CONNECTED && this.connectState != ConnectState.SERVICES_DISCOVERED)) {
                // A leftover gatt or a state other than DISCONNECTED is closed first, without
                // reporting a disconnect.
                if (this.connectState != ConnectState.DISCONNECTED || this.mBluetoothGatt != null) {
                    Log.e(TAG, "Illegal state mConnectState:" + this.connectState.toString());
                    closeGatt(true, false);
                }
                this.closeActive = false;
                this.connectState = ConnectState.CONNECTING;
                onConnectStateChanged(this.connectState);
                // autoConnect is false, so the stack tries a direct connection and this object
                // receives its callbacks.
                this.mBluetoothGatt = this.device.connectGatt(this.context, false, this);
                // No gatt was returned: the state goes back to DISCONNECTED and the subclass hears
                // the failure before restartBluetooth sets its flag, so at that moment
                // isRestarting still shows the earlier value.
                if (this.mBluetoothGatt == null) {
                    this.connectState = ConnectState.DISCONNECTED;
                    onConnectFailed();
                    Log.e(TAG, "connectGatt return null, now restart bluetooth!!!");
                    BluetoothLeApp.restartBluetooth();
                } else {
                    // Cleared by onConnectionStateChange or close; if it fires, ConnectHandler
                    // turns it into MSG_CONNECT_FAILED.
                    this.handler.sendEmptyMessageDelayed(MSG_CONNECT_TIMEOUT, TIMEOUT_MS);
                }
            } else {
                Log.e(TAG, "_connect() Illegal: already connected");
            }
        }
    }

    /**
     * error is stored as closeActive and isActive decides whether the subclass hears DISCONNECTED.
     * ConnectHandler passes (true, true) for a close, (false, true) for a remote disconnect and
     * (true, false) for a failed connect.
     */
    void closeGatt(boolean error, boolean isActive) {
        Log.d(TAG, "_close ---> mConnectState:" + this.connectState.toString());
        synchronized (this.stateLock) {
            if (this.mBluetoothGatt != null) {
                this.mBluetoothGatt.close();
                this.mBluetoothGatt = null;
            }
            this.closeActive = error;
            this.connectState = ConnectState.DISCONNECTED;
            if (isActive) {
                onConnectStateChanged(this.connectState);
            }
        }
    }

    final void discoverServicesInternal() {
        Log.d(TAG, "_discoverServices ---> mConnectState:" + this.connectState.toString());
        synchronized (this.stateLock) {
            // Only a connected gatt is asked to discover; in any other state the call does nothing
            // and no timeout is armed.
            if (this.mBluetoothGatt != null && (this.connectState == ConnectState.CONNECTED || this.connectState == ConnectState.SERVICES_DISCOVERED)) {
                if (this.mBluetoothGatt.discoverServices()) {
                    this.handler.sendEmptyMessageDelayed(MSG_DISCOVER_TIMEOUT, TIMEOUT_MS);
                } else {
                    // discoverServices returned false, so the failure is posted at once rather
                    // than waiting for the timeout.
                    this.handler.sendEmptyMessage(MSG_DISCOVER_FAILED);
                }
            }
        }
    }

    /**
     * Removing the pending message first means repeated calls leave one connect, due after the
     * latest delay.
     */
    final void connectDelayed(long delay) {
        this.handler.removeMessages(MSG_CONNECT);
        this.handler.sendEmptyMessageDelayed(MSG_CONNECT, delay);
    }

    final void discoverServicesDelayed(long delay) {
        this.handler.removeMessages(MSG_DISCOVER);
        this.handler.sendEmptyMessageDelayed(MSG_DISCOVER, delay);
    }

    public final void close() {
        // A pending (re)connect and the connect timeout are dropped, so neither connects the
        // device again. The close itself is posted rather than run directly, so it executes on
        // the main looper after messages already queued.
        this.handler.removeMessages(MSG_CONNECT);
        this.handler.removeMessages(MSG_CONNECT_TIMEOUT);
        this.handler.sendEmptyMessage(MSG_CLOSE);
    }

    /**
     * Posts instead of connecting directly, so doConnect runs on the main looper; a connect
     * already queued is replaced.
     */
    public final void connect() {
        this.handler.removeMessages(MSG_CONNECT);
        this.handler.sendEmptyMessage(MSG_CONNECT);
    }

    public final void discoverServices() {
        this.handler.removeMessages(MSG_DISCOVER);
        this.handler.sendEmptyMessage(MSG_DISCOVER);
    }

    public final BluetoothDevice getBluetoothDevice() {
        return this.device;
    }

    public final BluetoothGatt getBluetoothGatt() {
        return this.mBluetoothGatt;
    }

    public final ConnectState getConnectState() {
        synchronized (this.stateLock) {
            return this.connectState;
        }
    }

    public final boolean isCloseActive() {
        return this.closeActive;
    }

    /**
     * Ready means services were discovered and the gatt is still held.
     */
    public final boolean isReady() {
        synchronized (this.stateLock) {
            boolean ready;
            if (this.connectState == ConnectState.SERVICES_DISCOVERED && this.mBluetoothGatt != null) {
                ready = true;
            } else {
                ready = false;
            }
            return ready;
        }
    }

    protected abstract void onConnectFailed();

    protected abstract void onConnectStateChanged(ConnectState connectState);

    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Any connection callback ends the connect wait, whatever its status.
        this.handler.removeMessages(MSG_CONNECT_TIMEOUT);
        synchronized (this.stateLock) {
            // A callback for a different gatt makes that gatt the current one; the client ids of
            // both are logged first.
            if (this.mBluetoothGatt != gatt) {
                Log.e(TAG, "mBluetoothGatt DIFF gatt");
                if (this.mBluetoothGatt != null) {
                    Log.e(TAG, "mBluetoothGatt mClientIf:" + GattReflection.getClientIf(this.mBluetoothGatt));
                }
                if (gatt != null) {
                    Log.e(TAG, "gatt mClientIf:" + GattReflection.getClientIf(gatt));
                }
                this.mBluetoothGatt = gatt;
            }
            // Other states are ignored.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // CONNECTED is stored here under the lock, so isReady and doConnect see it before
                // the subclass is told via the main looper. A disconnect leaves the state change
                // to closeGatt.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    this.connectState = ConnectState.CONNECTED;
                    Log.e(TAG, "=================================================");
                    Log.e(TAG, "=================== CONNECTED ===================");
                    Log.e(TAG, "=================================================");
                    this.handler.sendEmptyMessage(MSG_CONNECTED);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    Log.e(TAG, "=================================================");
                    Log.e(TAG, "================== DISCONNECTED =================");
                    Log.e(TAG, "=================================================");
                    this.handler.sendEmptyMessage(MSG_DISCONNECTED);
                }
            } else {
                Log.e(TAG, "Connection state change error: " + status + " newState: " + newState);
                if (this.mBluetoothGatt != null) {
                    // getClientIf returns -1 when reflection fails, which is neither 0 nor above
                    // 10, so no restart follows; a value of 11, for example, does restart
                    // Bluetooth.
                    int clientIf = GattReflection.getClientIf(this.mBluetoothGatt);
                    Log.e(TAG, "mBluetoothGatt mClientIf:" + clientIf);
                    // Restart Bluetooth when the client interface id is 0 or above 10
                    if (clientIf > 10 || clientIf == 0) {
                        Log.e(TAG, "mBluetoothGatt mClientIf:" + clientIf + ", now disable bluetooth!!! ");
                        BluetoothLeApp.restartBluetooth();
                    }
                }
                // Every non-success status ends as a failed connect: the gatt is closed and the
                // subclass may retry.
                this.handler.sendEmptyMessage(MSG_CONNECT_FAILED);
            }
        }
    }

    protected abstract void onDiscoverServicesFailed();

    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // Any discovery callback ends the discovery wait.
        this.handler.removeMessages(MSG_DISCOVER_TIMEOUT);
        synchronized (this.stateLock) {
            if (this.mBluetoothGatt != gatt) {
                Log.e(TAG, "mBluetoothGatt DIFF gatt");
                if (this.mBluetoothGatt != null) {
                    Log.e(TAG, "mBluetoothGatt mClientIf:" + GattReflection.getClientIf(this.mBluetoothGatt));
                }
                if (gatt != null) {
                    Log.e(TAG, "gatt mClientIf:" + GattReflection.getClientIf(gatt));
                }
                this.mBluetoothGatt = gatt;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Stored before posting so isReady is true as soon as the subclass hears
                // SERVICES_DISCOVERED.
                this.connectState = ConnectState.SERVICES_DISCOVERED;
                Log.e(TAG, "=================================================");
                Log.e(TAG, "========== SERVICE DISCOVERED SUCCESS ===========");
                Log.e(TAG, "=================================================");
                this.handler.sendEmptyMessage(MSG_SERVICES_DISCOVERED);
            } else {
                Log.e(TAG, "ServicesDiscovered  status error: " + status);
                Log.e(TAG, "=================================================");
                Log.e(TAG, "========== SERVICE DISCOVERED FAILED ============");
                Log.e(TAG, "=================================================");
                // Goes to onDiscoverServicesFailed on the main looper; connectState is left as it
                // was, so a retried discovery still passes the check in discoverServicesInternal.
                this.handler.sendEmptyMessage(MSG_DISCOVER_FAILED);
            }
        }
    }
}
