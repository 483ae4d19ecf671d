package stubwatch;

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
 * Stand-in for the watch, the BLE device the app pairs with (advertised as TS03 / HFIT…), running
 * under Robolectric's Bluetooth shadows. It offers the services and characteristics of
 * {@link BleUUID} and answers the commands as CommandHelper writes and parses them, from its own
 * data (records, UV, alarm, notice config, time, version) given by the run or test:
 * <ul>
 * <li>basic (0xFFC1 written, answers notified on 0xFFC2, 11 bytes, 5B and the opcode): 0x40 set
 * time, 0x41 UV, 0x4C/0x0C alarm get/set, 0x4B/0x0B notice config get/set; 0x80 makes it leave
 * (disconnect) for its bootloader, which advertises as "DfuTarg", takes the firmware written to its
 * DFU packet characteristic and, when the uploader disconnects, starts the watch again under its
 * own name;</li>
 * <li>sync (0xFFB1 written, frames notified on 0xFFB2): 1 starts, 2 continues (each a 20-byte frame
 * of two 5-minute records), the all-FF end marker after the last record, 3 drops what was sent;</li>
 * <li>notice (0xFFD1): the 20-byte frames are kept ({@link #getNotices()});</li>
 * <li>version (0x2A28): read, its version string.</li>
 * </ul>
 * The SOS key ({@link #pressSos()}), going out of range and coming back are there on demand.
 * Answers come back like a radio's: after the write's own callback, from a thread of the watch.
 */
public class Watch {
    private static final String TAG = "Watch";

    /** Client Characteristic Configuration: the app writes it to switch a notification on. */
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
     * The watch with this address (upper case, "AA:BB:CC:DD:EE:FF") and advertising name. It is the
     * device the phone's adapter hands out for the address, so whoever connects to the address
     * reaches this watch.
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
        byte[] record = new byte[62];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (name.length + 1);
        record[4] = 0x09;
        System.arraycopy(name, 0, record, 5, name.length);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(mDevice, RSSI, record);
        }
    }

    /**
     * A 5-minute record the watch holds until a sync clear.
     *
     * @param timeStampSeconds Unix seconds, on a 5-minute boundary (the app drops others)
     * @param uv               UV index (sent as index x 100)
     * @param sleep            0 none, 1 deep, 2 light, 3 awake, 4 waiting (DataManager)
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

    /** The alarm as the watch keeps it: time as the app sends it, repeat mask (bit i = entry i). */
    public synchronized void setAlarm(int time, int repeat, boolean open) {
        put(mAlarm, 0, time, 4);
        mAlarm[4] = (byte) repeat;
        mAlarm[5] = 0;
        mAlarm[6] = 0;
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

    public void setVersion(String version) {
        synchronized (this) {
            mVersion = version;
        }
        for (Link link : mLinks) {
            link.showVersion(version);
        }
    }

    /** The 20-byte notice frames as they arrived (the list can be cleared). */
    public List<byte[]> getNotices() {
        return mNotices;
    }

    /** The firmware received in DFU mode. */
    public synchronized byte[] getDfuImage() {
        return mDfuImage.toByteArray();
    }

    public boolean isDfuMode() {
        return mDfuMode;
    }

    public boolean isConnected() {
        for (Link link : mLinks) {
            if (link.up()) {
                return true;
            }
        }
        return false;
    }

    /** The SOS key: 5B 20 notified to every connected app. */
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

    /**
     * What the phone wrote, and the answer. Answers are computed under the lock and sent later by
     * the radio, never from inside the lock.
     */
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

    /**
     * Two 10-byte records: time (0-3), steps (4-5), UV x 100 (6-7), sleep (8), 0 (9); the slots
     * after the last record are all FF, the end marker.
     */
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

    /**
     * On the main looper when asked from it (the app's connector runs there and expects the answer
     * after its own message), otherwise from the radio.
     */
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

    /**
     * One connection: the gatt's services, and the callback between the shadow gatt and its client,
     * so the watch sees what is written and answers.
     */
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
                BluetoothGattService service = new BluetoothGattService(DFU_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
                service.addCharacteristic(new BluetoothGattCharacteristic(DFU_PACKET,
                        BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
                add(service);
            } else {
                add(service(BleUUID.BASIC_SERVER, BleUUID.BASIC_WRITE_CHARACTER, BleUUID.BASIC_READ_CHARACTER));
                add(service(BleUUID.SYNC_SERVER, BleUUID.SYNC_WRITE_CHARACTER, BleUUID.SYNC_READ_CHARACTER));
                add(service(BleUUID.NOTICE_SERVER, BleUUID.NOTICE_WRITE_CHARACTER, BleUUID.NOTICE_READ_CHARACTER));
                BluetoothGattService version = new BluetoothGattService(BleUUID.VERSION_SERVER, BluetoothGattService.SERVICE_TYPE_PRIMARY);
                BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(BleUUID.VERSION_CHARACTER,
                        BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
                characteristic.setValue(versionBytes());
                version.addCharacteristic(characteristic);
                add(version);
            }
        }

        /** A written characteristic and a notifying one with its CCC descriptor. */
        private BluetoothGattService service(UUID uuid, UUID write, UUID notify) {
            BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(write,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(notify,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCC,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
            return service;
        }

        private void add(BluetoothGattService service) {
            services.add(service);
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    shadow.allowCharacteristicNotification(characteristic);
                }
            }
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

        void showVersion(String version) {
            BluetoothGattCharacteristic characteristic = find(BleUUID.VERSION_SERVER, BleUUID.VERSION_CHARACTER);
            if (characteristic != null) {
                characteristic.setValue(version.getBytes(StandardCharsets.ISO_8859_1));
            }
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
            BluetoothGattCharacteristic own = find(service, characteristic);
            if (own == null || !up() || !Arrays.equals(own.getDescriptor(CCC).getValue(),
                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                return;
            }
            BluetoothGattCharacteristic sent = new BluetoothGattCharacteristic(characteristic,
                    own.getProperties(), own.getPermissions());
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
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status, byte[] value) {
            client.onDescriptorRead(g, descriptor, status, value);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            client.onDescriptorWrite(g, descriptor, status);
        }
    }
}
