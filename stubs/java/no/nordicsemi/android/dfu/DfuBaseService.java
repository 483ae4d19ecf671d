// Stand-in for Nordic's DfuBaseService (not served by any registry; see the class comment).
package no.nordicsemi.android.dfu;

import android.app.Activity;
import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import no.nordicsemi.android.error.GattError;

/**
 * Stand-in for Nordic's DfuBaseService (not served by any registry: the served versions are
 * AndroidX based and cannot reach the app's support-library broadcasts). A plain upload, not the
 * Nordic DFU protocol: it reads the firmware file, connects to the device, discovers its services
 * and writes the file's bytes as they are, in 20-byte packets, to the first characteristic that
 * can be written (WRITE or WRITE_NO_RESPONSE), each packet after the device confirmed the one
 * before (onCharacteristicWrite). Progress and errors go out through the support library's
 * LocalBroadcastManager ({@link #BROADCAST_PROGRESS}, {@link #BROADCAST_ERROR}); an
 * {@link #ACTION_ABORT} sent with {@link #BROADCAST_ACTION} stops the upload. A notification
 * ({@link #NOTIFICATION_ID}) shows the progress and opens {@link #getNotificationTarget()}.
 */
public abstract class DfuBaseService extends IntentService {

    private static final String TAG = "DfuBaseService";

    /** The device's Bluetooth address (String). */
    public static final String EXTRA_DEVICE_ADDRESS = "no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS";
    /** The device's name (String), shown in the notification. */
    public static final String EXTRA_DEVICE_NAME = "no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_NAME";
    /** What the file holds (int, a TYPE_ constant). */
    public static final String EXTRA_FILE_TYPE = "no.nordicsemi.android.dfu.extra.EXTRA_FILE_TYPE";
    /** The firmware file's path (String). */
    public static final String EXTRA_FILE_PATH = "no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH";
    /** File type: a .zip, which says itself what it holds; a .hex comes with its kind, such as TYPE_APPLICATION.
     * This stand-in uploads either file as it is. */
    public static final int TYPE_AUTO = 0;
    public static final int TYPE_APPLICATION = 4;

    /** Progress: EXTRA_DATA is a PROGRESS_ stage or the percentage uploaded (0 to 100). */
    public static final String BROADCAST_PROGRESS = "no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS";
    /** Failure: EXTRA_DATA is an ERROR_ code, named by GattError.parse. */
    public static final String BROADCAST_ERROR = "no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR";
    /** Log messages; this stand-in sends none, it logs to logcat. */
    public static final String BROADCAST_LOG = "no.nordicsemi.android.dfu.broadcast.BROADCAST_LOG";
    public static final String EXTRA_DATA = "no.nordicsemi.android.dfu.extra.EXTRA_DATA";
    /** Part of a progress broadcast: the part being uploaded, from 1; a file is one part here. */
    public static final String EXTRA_PART_CURRENT = "no.nordicsemi.android.dfu.extra.EXTRA_PART_CURRENT";
    /** Part of a progress broadcast: the number of parts. */
    public static final String EXTRA_PARTS_TOTAL = "no.nordicsemi.android.dfu.extra.EXTRA_PARTS_TOTAL";

    /** Sent to the service: EXTRA_ACTION tells what to do. */
    public static final String BROADCAST_ACTION = "no.nordicsemi.android.dfu.broadcast.BROADCAST_ACTION";
    public static final String EXTRA_ACTION = "no.nordicsemi.android.dfu.extra.EXTRA_ACTION";
    /** Stop the upload and disconnect; the service then reports PROGRESS_ABORTED. */
    public static final int ACTION_ABORT = 2;

    public static final int PROGRESS_CONNECTING = -1;
    public static final int PROGRESS_STARTING = -2;
    public static final int PROGRESS_ENABLING_DFU_MODE = -3;
    public static final int PROGRESS_VALIDATING = -4;
    public static final int PROGRESS_DISCONNECTING = -5;
    public static final int PROGRESS_COMPLETED = -6;
    public static final int PROGRESS_ABORTED = -7;

    /** Set in every error code. */
    public static final int ERROR_MASK = 0x1000;
    /** Set, with ERROR_MASK, in an error code that carries a GATT status in its low bits. */
    public static final int ERROR_GATT_MASK = 0x2000;
    /** The device is not connected (it did not connect, or it disconnected). */
    public static final int ERROR_DEVICE_DISCONNECTED = ERROR_MASK;
    public static final int ERROR_FILE_NOT_FOUND = ERROR_MASK | 0x01;
    public static final int ERROR_FILE_IO_EXCEPTION = ERROR_MASK | 0x02;
    /** The device has no characteristic that can be written. */
    public static final int ERROR_CHARACTERISTICS_NOT_FOUND = ERROR_MASK | 0x03;
    /** The device did not answer in time. */
    public static final int ERROR_TIMEOUT = ERROR_MASK | 0x04;

