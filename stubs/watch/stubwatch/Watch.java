package stubwatch;

import static android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.lorrovel.htwatch.ble.BleUUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the watch, the BLE device the app pairs with (advertised as TS03 / HFIT…), under
 * Robolectric's Bluetooth shadows. It offers the services of {@link BleUUID} and answers what the
 * app writes, as CommandHelper builds and parses it, from its own data given by the run or test:
 * basic (written to 0xFFC1, answers 5B+opcode notified on 0xFFC2): 0x40 set time, 0x41 UV,
 * 0x4C/0x0C alarm get/set, 0x4B/0x0B notice config get/set, 0x80 DFU (it drops the link and its
 * bootloader advertises as "DfuTarg", takes the firmware written to it and, when the uploader
 * disconnects, the watch starts again as itself); sync (0xFFB1, frames on 0xFFB2): 1 start, 2
 * continue (20-byte frames of two 5-minute records, all FF after the last), 3 drop what was sent;
 * notice frames (0xFFD1) are kept; the version (0x2A28) is read. On demand: the SOS key, going
 * out of range, coming back. Answers come later, from the watch's own radio thread.
 */
public class Watch {
    private static final String TAG = "Watch";

    /** Client Characteristic Configuration: written to switch a notification on. */
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** The bootloader's service and the characteristic the firmware is written to (Nordic's legacy DFU). */
    private static final UUID DFU_SERVICE = UUID.fromString("00001530-1212-efde-1523-785feabcd123");
    private static final UUID DFU_PACKET = UUID.fromString("00001532-1212-efde-1523-785feabcd123");
    private static final String DFU_NAME = "DfuTarg";
    /** Time an answer takes over the air. */
    private static final long LATENCY_MS = 20;
    /** Signal strength of a watch next to the phone. */
    private static final int RSSI = -60;

    private final String mName;
    private final BluetoothDevice mDevice;
    /** One link per connectGatt; a link lives until its client closes the gatt. */
    private final List<Link> mLinks = new CopyOnWriteArrayList<>();
    private final List<byte[]> mNotices = new CopyOnWriteArrayList<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final ScheduledThreadPoolExecutor mRadio;
    private volatile boolean mInRange = true;
    private volatile boolean mDfuMode = false;

    /** Records: seconds since 2000-01-01 00:00 local time, steps, UV index, sleep state. */
    private final List<int[]> mRecords = new ArrayList<>();
    /** Records sent since the last sync start. */
    private int mSent;
    private int mUv;
    private int mTime;
    /** Bytes 3-10 of the alarm frame: time (4 bytes), repeat mask, 0, 0, 0x80 when on. */
    private final byte[] mAlarm = new byte[8];
    /** Bytes 3-10 of the notice config frame. */
    private final byte[] mNoticeConfig = new byte[8];
    private String mVersion = "";
    private final ByteArrayOutputStream mDfuImage = new ByteArrayOutputStream();

    /**
     * The watch with this address ("AA:BB:CC:DD:EE:FF") and name. Its device is the one the phone's
     * adapter hands out for the address, so whoever connects to the address reaches this watch.
     */
    public Watch(String address, String name) {
        mName = name;
        mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(mDevice).setName(name);
        shadowOf(mDevice).setGattConnectionInterceptor(this::onConnectGatt);
        mRadio = new ScheduledThreadPoolExecutor(1, r -> {
            Thread thread = new Thread(r, "Watch radio " + address);
            thread.setDaemon(true);
            return thread;
        });
        mRadio.setKeepAliveTime(1, TimeUnit.SECONDS);
        mRadio.allowCoreThreadTimeOut(true);
        // The phone's radio going off ends every link.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
                    for (Link link : mLinks) {
                        link.drop();
                    }
                }
            }
        }, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /**
     * The phone's Bluetooth going on or off, as the system does it: the adapter's state, then its
     * ACTION_STATE_CHANGED broadcast (the shadow adapter's enable/disable send none).
     */
    public static void bluetooth(Context context, boolean on) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(on);
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, on ? BluetoothAdapter.STATE_OFF : BluetoothAdapter.STATE_ON)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    /** One advertisement, to every LE scan running now, under its current name. */
    public void advertise() {
        if (!mInRange) {
            return;
        }
        byte[] name = mDevice.getName().getBytes(StandardCharsets.UTF_8);
        // Flags (LE general discoverable, no BR/EDR), then the complete local name.
        byte[] record = Arrays.copyOf(new byte[]{2, 0x01, 0x06, (byte) (name.length + 1), 0x09}, 62);
        System.arraycopy(name, 0, record, 5, name.length);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(mDevice, RSSI, record);
        }
    }

    /**
     * A 5-minute record, held until a sync clear: Unix seconds on a 5-minute boundary (the app drops
     * others), steps, UV index (sent x 100), sleep (DataManager: 0 none, 1 deep, 2 light, 3 awake, 4 wait).
     */
    public synchronized void addRecord(long timeStampSeconds, int step, int uv, int sleep) {
        long base = new GregorianCalendar(2000, Calendar.JANUARY, 1).getTimeInMillis() / 1000;
        mRecords.add(new int[]{(int) (timeStampSeconds - base), step, uv, sleep});
    }

    public synchronized int getRecordCount() {
        return mRecords.size();
    }

    /** The UV index it reads now. */
    public synchronized void setUv(int uv) {
        mUv = uv;
    }

    /** The alarm it keeps: seconds after midnight, repeat mask (bit i = the app's entry i), on/off. */
    public synchronized void setAlarm(int time, int repeat, boolean open) {
        put(mAlarm, 0, time, 4);
        mAlarm[4] = (byte) repeat;
        mAlarm[7] = open ? (byte) 0x80 : 0;
    }

    public synchronized int getAlarmTime() {
        return get(mAlarm, 0, 4);
    }

    public synchronized int getAlarmRepeat() {
        return mAlarm[4] & 0xff;
    }

    public synchronized boolean isAlarmOpen() {
        return mAlarm[7] == (byte) 0x80;
    }

    /** Bytes 3-10 of the notice config frame; index 3 (frame byte 6) has 0x40 phone alarm, 0x80 watch alarm. */
    public synchronized byte[] getNoticeConfig() {
        return mNoticeConfig.clone();
    }

    /** The time last set: seconds since 2000-01-01 00:00 local time. */
    public synchronized int getTime() {
        return mTime;
    }

    /** Its firmware version, read by the app after each connect. */
    public synchronized void setVersion(String version) {
        mVersion = version;
    }

    /** The 20-byte notice frames as they arrived (the list can be cleared). */
    public List<byte[]> getNotices() {
        return mNotices;
    }

    /** The firmware received in DFU mode. */
    public synchronized byte[] getDfuImage() {
        return mDfuImage.toByteArray();
    }

    /** An app is connected and has switched the basic notifications on (an SOS press reaches it). */
    public boolean isListening() {
        for (Link link : mLinks) {
            if (link.listening(BleUUID.BASIC_SERVER, BleUUID.BASIC_READ_CHARACTER)) {
                return true;
            }
        }
        return false;
    }

    /** An app holds a connection to it. */
    public boolean isConnected() {
        for (Link link : mLinks) {
            if (link.up()) {
                return true;
            }
        }
        return false;
    }

    /** The SOS key: 5B 20 notified to every listening app. */
    public void pressSos() {
        byte[] value = new byte[11];
        value[0] = 0x5B;
        value[1] = 0x20;
        for (Link link : mLinks) {
            link.send(BleUUID.BASIC_SERVER, BleUUID.BASIC_READ_CHARACTER, value);
        }
    }

    /** Out of reach: its links drop (the app did not ask), connects wait and nothing is advertised. */
    public void goOutOfRange() {
        mInRange = false;
        for (Link link : mLinks) {
            link.drop();
        }
    }

    /** Back in reach: connects still waiting complete. */
    public void comeBack() {
        mInRange = true;
        for (Link link : mLinks) {
            later(link::connect);
        }
    }

    private void onConnectGatt(BluetoothGatt gatt) {
        mLinks.removeIf(link -> !link.live());
        Link link = new Link(gatt, mDfuMode);
        mLinks.add(link);
        if (mInRange) {
            later(link::connect);
        }
    }

    /** What the phone wrote; answers are computed under the lock and sent later by the radio. */
    private synchronized void received(Link link, UUID uuid, byte[] value) {
        if (uuid.equals(DFU_PACKET)) {
            mDfuImage.write(value, 0, value.length);
        } else if (uuid.equals(BleUUID.NOTICE_WRITE_CHARACTER)) {
            mNotices.add(value);
        } else if (uuid.equals(BleUUID.SYNC_WRITE_CHARACTER) && value.length == 20) {
            if (value[0] == 3) {
                mRecords.subList(0, mSent).clear();
                mSent = 0;
            } else if (value[0] == 1 || value[0] == 2) {
                if (value[0] == 1) {
                    mSent = 0;
                }
                link.send(BleUUID.SYNC_SERVER, BleUUID.SYNC_READ_CHARACTER, nextFrame());
            }
        } else if (uuid.equals(BleUUID.BASIC_WRITE_CHARACTER) && value.length == 11 && value[0] == 0x5A) {
            byte[] answer = new byte[11];
            answer[0] = 0x5B;
            answer[1] = value[1];
            switch (value[1]) {
                case 0x40:
                    mTime = get(value, 3, 4);
                    System.arraycopy(value, 3, answer, 3, 8);
                    break;
                case 0x41:
                    put(answer, 3, mUv, 2);
                    break;
                case 0x0C:
                    System.arraycopy(value, 3, mAlarm, 0, 8);
                    // fall through: the answer holds the alarm as kept
                case 0x4C:
                    System.arraycopy(mAlarm, 0, answer, 3, 8);
                    break;
                case 0x0B:
                    System.arraycopy(value, 3, mNoticeConfig, 0, 8);
                    // fall through
                case 0x4B:
                    System.arraycopy(mNoticeConfig, 0, answer, 3, 8);
                    break;
                case (byte) 0x80:
                    radio(this::enterDfu);
                    return;
                default:
                    return;
            }
            link.send(BleUUID.BASIC_SERVER, BleUUID.BASIC_READ_CHARACTER, answer);
        }
    }

    /** Two records: time (0-3), steps (4-5), UV x 100 (6-7), sleep (8), 0 (9); all FF after the last. */
    private byte[] nextFrame() {
        byte[] frame = new byte[20];
        Arrays.fill(frame, (byte) 0xFF);
        for (int i = 0; i < 20 && mSent < mRecords.size(); i += 10, mSent++) {
            int[] record = mRecords.get(mSent);
            put(frame, i, record[0], 4);
            put(frame, i + 4, record[1], 2);
            put(frame, i + 6, record[2] * 100, 2);
            frame[i + 8] = (byte) record[3];
            frame[i + 9] = 0;
        }
        return frame;
    }

    /** 0x80: the bootloader starts, the app's link drops, it advertises as DfuTarg. */
    private void enterDfu() {
        synchronized (this) {
            mDfuMode = true;
            mDfuImage.reset();
        }
        shadowOf(mDevice).setName(DFU_NAME);
        for (Link link : mLinks) {
            link.drop();
        }
    }

    /** The uploader has gone: with a firmware received, the watch starts again as itself. */
    private void leaveDfu() {
        synchronized (this) {
            if (!mDfuMode || mDfuImage.size() == 0) {
                return;
            }
            mDfuMode = false;
        }
        shadowOf(mDevice).setName(mName);
    }

    private synchronized byte[] versionBytes() {
        return mVersion.getBytes(StandardCharsets.ISO_8859_1);
    }

    /** On the main looper when asked from it (after the app's connector message), else by the radio. */
    private void later(Runnable runnable) {
        if (Looper.getMainLooper().isCurrentThread()) {
            mMainHandler.post(runnable);
        } else {
            radio(runnable);
        }
    }

    private void radio(Runnable runnable) {
        mRadio.schedule(() -> {
            try {
                runnable.run();
            } catch (RuntimeException e) {
                Log.e(TAG, "radio", e);
            }
        }, LATENCY_MS, TimeUnit.MILLISECONDS);
    }

    private static void put(byte[] bytes, int offset, int value, int length) {
        for (int i = 0; i < length; i++) {
            bytes[offset + i] = (byte) (value >> (8 * i));
        }
    }

    private static int get(byte[] bytes, int offset, int length) {
        int value = 0;
        for (int i = 0; i < length; i++) {
            value |= (bytes[offset + i] & 0xff) << (8 * i);
        }
        return value;
    }

    /** One connection: its services, and the callback between the shadow gatt and its client. */
    private class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final ShadowBluetoothGatt shadow;
        final BluetoothGattCallback client;
        final boolean dfu;
        final List<BluetoothGattService> services = new ArrayList<>();

        Link(BluetoothGatt gatt, boolean dfu) {
            this.gatt = gatt;
            this.dfu = dfu;
            shadow = shadowOf(gatt);
            client = shadow.getGattCallback();
            shadow.setGattCallback(this);
            if (dfu) {
                add(DFU_SERVICE, characteristic(DFU_PACKET, PROPERTY_WRITE_NO_RESPONSE, PERMISSION_WRITE));
            } else {
                add(BleUUID.BASIC_SERVER, characteristic(BleUUID.BASIC_WRITE_CHARACTER, PROPERTY_WRITE, PERMISSION_WRITE),
                        characteristic(BleUUID.BASIC_READ_CHARACTER, PROPERTY_NOTIFY, 0));
                add(BleUUID.SYNC_SERVER, characteristic(BleUUID.SYNC_WRITE_CHARACTER, PROPERTY_WRITE, PERMISSION_WRITE),
                        characteristic(BleUUID.SYNC_READ_CHARACTER, PROPERTY_NOTIFY, 0));
                add(BleUUID.NOTICE_SERVER, characteristic(BleUUID.NOTICE_WRITE_CHARACTER, PROPERTY_WRITE, PERMISSION_WRITE),
                        characteristic(BleUUID.NOTICE_READ_CHARACTER, PROPERTY_NOTIFY, 0));
                BluetoothGattCharacteristic version = characteristic(BleUUID.VERSION_CHARACTER, PROPERTY_READ, PERMISSION_READ);
                version.setValue(versionBytes());
                add(BleUUID.VERSION_SERVER, version);
            }
        }

        /** A notifying characteristic has its CCC descriptor, and the gatt lets its notification be switched on. */
        private BluetoothGattCharacteristic characteristic(UUID uuid, int properties, int permissions) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties, permissions);
            if (properties == PROPERTY_NOTIFY) {
                characteristic.addDescriptor(new BluetoothGattDescriptor(CCC,
                        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
                shadow.allowCharacteristicNotification(characteristic);
            }
            return characteristic;
        }

        private void add(UUID uuid, BluetoothGattCharacteristic... characteristics) {
            BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (BluetoothGattCharacteristic characteristic : characteristics) {
                service.addCharacteristic(characteristic);
            }
            services.add(service);
            shadow.addDiscoverableService(service);
        }

        private BluetoothGattCharacteristic find(UUID service, UUID characteristic) {
            for (BluetoothGattService s : services) {
                if (s.getUuid().equals(service)) {
                    return s.getCharacteristic(characteristic);
                }
            }
            return null;
        }

        boolean live() {
            return !shadow.isClosed();
        }

        boolean up() {
            return live() && shadow.isConnected();
        }

        /** The connection completes (the shadow's connect() reports STATE_CONNECTED to this callback). */
        void connect() {
            if (live() && mInRange && !shadow.isConnected()) {
                gatt.connect();
            }
        }

        /** The watch ends the connection (the shadow's disconnect() reports STATE_DISCONNECTED). */
        void drop() {
            if (up()) {
                gatt.disconnect();
            }
        }

        boolean listening(UUID service, UUID characteristic) {
            BluetoothGattCharacteristic own = find(service, characteristic);
            return own != null && up() && Arrays.equals(own.getDescriptor(CCC).getValue(),
                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        }

        void send(UUID service, UUID characteristic, byte[] value) {
            radio(() -> notifyClient(service, characteristic, value));
        }

        /**
         * Only with its notification switched on. The client gets a characteristic of its own with
         * the value sent, since the app reads getValue() later on its executor, when the next
         * answer may already have reached the gatt's characteristic.
         */
        private void notifyClient(UUID service, UUID characteristic, byte[] value) {
            if (!listening(service, characteristic)) {
                return;
            }
            BluetoothGattCharacteristic sent = new BluetoothGattCharacteristic(characteristic, PROPERTY_NOTIFY, 0);
            new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY).addCharacteristic(sent);
            sent.setValue(value);
            client.onCharacteristicChanged(gatt, sent);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            client.onConnectionStateChange(g, status, newState);
            if (dfu && newState == BluetoothProfile.STATE_DISCONNECTED) {
                leaveDfu();
            }
        }

        /** The shadow answers inside discoverServices(); the client gets it afterwards. */
        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            later(() -> client.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue().clone();
            client.onCharacteristicWrite(g, characteristic, status);
            received(this, characteristic.getUuid(), value);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            client.onCharacteristicRead(g, characteristic, value, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            client.onDescriptorWrite(g, descriptor, status);
        }
    }
}
