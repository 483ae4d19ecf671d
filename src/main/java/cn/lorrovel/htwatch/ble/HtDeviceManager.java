/*
 * Keeps one Bluetooth LE watch connection for the whole process and drives the watch's command
 * protocol over it. A connect call either takes a BluetoothDevice directly or takes an address
 * that the shared DeviceScanner must find first. TryHandler then runs connection attempts and
 * spaces out retries, and Bluetooth on/off broadcasts restart or stop it. Once services are
 * discovered, every GATT command is posted to one background command thread, so writes run one at
 * a time. Replies arrive in onCharacteristicChanged, are told apart by their header bytes, and are
 * reported to the registered OnDeviceCallbacks through MainHandler. MainHandler also runs 3-second
 * timeouts for the UV and sync requests.
 */
package cn.lorrovel.htwatch.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import cn.lorrovel.basic.utils.ToastSingle;
import cn.lorrovel.bluetoothle.BluetoothLeApp;
import cn.lorrovel.bluetoothle.connector.ConnectError;
import cn.lorrovel.bluetoothle.connector.ConnectState;
import cn.lorrovel.bluetoothle.connector.DeviceConnector;
import cn.lorrovel.bluetoothle.connector.listener.OnConnectListener;
import cn.lorrovel.bluetoothle.connector.listener.OnOperationListener;
import cn.lorrovel.bluetoothle.scanner.DeviceScanner;
import cn.lorrovel.bluetoothle.scanner.ScanDeviceWrapper;
import cn.lorrovel.bluetoothle.scanner.ScannerListener;
import cn.lorrovel.dialog.iostyle.PromptDialog;
import cn.lorrovel.fastvolley.FastVolley;
import cn.lorrovel.fastvolley.FvErrorListener;
import cn.lorrovel.fastvolley.custom.FvGenericObjectRequest;
import cn.lorrovel.fastvolley.custom.GenericObjectResult;
import cn.lorrovel.htwatch.MyApplication;
import cn.lorrovel.htwatch.R;
import cn.lorrovel.htwatch.bean.Alarm;
import cn.lorrovel.htwatch.bean.ResponseData;
import cn.lorrovel.htwatch.bean.User;
import cn.lorrovel.htwatch.db.dao.UserDao;
import cn.lorrovel.htwatch.notice.BleNotice;
import cn.lorrovel.htwatch.utils.ConfigSp;
import cn.lorrovel.htwatch.utils.DebugSp;
import cn.lorrovel.htwatch.utils.WarmPlayer;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 设备管理封装
 */
public class HtDeviceManager implements ScannerListener, OnConnectListener, OnOperationListener {
    private static final String TAG = "HtDeviceManager";

    /**
     * Created eagerly when the class loads, so the receiver registration, the scanner listener and
     * the command thread in the constructor are set up once per process.
     */
    private static final HtDeviceManager sInstance = new HtDeviceManager();

    public static HtDeviceManager getInstance(){
        return sInstance;
    }

    /**
     * Set from the application instance, so it outlives any activity and can register receivers
     * and build the dialog.
     */
    private Context mContext;
    private DeviceScanner mDeviceScanner;
    /**
     * Volatile because the command thread reads it through isReady() while TryHandler and the
     * close methods replace it or set it to null.
     */
    private volatile DeviceConnector mDeviceConnector;

    /**
     * Schedules connection attempts and counts them; see TryHandler for the retry delays.
     */
    private TryHandler mTryHandler;
    /**用户指定的设备地址*/
    private String mAddress;
    /**连接的设备或者是搜索到的设备*/
    private BluetoothDevice mDevice;

    /**
     * On STATE_ON it restarts attempts with the counter at zero. On STATE_OFF it drops any queued
     * attempt, because TryHandler does nothing while Bluetooth is off.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                // A missing extra defaults to STATE_OFF, so such a broadcast clears the pending
                // attempts.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                if (state == BluetoothAdapter.STATE_ON) {
                    mTryHandler.start();
                }else if (state == BluetoothAdapter.STATE_OFF) {
                    mTryHandler.clear();
                }
            }
        }
    };

    /**
     * Listeners told of connection changes and command results; addOnDeviceCallBack refuses
     * duplicates, so each listener gets each event once.
     */
    private List<OnDeviceCallback> mOnDeviceCallbacks = new ArrayList<>();
    private MainHandler mMainHandler;

    /**
     * Looper of the "Cmd Thread" HandlerThread; posting every GATT operation here keeps them in
     * call order and off the caller's thread.
     */
    private Handler mCmdHandler;
    /**
     * True from fullOperation until the sync finishes or fails; while set, repeated fullOperation
     * calls are ignored and progress/success dialogs are shown.
     */
    private volatile boolean isFullOperation = false;
    /**
     * Number of non-end sync records received in the current sync, read and written only under
     * this object's lock because the connector's callback thread and the handler thread both touch
     * it.
     */
    private int mSyncNumber = 0;