    public static final int NOTIFICATION_ID = 283;
    private static final String NOTIFICATION_CHANNEL = "dfu";

    private static final int PACKET_SIZE = 20;
    private static final long CONNECT_TIMEOUT = 20000;
    private static final long OPERATION_TIMEOUT = 10000;
    private static final long DISCONNECT_TIMEOUT = 5000;

    private volatile boolean mAborted;
    /** Counted down by the next GATT callback or an abort. */
    private volatile CountDownLatch mLatch = new CountDownLatch(1);
    private volatile int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
    /** Status of the last GATT callback. */
    private volatile int mStatus = BluetoothGatt.GATT_SUCCESS;
    private String mDeviceName;

    public DfuBaseService() {
        super(TAG);
    }

    /**
     * @return the activity the notification opens
     */
    protected abstract Class<? extends Activity> getNotificationTarget();

    @Override
    public void onCreate() {
        super.onCreate();
        LocalBroadcastManager.getInstance(this).registerReceiver(mActionReceiver, new IntentFilter(BROADCAST_ACTION));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL, "Firmware update",
                    NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mActionReceiver);
        super.onDestroy();
    }

    private final BroadcastReceiver mActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getIntExtra(EXTRA_ACTION, -1) == ACTION_ABORT) {
                Log.i(TAG, "Upload aborted");
                mAborted = true;
                mLatch.countDown();
            }
        }
    };

    @Override
    protected void onHandleIntent(Intent intent) {
        String address = intent.getStringExtra(EXTRA_DEVICE_ADDRESS);
        mDeviceName = intent.getStringExtra(EXTRA_DEVICE_NAME);
        int fileType = intent.getIntExtra(EXTRA_FILE_TYPE, TYPE_AUTO);
        String filePath = intent.getStringExtra(EXTRA_FILE_PATH);
        Log.i(TAG, "Uploading " + filePath + " (file type " + fileType + ") to " + mDeviceName + " " + address);
        mAborted = false;
        mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
        mStatus = BluetoothGatt.GATT_SUCCESS;

        BluetoothGatt gatt = null;
        try {
            byte[] image = readFile(filePath);

            sendProgress(PROGRESS_CONNECTING);
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothDevice device = bluetoothManager.getAdapter().getRemoteDevice(address);
            mLatch = new CountDownLatch(1);
            gatt = device.connectGatt(this, false, mGattCallback);
            if (gatt == null) {
                throw new DfuException(ERROR_DEVICE_DISCONNECTED);
            }
            await(CONNECT_TIMEOUT);

            mLatch = new CountDownLatch(1);
            if (!gatt.discoverServices()) {
                throw new DfuException(ERROR_MASK | ERROR_GATT_MASK | BluetoothGatt.GATT_FAILURE);
            }
            await(OPERATION_TIMEOUT);

            sendProgress(PROGRESS_STARTING);
            BluetoothGattCharacteristic characteristic = findWritableCharacteristic(gatt);
            if (characteristic == null) {
                throw new DfuException(ERROR_CHARACTERISTICS_NOT_FOUND);
            }
            upload(gatt, characteristic, image);

            // The device checks the image it got by itself; a plain upload has no answer to wait for.
            sendProgress(PROGRESS_VALIDATING);
            sendProgress(PROGRESS_DISCONNECTING);
            close(gatt);
            sendProgress(PROGRESS_COMPLETED);
        } catch (DfuException e) {
            if (gatt != null) {
                close(gatt);
            }
            if (mAborted) {
                sendProgress(PROGRESS_ABORTED);
            } else {
                Log.e(TAG, "Upload failed: " + GattError.parse(e.mError));
                sendError(e.mError);
            }
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mStatus = status;
            mConnectionState = newState;
            mLatch.countDown();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mStatus = status;
            mLatch.countDown();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mStatus = status;
            mLatch.countDown();
        }
    };

    /**
     * Waits for the GATT callback of the operation just started (mLatch).
     *
     * @throws DfuException when aborted, timed out, not connected or the callback reported a
     *                      failure
     */
    private void await(long timeout) throws DfuException {
        boolean called;
        try {
            called = mAborted || mLatch.await(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            called = false;
        }
        if (mAborted) {
            throw new DfuException(PROGRESS_ABORTED);
        }
        if (!called) {
            throw new DfuException(ERROR_TIMEOUT);
        }
        if (mConnectionState != BluetoothProfile.STATE_CONNECTED) {
            throw new DfuException(mStatus == BluetoothGatt.GATT_SUCCESS ? ERROR_DEVICE_DISCONNECTED
                    : ERROR_MASK | ERROR_GATT_MASK | mStatus);
        }
        if (mStatus != BluetoothGatt.GATT_SUCCESS) {
            throw new DfuException(ERROR_MASK | ERROR_GATT_MASK | mStatus);
        }
    }

    private static BluetoothGattCharacteristic findWritableCharacteristic(BluetoothGatt gatt) {
        int writable = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        for (BluetoothGattService service : gatt.getServices()) {
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if ((characteristic.getProperties() & writable) != 0) {
                    return characteristic;
                }
            }
        }
        return null;
    }

    /**
     * Writes the image in packets, one after the other, and reports the percentage written
     * whenever it changes.
     */
    private void upload(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] image)
            throws DfuException {
        int lastPercent = -1;
        for (int offset = 0; offset < image.length; offset += PACKET_SIZE) {
            byte[] packet = Arrays.copyOfRange(image, offset, Math.min(offset + PACKET_SIZE, image.length));
            mLatch = new CountDownLatch(1);
            characteristic.setValue(packet);
            if (!gatt.writeCharacteristic(characteristic)) {
                throw new DfuException(ERROR_MASK | ERROR_GATT_MASK | BluetoothGatt.GATT_FAILURE);
            }
            await(OPERATION_TIMEOUT);
            int percent = (int) ((offset + packet.length) * 100L / image.length);
            if (percent != lastPercent) {
                sendProgress(percent);
                lastPercent = percent;
            }
        }
    }

    /**
     * Disconnects (waiting a while for the device to confirm) and releases the connection.
     */
    private void close(BluetoothGatt gatt) {
        if (mConnectionState != BluetoothProfile.STATE_DISCONNECTED) {
            CountDownLatch latch = new CountDownLatch(1);
            mLatch = latch;
            gatt.disconnect();
            try {
                latch.await(DISCONNECT_TIMEOUT, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Log.w(TAG, "Interrupted while disconnecting");
            }
        }
        gatt.close();
    }

    private static byte[] readFile(String path) throws DfuException {
        File file = new File(path);
        if (!file.isFile()) {
            throw new DfuException(ERROR_FILE_NOT_FOUND);
        }
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } catch (IOException e) {
            Log.e(TAG, "Cannot read " + path, e);
            throw new DfuException(ERROR_FILE_IO_EXCEPTION);
        }
    }

    private void sendProgress(int progress) {
        Intent intent = new Intent(BROADCAST_PROGRESS);
        intent.putExtra(EXTRA_DATA, progress);
        intent.putExtra(EXTRA_PART_CURRENT, 1);
        intent.putExtra(EXTRA_PARTS_TOTAL, 1);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        boolean ongoing = progress != PROGRESS_COMPLETED && progress != PROGRESS_ABORTED;
        notify(progressText(progress), progress, ongoing);
    }

    private void sendError(int error) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_DATA, error);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        notify("Update failed: " + GattError.parse(error), -1, false);
    }

    private static String progressText(int progress) {
        switch (progress) {
            case PROGRESS_CONNECTING:
                return "Connecting…";
            case PROGRESS_STARTING:
                return "Starting…";
            case PROGRESS_VALIDATING:
                return "Validating…";
            case PROGRESS_DISCONNECTING:
                return "Disconnecting…";
            case PROGRESS_COMPLETED:
                return "Update completed";
            case PROGRESS_ABORTED:
                return "Update aborted";
            default:
                return "Uploading… " + progress + "%";
        }
    }

    /**
     * @param percent the percentage uploaded, negative while there is none
     */
    private void notify(String text, int percent, boolean ongoing) {
        Intent target = new Intent(this, getNotificationTarget()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent open = PendingIntent.getActivity(this, 0, target,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(ongoing ? android.R.drawable.stat_sys_upload : android.R.drawable.stat_sys_upload_done)
                .setContentTitle("Firmware update" + (mDeviceName != null ? ": " + mDeviceName : ""))
                .setContentText(text)
                .setContentIntent(open)
                .setOngoing(ongoing)
                .setOnlyAlertOnce(true);
        if (percent >= 0) {
            builder.setProgress(100, percent, false);
        } else if (ongoing) {
            builder.setProgress(100, 0, true);
        }
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    private static class DfuException extends Exception {
        private final int mError;

        DfuException(int error) {
            super(GattError.parse(error));
            mError = error;
        }
    }
}