    /**
     * One shared dialog for sync progress, success and failure; it is only shown while the app is
     * in the foreground.
     */
    private PromptDialog mPromptDialog;

    /**
     * Order matters: the scanner listener and TryHandler exist before the receiver can call
     * mTryHandler, and the command and main handlers exist before any connect call posts to them.
     */
    private HtDeviceManager(){
        mContext = MyApplication.getInstance();
        mDeviceScanner = BluetoothLeApp.getDeviceScanner();
        mDeviceScanner.addScannerListener(this,null);

        mTryHandler = new TryHandler();
        mContext.registerReceiver(mReceiver,new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        // The HandlerThread must be started before getLooper(), which otherwise has no looper to
        // return.
        HandlerThread handlerThread = new HandlerThread("Cmd Thread");
        handlerThread.start();
        mCmdHandler = new Handler(handlerThread.getLooper());

        mMainHandler = new MainHandler();

        mPromptDialog = new PromptDialog(mContext);
        // System-alert window type lets this dialog, built on the application context, appear
        // without an activity window.
        mPromptDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
    }

    /**
     * The null check comes first because the close methods and TryHandler set the connector to
     * null.
     */
    public boolean isReady(){
        return mDeviceConnector != null && mDeviceConnector.isReady();
    }

    /**
     * True from the start of an attempt until next() schedules a retry, clear() runs, or
     * handleMessage finds nothing to connect to.
     */
    public boolean isTrying(){
        return mTryHandler.isTrying;
    }

    public void resetTryTimes(){
        mTryHandler.tryTimes = 0;
    }

    /**
     * True once at least one attempt has run since the last clear or resetTryTimes; handleMessage
     * only increments the counter when Bluetooth is on.
     */
    public boolean waitTrying(){
        return mTryHandler.tryTimes > 0;
    }

    /**设置需要连接的设备，非设备管理设置的会自动搜索以便自动连接上使用*/
    public void connect(String address){
        // Closes any current connection without telling listeners, then stores the address.
        // Because mDevice is now null, the first attempt scans for the address instead of
        // connecting. An empty or null address throws.
        Log.e(TAG,"connect");
        if (TextUtils.isEmpty(address)){
            throw new NullPointerException("address不允许为空");
        }
        // Must run before the assignment, since closeWithNotify also sets mAddress and mDevice to
        // null.
        closeWithNotify();
        mAddress = address;
        Log.e(TAG,"尝试连接ADDRESS:"+address);
        mTryHandler.start();
    }

    /**
     * Connects straight to the given device. The first attempt builds a new DeviceConnector unless
     * the current one already holds the same address. A null device throws.
     */
    public void connect(BluetoothDevice device){
        if (device == null){
            throw new NullPointerException("");
        }
        closeWithNotify();
        mDevice = device;
        Log.e(TAG,"尝试连接DEVICE:"+mDevice.getAddress());
        mTryHandler.start();
    }

    /**
     * Scan results only matter while an address is being searched for. The first result whose
     * address matches exactly is kept, and the scan is stopped.
     */
    @Override
    public void onScan(ScanDeviceWrapper wrapper) {
        if (TextUtils.isEmpty(mAddress)){
            return;
        }
        BluetoothDevice device = wrapper.getDevice();
        if (device != null){
            if (device.getAddress().equals(mAddress)){
                mDevice = device;
                // With mDevice now set, onStop takes the connect path instead of scheduling
                // another scan.
                mDeviceScanner.stop();
            }
        }
    }

    /**
     * Runs when a scan ends. If the address was not found, the next attempt is scheduled with the
     * usual delay. If it was found, the address is dropped and TryHandler restarts from zero, so
     * the next attempt connects to mDevice directly. For example, after the fallback on attempt 6,
     * a successful scan resets the counter, and the direct connect counts as attempt 1.
     */
    @Override
    public void onStop() {
        if (TextUtils.isEmpty(mAddress)){
            return;
        }
        if (mDevice == null){
            Log.e(TAG,"未扫描到设备");
            mTryHandler.next();
        }else {
            Log.e(TAG,"扫描到设备:"+mDevice.getName());
            // Clearing the address makes later onScan/onStop calls return early and makes the next
            // attempt use mDevice.
            mAddress = null;
            mTryHandler.start();
        }
    }

    /**关闭设备管理，取消通知*/
    private void closeWithNotify(){
        // Detaches both listeners before closing, so nothing the closing connector reports reaches
        // this manager, its callbacks or the disconnect alarm; pending attempts and the target are
        // then cleared.
        if (mDeviceConnector != null){
            mDeviceConnector.setOnConnectListener(null);
            mDeviceConnector.setOnOperationListener(null);
            mDeviceConnector.close();
            mDeviceConnector = null;
        }
        mTryHandler.clear();
        mAddress = null;
        mDevice = null;
    }

    /**关闭设备管理*/
    public void close(){
        // Unlike closeWithNotify, the listeners stay attached, so the connector can still report
        // its state changes to this manager during the close.
        if (mDeviceConnector != null){
            mDeviceConnector.close();
            mDeviceConnector = null;
        }
        mTryHandler.clear();
        mAddress = null;
        mDevice = null;
    }

    public void addOnDeviceCallBack(OnDeviceCallback onDeviceCallback){
        // Null is ignored; registering the same listener twice throws instead of adding a second
        // copy.
        if (onDeviceCallback != null){
            if (mOnDeviceCallbacks.indexOf(onDeviceCallback) != -1){
                throw new IllegalArgumentException("已经注册该监听了");
            }
            mOnDeviceCallbacks.add(onDeviceCallback);
        }
    }

    public void removeOnDeviceCallBack(OnDeviceCallback onDeviceCallback){
        if (onDeviceCallback != null){
            mOnDeviceCallbacks.remove(onDeviceCallback);
        }
    }

    /**
     * Listeners hear about every state first. On SERVICES_DISCOVERED the disconnect alarm stops
     * and prepare() sets the watch up. On DISCONNECTED the alarm plays only if the connector does
     * not report an active close and the "phone_warm" setting (default true) allows it.
     */
    @Override
    public void onConnectStateChanged(ConnectState state) {
        for (OnDeviceCallback onDeviceCallback : mOnDeviceCallbacks) {
            onDeviceCallback.onConnectStateChanged(state);
        }

        if (state == ConnectState.SERVICES_DISCOVERED) {
            ToastSingle.show(mContext,R.string.device_connect);
            WarmPlayer.stop();
            prepare();
        }else if (state == ConnectState.DISCONNECTED){
            ToastSingle.show(mContext,R.string.device_disconnected);
            if (mDeviceConnector != null && !mDeviceConnector.isCloseActive()){
                boolean canWarm = ConfigSp.getInstance().getValue("phone_warm",true);
                if (canWarm){
                    WarmPlayer.play(mContext);
                }
            }
        }
    }

    /**
     * Listeners are told, then next() schedules the retry with the foreground or background delay.
     */
    @Override
    public void onConnectFailed(ConnectError error) {
        for (OnDeviceCallback onDeviceCallback : mOnDeviceCallbacks) {
            onDeviceCallback.onConnectFailed(error);
        }

        mTryHandler.next();
    }

    /**
     * Handles only the reply to getHardDeviceVersion's read; a version that parses as empty is
     * logged but not uploaded.
     */
    @Override
    public void onCharacteristicRead(BluetoothGattCharacteristic characteristic) {
        if (characteristic.getService().getUuid().equals(BleUUID.VERSION_SERVER) &&
                characteristic.getUuid().equals(BleUUID.VERSION_CHARACTER)){
            String version = CommandHelper.getVersion(characteristic.getValue());
            Log.e(TAG,"硬件版本:"+version);
            if (!TextUtils.isEmpty(version)) {
                uploadHardDeviceVersion(version);
            }
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic) {

    }

    @Override
    public void onDescriptorRead(BluetoothGattDescriptor descriptor) {

    }

    @Override
    public void onDescriptorWrite(BluetoothGattDescriptor descriptor) {

    }

    /**
     * Dispatches notifications from the two read characteristics that prepare() enabled:
     * basic-service replies by their header bytes, and sync-service packets as batches of records.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        if (characteristic == null){
            return;
        }

        byte[] values = characteristic.getValue();

        if (characteristic.getService().getUuid().equals(BleUUID.BASIC_SERVER) &&
                characteristic.getUuid().equals(BleUUID.BASIC_READ_CHARACTER)){
            // Every handled basic reply starts with 0x5B, and the second byte picks the kind; per
            // the log, 0x40 only confirms that the time was set.
            if (values[0] == 0x5B && values[1] == 0x40) {
                Log.e(TAG,"设置时间成功");
            }else if (values[0] == 0x5B && values[1] == 0x41) {
                int uv = CommandHelper.parserUvData(values);
                notifyGetUv(true,uv);
            }else if (values[0] == 0x5B && values[1] == 0x20) {
                // seekHelp runs through mMainHandler rather than on the thread that delivered the
                // notification.
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        MyApplication.getInstance().seekHelp();
                    }
                });
            }else if (values[0] == 0x5B && values[1] == 0x4C) {
                Alarm alarm = CommandHelper.parserBytes2Alarm(values);
                notifyGetClockConfig(true,alarm);
            }else if (values[0] == 0x5B && values[1] == 0x0C) {
                notifySetClockConfig(true);
            }else if (values[0] == 0x5B && values[1] == 0x4B) {
                // The reply to updateNoticeConfig is written back through setNoticeConfig, which
                // acts only on an 11-byte reply.
                setNoticeConfig(values);
                Log.e(TAG,"values:"+Arrays.toString(values));
            }
        }else if (characteristic.getService().getUuid().equals(BleUUID.SYNC_SERVER) &&
                characteristic.getUuid().equals(BleUUID.SYNC_READ_CHARACTER)){
            // Only 20-byte packets are parsed; any other length is dropped, and no continue
            // request is sent for it.
            if (values.length == 20){
                ArrayList<ResponseData> responseDatas = CommandHelper.parserSyncData(values);
                if (responseDatas != null){
                    boolean isSyncEnd = false;
                    // Each record before the end marker adds one to mSyncNumber and sends a
                    // progress report. Records after the end marker in the same packet are
                    // skipped. For example, a packet holding two ordinary records gives two
                    // progress reports, and syncContinue then asks for the next packet.
                    for (int i = 0; i < responseDatas.size(); i++) {
                        ResponseData responseData = responseDatas.get(i);
                        // flag 1 marks the end of the sync data
                        if (responseData.getFlag() == 1){
                            isSyncEnd = true;
                            break;
                        }else {
                            synchronized (this){
                                mSyncNumber++;
                            }
                            notifySync(true,false);
                        }
                    }

                    // The sync timeout is cleared before converting the stored data and reporting
                    // success, so the timer cannot report a failure after the finish.
                    if (isSyncEnd){
                        mMainHandler.clearSyncTimeout();
                        DataManager.getInstance().transformData(true,false);
                        notifySync(true,true);

                        boolean isFullSync;
                        synchronized (this){
                            // The clear command is sent only when this sync delivered at least one
                            // record and DebugSp option 1 is off. A sync whose first record is the
                            // end marker clears nothing on the watch.
                            isFullSync = mSyncNumber > 0;
                            mSyncNumber = 0;
                        }
                        if (isFullSync && !DebugSp.getInstance().getOption(1)){
                            Log.e(TAG,"发送清除数据命令");
                            syncClear();
                        }
                    }else {
                        // syncContinue re-arms the 3-second timeout that notifySync just cleared,
                        // so the limit applies to each packet, not to the whole sync.
                        syncContinue();
                    }
                }
            }
        }
    }

    /**设置通知*/
    private void prepare(){
        // Enables notifications on the sync and basic read characteristics in that order. Only
        // when both succeed does any command follow. In the foreground the version is read and a
        // full sync with a progress dialog starts; in the background only the version and the time
        // are sent. A missing characteristic or a failed enable leaves the watch connected but
        // idle.
        mCmdHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean isSuccess = false;
                try {
                    if (!isReady()){
                        return;
                    }
                    BluetoothGattCharacteristic characteristic = mDeviceConnector.getGattCharacteristic(BleUUID.SYNC_SERVER,
                            BleUUID.SYNC_READ_CHARACTER);
                    if (characteristic == null){
                        return;
                    }
                    boolean enableSyncNotification = mDeviceConnector.enableCharacteristicNotification(characteristic);

                    characteristic = mDeviceConnector.getGattCharacteristic(BleUUID.BASIC_SERVER,
                            BleUUID.BASIC_READ_CHARACTER);
                    if (characteristic == null){
                        return;
                    }
                    boolean enableBasicNotification = mDeviceConnector.enableCharacteristicNotification(characteristic);

                    isSuccess = enableSyncNotification && enableBasicNotification;
                    if (!isSuccess){
                        return;
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }finally {
                    // The finally block also runs after the early returns, so isSuccess, not the
                    // way the try block exited, decides whether follow-up commands are queued.
                    if (isSuccess){
                        if (MyApplication.getInstance().isForeground()){
                            // Posted to mMainHandler, and each method called there posts its own
                            // task to the command thread, so these commands queue after any
                            // already waiting.
                            mMainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    getHardDeviceVersion();
                                    fullOperation();
                                }
                            });
                        }else {
                            mMainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    getHardDeviceVersion();
                                    setTime();
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    /**获取硬件版本*/
    private void getHardDeviceVersion(){
        // Only queues a read; the value arrives later in onCharacteristicRead, which uploads it.
        mCmdHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!isReady()){
                        return;
                    }
                    BluetoothGattCharacteristic characteristic = mDeviceConnector.getGattCharacteristic(BleUUID.VERSION_SERVER,
                            BleUUID.VERSION_CHARACTER);
                    if (characteristic != null){
                        mDeviceConnector.readCharacteristic(characteristic);
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        });
    }

    /**绑定硬件版本*/
    private void uploadHardDeviceVersion(final String version){
        // Needs a logged-in user. The version is saved to the local user record before the request
        // is sent, so the local copy changes even if the request fails; the server's answer is
        // only logged.
        final User user = MyApplication.getInstance().getLoginUser();
        if (user == null){
            return;
        }
        user.setDeviceVersion(version);
        UserDao.getInstance().createOrUpdateUser(user);

        Map<String,String> params = new HashMap<>();
        params.put("guestId",String.valueOf(user.getGuestId()));
        params.put("hardwareNum",version);
        FvGenericObjectRequest<Void> request =
                new FvGenericObjectRequest<>("http://dl.watch.example/open/bindHardwareVersion2.action",
                        new FvErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG,"绑定硬件版本:"+error.toString());
                    }
                }, new FvGenericObjectRequest.FvListener<Void>() {
                    @Override
                    public void onResponse(GenericObjectResult<Void> result) {
                        Log.e(TAG,"绑定硬件版本:"+result.getStatus());
                    }
                }, Void.class, params);
        FastVolley.getInstance().oneShotRequest(request);
    }

    /**全同步：设置时间，更新提醒配置，获取UV，同步数据*/
    public void fullOperation(){
        // Queues the time, notice-config, UV and sync-start commands, in that order, on the
        // command thread. Only the sync outcome clears isFullOperation; a UV failure during a full
        // sync shows no dialog and leaves the result to the sync.
        Log.e(TAG,"FullOperation:"+ isFullOperation);
        if (!isFullOperation){
            isFullOperation = true;
            showProgress(mContext.getString(R.string.prepare_sync));
            setTime();
            updateNoticeConfig();
            getUv();
            syncStart();
        }
    }

    /**设置设备时间*/
    public void setTime(){
        // Fire-and-forget: the write status is not checked, and no listener hears the result.
        mCmdHandler.post((new Runnable() {
            @Override
            public void run() {
                try {
                    if (!isReady()){
                        return;
                    }
                    BluetoothGattCharacteristic characteristic = mDeviceConnector.getGattCharacteristic(BleUUID.BASIC_SERVER,
                            BleUUID.BASIC_WRITE_CHARACTER);
                    if (characteristic != null){
                        mDeviceConnector.writeCharacteristic(characteristic,CommandHelper.setTimeCmd());
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }));
    }

    /**更新提醒配置*/
    public void updateNoticeConfig(){
        // Sends a request; the watch's 0x5B 0x4B reply comes back in onCharacteristicChanged and
        // is passed to setNoticeConfig.
        mCmdHandler.post((new Runnable() {
            @Override
            public void run() {
                try {
                    if (!isReady()){
                        return;
                    }
                    BluetoothGattCharacteristic characteristic = mDeviceConnector.getGattCharacteristic(BleUUID.BASIC_SERVER,
                            BleUUID.BASIC_WRITE_CHARACTER);
                    if (characteristic != null){
                        mDeviceConnector.writeCharacteristic(characteristic,CommandHelper.getNoticeConfig());
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }));
    }

    /**设置提醒配置*/
    private void setNoticeConfig(final byte[] configResults){
        // Only an 11-byte reply is used; any other length or null is ignored without a report.
        if (configResults == null || configResults.length != 11){
            return;
        }
        mCmdHandler.post((new Runnable() {
            @Override
            public void run() {
                try {
                    if (!isReady()){
                        return;
                    }
                    BluetoothGattCharacteristic characteristic = mDeviceConnector.getGattCharacteristic(BleUUID.BASIC_SERVER,
                            BleUUID.BASIC_WRITE_CHARACTER);
                    if (characteristic != null){
                        mDeviceConnector.writeCharacteristic(characteristic,CommandHelper.setNoticeConfig(configResults));
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }));

    }


    /**获取UV*/
    public void getUv(){
        // A successful write arms the 3-second UV timeout, which the reply then clears through
        // notifyGetUv. Not being ready, a missing characteristic, a non-success status or an
        // exception all report failure at once, because the finally block runs after the early
        // returns too.
        mCmdHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean isSuccess = false;
                try {
                    if (!isReady()){
                        return;
                    }
                    BluetoothGattCharacteristic characteristic = mDeviceConnector.getGattCharacteristic(BleUUID.BASIC_SERVER,
                            BleUUID.BASIC_WRITE_CHARACTER);
                    if (characteristic == null){
                        return;
                    }
                    int status = mDeviceConnector.writeCharacteristic(characteristic,CommandHelper.getUvCmd());
                    isSuccess = status == BluetoothGatt.GATT_SUCCESS;
                    if (isSuccess){
                        mMainHandler.sendGetUvTimeout();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }finally {
                    if (!isSuccess){
                        notifyGetUv(false,0);
                    }
                }
            }
        });
    }

    /**开始同步*/
    public void syncStart(){
        // Same pattern as getUv but arms the sync timeout. Each packet's continue request re-arms
        // that timeout until the end marker arrives.
        mCmdHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean isSuccess = false;
                try {
                    if (!isReady()){
                        return;
                    }
                    BluetoothGattCharacteristic characteristic = mDeviceConnector.getGattCharacteristic(BleUUID.SYNC_SERVER,
                            BleUUID.SYNC_WRITE_CHARACTER);
                    if (characteristic == null){
                        return;
                    }
                    Log.e(TAG,"开始同步");
                    int status = mDeviceConnector.writeCharacteristic(characteristic,CommandHelper.syncStartCmd());
                    isSuccess = status == BluetoothGatt.GATT_SUCCESS;
                    if (isSuccess){
                        mMainHandler.sendSyncTimeout();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }finally {
                    if (!isSuccess){
                        notifySync(false,false);
                    }
                }
            }
        });
    }

    /**继续同步*/
    private void syncContinue(){
        // Asks the watch for the next sync packet after one without an end marker; failure to send
        // ends the sync as failed.
        mCmdHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean isSuccess = false;
                try {
                    if (!isReady()){
                        return;
                    }
                    BluetoothGattCharacteristic characteristic = mDeviceConnector.getGattCharacteristic(BleUUID.SYNC_SERVER,
                            BleUUID.SYNC_WRITE_CHARACTER);
                    if (characteristic == null){
                        return;
                    }
                    int status = mDeviceConnector.writeCharacteristic(characteristic, CommandHelper.syncContinueCmd());
                    isSuccess = status == BluetoothGatt.GATT_SUCCESS;
                    if (isSuccess){
                        mMainHandler.sendSyncTimeout();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }finally {
                    if (!isSuccess){
                        notifySync(false,false);
                    }
                }
            }
        });
    }

    /**清除数据*/
    private void syncClear(){
        // No timeout is armed and success is not reported. A failed clear still calls
        // notifySync(false, false) after the finished report, so listeners then get onSync(false).
        mCmdHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean isSuccess = false;
                try {
                    if (!isReady()){
                        return;
                    }
                    BluetoothGattCharacteristic characteristic = mDeviceConnector.getGattCharacteristic(BleUUID.SYNC_SERVER,
                            BleUUID.SYNC_WRITE_CHARACTER);
                    if (characteristic == null){
                        return;
                    }
                    int status = mDeviceConnector.writeCharacteristic(characteristic,CommandHelper.syncClearCmd());
                    isSuccess = status == BluetoothGatt.GATT_SUCCESS;
                }catch (Exception e){
                    e.printStackTrace();
                }finally {
                    if (!isSuccess){
                        notifySync(false,false);
                    }
                }
            }
        });
    }

    /**DFU*/
    public void dfu(){
        // Fire-and-forget write; the status is ignored and nothing is reported.
        mCmdHandler.post((new Runnable() {
            @Override
            public void run() {
                try {
                    if (!isReady()){
                        return;
                    }
                    BluetoothGattCharacteristic characteristic = mDeviceConnector.getGattCharacteristic(BleUUID.BASIC_SERVER,
                            BleUUID.BASIC_WRITE_CHARACTER);
                    if (characteristic != null){
                        mDeviceConnector.writeCharacteristic(characteristic,CommandHelper.dfu());
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }));
    }


    /**发送提醒*/
    public void notice(final BleNotice bleNotice){
        // Null notices, type 0 and empty bodies are dropped. Readiness is checked before posting,
        // so nothing queues while disconnected, and again on the command thread because the link
        // may drop in between.
        if (bleNotice == null || bleNotice.getType() == 0 || TextUtils.isEmpty(bleNotice.getBody())){
            return;
        }
        if (isReady()){
            mCmdHandler.post((new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!isReady()){
                            return;
                        }
                        BluetoothGattCharacteristic characteristic = mDeviceConnector.getGattCharacteristic(BleUUID.NOTICE_SERVER,
                                BleUUID.NOTICE_WRITE_CHARACTER);
                        if (characteristic != null){
                            mDeviceConnector.writeCharacteristic(characteristic,CommandHelper.noticeCmd(bleNotice));
                        }
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
            }));
        }
    }

    /**通知外部获取UV*/
    private void notifyGetUv(final boolean isSuccess, final int uv){
        // The UV timeout is cleared on the calling thread, so a reply and its timeout cannot both
        // be reported. On success the value is stored in DataManager before the listeners run; a
        // failure dialog appears only outside a full sync.
        mMainHandler.clearGetUvTimeout();
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!isSuccess){
                    if (!isFullOperation){
                        showFailedReason();
                    }
                }
                if (isSuccess){
                    DataManager.getInstance().setCurrentUv(uv);
                }

                for (OnDeviceCallback onDeviceCallback : mOnDeviceCallbacks) {
                    onDeviceCallback.onGetUv(isSuccess,uv);
                }
            }
        });

    }

    /**通知外部同步进度或结果*/
    private void notifySync(final boolean isSuccess, final boolean isFinished){
        // Three outcomes. Finished: a success dialog for a full sync, then onSync(true). Progress:
        // the dialog text shows the count, for example 3 after the third record. Failure: the flag
        // and count are reset, the reason dialog is shown even outside a full sync, and
        // onSync(false) is sent. Progress reports do not call the listeners.
        mMainHandler.clearSyncTimeout();
        // The count of this report, taken now: the end marker resets it before the main thread runs the post.
        final int syncNumber;
        synchronized (this){
            syncNumber = mSyncNumber;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isSuccess){
                    if (isFinished){
                        if (isFullOperation){
                            showSuccess();
                            isFullOperation = false;
                        }
                        for (OnDeviceCallback onDeviceCallback : mOnDeviceCallbacks) {
                            onDeviceCallback.onSync(true);
                        }
                    }else {
                        if (isFullOperation){
                            showProgress(mContext.getString(R.string.already_sync,syncNumber));
                        }
                    }
                }else {
                    isFullOperation = false;
                    synchronized (HtDeviceManager.this){
                        mSyncNumber = 0;
                    }
                    showFailedReason();
                    for (OnDeviceCallback onDeviceCallback : mOnDeviceCallbacks) {
                        onDeviceCallback.onSync(false);
                    }
                }
            }
        });
    }

    /**
     * Picks the message in this order: Bluetooth off, then connected but the command failed, then
     * not connected. Nothing is shown in the background.
     */
    private void showFailedReason(){
        if (MyApplication.getInstance().isForeground()){
            if (!BluetoothLeApp.isBluetoothOn()){
                mPromptDialog.showFailed(R.string.bt_not_open);
            }else if (mDeviceConnector != null && mDeviceConnector.isReady()){
                mPromptDialog.showFailed(R.string.sync_failed);
            }else {
                mPromptDialog.showFailed(R.string.device_not_connected);
            }
        }
    }

    private void showSuccess(){
        if (MyApplication.getInstance().isForeground()){
            mPromptDialog.showSuccess(R.string.sync_success);
        }
    }

    /**
     * When a progress dialog is already open, only its text changes, so each sync record does not
     * reopen the dialog.
     */
    private void showProgress(String text){
        if (MyApplication.getInstance().isForeground()){
            if (mPromptDialog.isShowingProgress()){
                mPromptDialog.setText(text);
            }else {
                mPromptDialog.showProgress(text,false);
            }
        }
    }

    public void dismissDialogIfNecessary(){
        if (mPromptDialog != null && mPromptDialog.isShowing()){
            mPromptDialog.dismiss();
        }
    }

    /**获取时钟配置*/
    public void getClockConfig(){
        // Only write failures report false here. The 0x5B 0x4C reply is parsed into an Alarm in
        // onCharacteristicChanged, and no timeout is armed, so a missing reply is never reported.
        mCmdHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean isSuccess = false;
                try {
                    if (!isReady()){
                        return;
                    }
                    BluetoothGattCharacteristic characteristic = mDeviceConnector.getGattCharacteristic(BleUUID.BASIC_SERVER,
                            BleUUID.BASIC_WRITE_CHARACTER);
                    if (characteristic == null){
                        return;
                    }
                    int status = mDeviceConnector.writeCharacteristic(characteristic,CommandHelper.getClockConfig());
                    isSuccess = status == BluetoothGatt.GATT_SUCCESS;
                }catch (Exception e){
                    e.printStackTrace();
                }finally {
                    if (!isSuccess){
                        notifyGetClockConfig(false,null);
                    }
                }
            }
        });
    }

    /**
     * Posted through mMainHandler, so listeners run on that handler's thread, not on the command
     * or connector callback thread.
     */
    private void notifyGetClockConfig(final boolean isSuccess, final Alarm alarm){
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OnDeviceCallback onDeviceCallback : mOnDeviceCallbacks) {
                    onDeviceCallback.onGetClockConfig(isSuccess,alarm);
                }
            }
        });
    }

    /**设置时钟配置*/
    public void setClockConfig(final Alarm alarm){
        // A failed write reports false at once; success is reported only when the watch's 0x5B
        // 0x0C reply arrives.
        mCmdHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean isSuccess = false;
                try {
                    if (!isReady()){
                        return;
                    }
                    BluetoothGattCharacteristic characteristic = mDeviceConnector.getGattCharacteristic(BleUUID.BASIC_SERVER,
                            BleUUID.BASIC_WRITE_CHARACTER);
                    if (characteristic == null){
                        return;
                    }
                    int status = mDeviceConnector.writeCharacteristic(characteristic,CommandHelper.parserAlarm2Bytes(alarm));
                    isSuccess = status == BluetoothGatt.GATT_SUCCESS;
                }catch (Exception e){
                    e.printStackTrace();
                }finally {
                    if (!isSuccess){
                        notifySetClockConfig(false);
                    }
                }
            }
        });
    }

    private void notifySetClockConfig(final boolean isSuccess){
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OnDeviceCallback onDeviceCallback : mOnDeviceCallbacks) {
                    onDeviceCallback.onSetClockConfig(isSuccess);
                }
            }
        });
    }

    /**
     * Runs the posted notifications and two single-shot timeouts on the looper of the thread that
     * first loads this class. Each send removes the earlier message of the same kind, so only the
     * newest request's timer can fire.
     */
    private class MainHandler extends Handler {
        private static final int MSG_TIMEOUT_GET_UV = 1;
        private static final int MSG_TIMEOUT_SYNC = 2;

        /**
         * Milliseconds: 3 seconds for a UV reply or for the next sync packet.
         */
        private static final int TIME_OUT = 3 * 1000;

        public void sendGetUvTimeout(){
            removeMessages(MSG_TIMEOUT_GET_UV);
            sendEmptyMessageDelayed(MSG_TIMEOUT_GET_UV,TIME_OUT);
        }

        public void clearGetUvTimeout(){
            removeMessages(MSG_TIMEOUT_GET_UV);
        }

        public void sendSyncTimeout(){
            removeMessages(MSG_TIMEOUT_SYNC);
            sendEmptyMessageDelayed(MSG_TIMEOUT_SYNC,TIME_OUT);
        }

        public void clearSyncTimeout(){
            removeMessages(MSG_TIMEOUT_SYNC);
        }

        /**
         * A fired timeout goes through the same failure path as a failed write; notifySync's own
         * clear call then finds nothing left to remove.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case MSG_TIMEOUT_GET_UV:
                    notifyGetUv(false,0);
                    break;
                case MSG_TIMEOUT_SYNC:
                    notifySync(false,false);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs connection attempts one at a time. tryTimes counts the attempts made while Bluetooth
     * was on since the last clear, and next() uses it to stretch the delay in the background.
     */
    private class TryHandler extends Handler {
        private static final int MSG_TRY = 1;
        private int tryTimes;
        private boolean isTrying = false;

        /**
         * Clears first, so the attempt that runs immediately counts as attempt 1 with nothing else
         * queued.
         */
        public void start(){
            clear();
            sendEmptyMessage(MSG_TRY);
        }

        /**
         * The counter is not reset here, so delays grow with repeated failures. In the foreground
         * every retry waits 1 s. In the background: up to 3 attempts, 1 s; 4 to 10, 60 s; 11 to
         * 30, tryTimes × 10 s (11 gives 110 s, 30 gives 300 s); beyond 30, 10 minutes.
         */
        public void next(){
            Log.e("roamer","进行下一次尝试:"+tryTimes);
            isTrying = false;
            // Drops anything already queued, so exactly one attempt is ever pending.
            removeCallbacksAndMessages(null);
            if (MyApplication.getInstance().isForeground()){
                sendEmptyMessageDelayed(MSG_TRY,1000);
            }else {
                if (tryTimes <= 3){
                    sendEmptyMessageDelayed(MSG_TRY,1000);
                }else if (tryTimes <= 10){
                    sendEmptyMessageDelayed(MSG_TRY,1000*60);
                }else if (tryTimes <= 30){
                    sendEmptyMessageDelayed(MSG_TRY,tryTimes * 1000 * 10);
                }else {
                    sendEmptyMessageDelayed(MSG_TRY,1000 * 60 * 10);
                }
            }

        }

        /**
         * Used by start, the close methods and the Bluetooth-off broadcast; resetting tryTimes
         * brings the background delay back to the 1-second level.
         */
        public void clear(){
            removeCallbacksAndMessages(null);
            tryTimes = 0;
            isTrying = false;
        }

        @Override
        public void handleMessage(Message msg) {
            // While Bluetooth is off the attempt does nothing and schedules no retry; the STATE_ON
            // broadcast starts a new series.
            if (BluetoothLeApp.isBluetoothOn()){
                tryTimes++;
                isTrying = true;
                // after repeated failures fall back to scanning by address
                if (mDevice != null && tryTimes > 5){
                    // For example, on the sixth direct attempt the address is kept and the device
                    // is dropped, so this and later attempts scan until onStop finds the device
                    // again.
                    mAddress = mDevice.getAddress();
                    mDevice = null;
                }
                // The current connector is reused only when it holds a device with the same
                // address; otherwise a new one is built for mDevice.
                if (mDevice != null){
                    boolean isCreate = false;
                    if (mDeviceConnector == null){
                        isCreate = true;
                    }else {
                        BluetoothDevice innerDevice = mDeviceConnector.getBluetoothDevice();
                        if (innerDevice == null){
                            isCreate = true;
                        }else if (!innerDevice.getAddress().equals(mDevice.getAddress())){
                            isCreate = true;
                        }
                    }

                    if (isCreate){
                        // The old connector's listeners are detached before it closes, so its
                        // teardown is not reported as the new connection's state.
                        if (mDeviceConnector != null){
                            mDeviceConnector.setOnOperationListener(null);
                            mDeviceConnector.setOnConnectListener(null);
                            mDeviceConnector.close();
                        }
                        mDeviceConnector = new DeviceConnector(mContext,mDevice);
                        mDeviceConnector.setOnConnectListener(HtDeviceManager.this);
                        mDeviceConnector.setOnOperationListener(HtDeviceManager.this);
                    }

                    // Success reaches onConnectStateChanged and failure reaches onConnectFailed,
                    // which schedules the next attempt.
                    mDeviceConnector.connect();
                }else if (!TextUtils.isEmpty(mAddress)){
                    // A scan that is already running is left alone; its onStop continues the
                    // attempt.
                    if (!mDeviceScanner.isScanning()){
                        mDeviceScanner.start();
                    }
                }else {
                    // With neither a device nor an address there is nothing to connect to, so the
                    // series ends without scheduling a retry.
                    isTrying = false;
                }
            }
        }
    }

}
