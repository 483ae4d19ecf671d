/*
 * Runs the watch pairing screen: it scans for Bluetooth LE devices, lists the matching ones in a
 * dialog, connects the one the user picks and binds it to the logged-in user. A scan starts half a
 * second after setup, from the Scan button, or when the adapter reports it has switched on. Scan
 * results flow through mScannerListener into showDeviceList and InnerAdapter. Picking a row hands
 * the device to HtDeviceManager, whose callbacks drive the status text and, once services are
 * discovered, close the screen or open MainActivity. mTrying marks a running attempt, and each UI
 * state that ends one goes through stopTrying, so the scan and any connect are torn down once.
 */
package cn.lorrovel.htwatch.ui.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorrovel.bluetoothle.BluetoothLeApp;
import cn.lorrovel.bluetoothle.connector.ConnectError;
import cn.lorrovel.bluetoothle.connector.ConnectState;
import cn.lorrovel.bluetoothle.scanner.DeviceScanner;
import cn.lorrovel.bluetoothle.scanner.ScanDeviceWrapper;
import cn.lorrovel.bluetoothle.scanner.ScannerListener;
import cn.lorrovel.htwatch.MyApplication;
import cn.lorrovel.htwatch.R;
import cn.lorrovel.htwatch.bean.User;
import cn.lorrovel.htwatch.ble.HtDeviceManager;
import cn.lorrovel.htwatch.ble.OnDeviceCallback;
import cn.lorrovel.htwatch.ble.SimpleCallback;
import cn.lorrovel.htwatch.db.dao.UserDao;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索设备与连接设备界面
 */
public class ScanActivity extends ToolbarActivity {
    /**
     * Shared scanner from BluetoothLeApp; onCreate stops it before this screen starts a scan of
     * its own.
     */
    private DeviceScanner mScanner;
    /**
     * Device the user picked from the list. startTrying resets it to null, and the scanner's
     * onStop reads null as nothing chosen.
     */
    private BluetoothDevice mDevice;
    /**
     * True while a scan or connect attempt is running; stopTrying tests it before tearing down.
     */
    private boolean mTrying = false;

    /** Starts the first scan; what is still waiting in it is dropped in onDestroy. */
    private Handler mHandler = new Handler();

    private ImageView mScanImg;
    private ImageView mStatusImg;
    private TextView mStatusTv;
    private View mStaticLayout;
    private Button mScanBtn;
    private Button mGuideBtn;
    private Button mCancelBtn;

    private AlertDialog mListDialog;
    private InnerAdapter mAdapter;

    /**
     * Optional "address" extra; when non-empty, scan results are matched on this exact address
     * instead of on their name.
     */
    private String mAddress;
    /**
     * Set from the "from_setting" extra, which also defaults to true. True finishes this screen
     * after pairing; false opens MainActivity in a fresh task.
     */
    private boolean mFromSetting=true;

    /**
     * Connection callbacks, registered in onCreate and removed in onDestroy, that turn
     * HtDeviceManager's state changes into status text.
     */
    private OnDeviceCallback mOnDeviceCallback = new SimpleCallback() {

        @Override
        public void onConnectStateChanged(ConnectState state) {
            switch (state) {
                case CONNECTING:
                    mStatusTv.setText(R.string.state_connecting);
                    break;
                case CONNECTED:
                    mStatusTv.setText(R.string.state_connected);
                    break;
                case SERVICES_DISCOVERED:
                    mStatusTv.setText(R.string.state_ready);
                    //绑定用户设备信息
                    User user = MyApplication.getInstance().getLoginUser();
                    // With no logged-in user nothing is saved, but the screen still finishes or
                    // moves on below.
                    if (user != null && mDevice != null) {
                        user.setDeviceAddress(mDevice.getAddress());
                        user.setDeviceName(mDevice.getName());
                        UserDao.getInstance().createOrUpdateUser(user);
                    }

                    if (mFromSetting) {
                        finish();
                    } else {
                        Intent it = new Intent(mContext, MainActivity.class);
                        // NEW_TASK with CLEAR_TASK drops every activity in the task, this one
                        // included, so back from MainActivity does not return to pairing.
                        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(it);
                    }
                    break;
                case DISCONNECTED:
                    mStatusTv.setText(R.string.state_disconnected);
                    break;
            }

        }

        @Override
        public void onConnectFailed(ConnectError error) {
            // updateUI_None sets the not-found text and ends the attempt, closing the connection;
            // the next line then replaces that text with the failure message.
            updateUI_None();
            mStatusTv.setText(R.string.state_failed);
        }

    };

    private ScannerListener mScannerListener = new ScannerListener() {

        @Override
        public void onScan(ScanDeviceWrapper device) {
            BluetoothDevice scanResult = device.getDevice();
            if (scanResult == null)
                return;
            // Results with no advertised name are skipped, even when mAddress is set.
            String name = scanResult.getName();
            if (!TextUtils.isEmpty(name)) {
                name = name.toUpperCase();
                // The name is upper-cased first, so "hfit-1" passes like "HFIT-1"; "ts03" matches
                // by equality, but "TS03X" does not.
                boolean result = name.equals("TS03") || name.contains("HFIT");
                // A non-empty mAddress replaces the name test rather than adding to it: a named
                // device with that address passes whatever its name.
                if(!TextUtils.isEmpty(mAddress)){
                    result = scanResult.getAddress().equals(mAddress);
                }
                if (result){
                    // Runs for every matching result; InnerAdapter.add ignores an address it
                    // already lists, so repeats don't grow the list.
                    showDeviceList(scanResult);
                }
            }

        }

        @Override
        public void onStop() {
            if (mDevice == null) {//没有找到设备
                // When the scan ends without a pick, the screen shows "not found" if Bluetooth is
                // still on and the disabled state if it is not. After a pick, the connect
                // callbacks own the UI.
                if (BluetoothLeApp.getBluetoothAdapter().isEnabled()) {
                    updateUI_None();
                } else {
                    updateUI_BtNotOpen();
                }
            }

        }
    };

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent i) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(i.getAction())) {
                // A missing extra counts as STATE_OFF. The turning-on and turning-off states match
                // neither branch and change nothing.
                int state = i.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                if (state == BluetoothAdapter.STATE_OFF) {//蓝牙已经关闭
                    updateUI_BtNotOpen();
                } else if (state == BluetoothAdapter.STATE_ON) {//蓝牙已经打开
                    // Rescans once the adapter is fully on; this is how the Snackbar's Open action
                    // leads to a scan.
                    startTrying();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extras are read before anything uses mAddress or mFromSetting.
        if(getIntent()!=null){
            mAddress = getIntent().getStringExtra("address");
            mFromSetting = getIntent().getBooleanExtra("from_setting",true);
        }
        setContentView(R.layout.activity_scan);

        mScanner = BluetoothLeApp.getDeviceScanner();
        mScanner.stop();

        mAdapter = new InnerAdapter();
        initView();
        // Adapter on/off broadcasts are watched for the whole life of the activity.
        registerReceiver(mReceiver, new IntentFilter(
                BluetoothAdapter.ACTION_STATE_CHANGED));

        HtDeviceManager.getInstance().addOnDeviceCallBack(mOnDeviceCallback);

    }

    @Override
    public int toolbarTitle() {
        return R.string.pair_watch;
    }

    private void initView() {
        mScanImg = (ImageView) findViewById(R.id.scan_img);
        mStatusImg = (ImageView) findViewById(R.id.status_img);
        mStatusTv = (TextView) findViewById(R.id.status_tv);
        mStaticLayout = findViewById(R.id.static_layout);
        mScanBtn = (Button) findViewById(R.id.scan_btn);
        mGuideBtn = (Button) findViewById(R.id.guide_btn);
        mCancelBtn = (Button) findViewById(R.id.cancel_btn);

        mScanBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startTrying();
            }
        });
        mGuideBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mContext,PairGuideActivity.class));
            }
        });
        mCancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                updateUI_None();
            }
        });

        // The first scan starts 500 ms after the views are bound.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                startTrying();
            }
        },500);
    }

    /**
     * Adds a matching device to the list and shows the dialog. The dialog is built on first use
     * and reused afterwards.
     */
    private void showDeviceList(final BluetoothDevice device) {
        mAdapter.add(device);
        if (mListDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setAdapter(mAdapter, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mDevice = mAdapter.getItem(which);
                    // The scan stops as soon as a row is picked, so no more results reach the list
                    // during the connect.
                    mScanner.stop();
                    // The scan may have timed out with the list still open: the connect is an
                    // attempt of its own that back, Cancel or a failure must close.
                    mTrying = true;
                    HtDeviceManager.getInstance().connect(mDevice);
                }
            });
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Any close of the list ends the scan and empties the adapter, so the next
                    // scan starts from an empty list. Picking a row also closes an adapter-backed
                    // AlertDialog, so this runs after a pick too.
                    mScanner.stop();
                    mAdapter.clear();
                }
            });
            builder.setTitle(R.string.device_list);
            mListDialog = builder.create();
        }
        // Repeat results while the dialog is open only refresh its rows.
        if (!mListDialog.isShowing()) {
            mListDialog.show();
            WindowManager.LayoutParams params = mListDialog.getWindow()
                    .getAttributes();
            // The height is three fifths of the screen, with the integer division done first: 1920
            // px gives 1920 / 5 = 384, and 384 * 3 = 1152 px.
            params.height = getResources().getDisplayMetrics().heightPixels
                    / 5 * 3;
            params.alpha = 0.9f;// 只能设置0f-1.0f
            mListDialog.getWindow().setAttributes(params);
        }
    }

    /**
     * Starts a scan if Bluetooth is on; otherwise it shows the disabled state and offers to switch
     * Bluetooth on.
     */
    private void startTrying() {
        boolean bt_enabled = BluetoothLeApp.getBluetoothAdapter().isEnabled();
        if (bt_enabled) {
            // Only a scan that really started resets the pick and the list and enters the scanning
            // state. A refused start shows "not found" instead.
            boolean isStart = mScanner.start(mScannerListener);
            if(isStart){
                mDevice = null;
                // clear also dismisses the list dialog if it is still open from an earlier scan.
                mAdapter.clear();
                updateUI_Scaning();
            }else{
                updateUI_None();
            }
        } else {
            updateUI_BtNotOpen();
            Snackbar snackbar = Snackbar.make(getWindow().getDecorView(), R.string.bt_not_open, Snackbar.LENGTH_LONG);
            snackbar.setAction(R.string.open, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Asks the adapter to switch on; the scan follows from mReceiver once STATE_ON
                    // arrives.
                    BluetoothLeApp.getBluetoothAdapter().enable();
                }
            });
            snackbar.show();
        }

    }

    private void stopTrying() {
        // mTrying is set by updateUI_Scaning and by picking a device, so the teardown runs once
        // per attempt. It also closes any connection being made, so Cancel aborts a connect as
        // well.
        if (mTrying) {
            mScanImg.clearAnimation();
            mScanner.stop();
            HtDeviceManager.getInstance().close();
            mTrying = false;
        }
    }

    /**
     * Shows the Bluetooth-disabled state with the static layout in place of Cancel, and ends any
     * running attempt.
     */
    private void updateUI_BtNotOpen() {
        mStatusImg.setImageResource(R.drawable.ic_bluetooth_disabled_grey600_36dp);
        mStatusTv.setText(R.string.bt_not_open);
        showStaticLayout(true);
        showCancelLayout(false);
        stopTrying();
    }

    /**
     * mTrying is set first so a later stopTrying tears this attempt down. The rotation keeps
     * running until stopTrying clears it.
     */
    private void updateUI_Scaning() {
        mTrying = true;
        mStatusImg.setImageResource(R.drawable.ic_bluetooth_searching_grey600_36dp);
        mStatusTv.setText(R.string.searching);
        showStaticLayout(false);
        showCancelLayout(true);
        mScanImg.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.rotate_anim));
    }

    /**
     * Slides the static layout in or out, doing nothing when it is already in the wanted state. On
     * hide, the view becomes GONE only when the slide-out ends.
     */
    private void showStaticLayout(boolean bool) {
        boolean currState = mStaticLayout.getVisibility() == View.VISIBLE;
        if (currState != bool) {
            if (bool) {
                mStaticLayout.setVisibility(View.VISIBLE);
                mStaticLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_right_in));
            } else {
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_left_out);
                animation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mStaticLayout.setVisibility(View.GONE);
                    }
                });
                mStaticLayout.startAnimation(animation);
            }
        }
    }

    /**
     * Same pattern as showStaticLayout, applied to the Cancel button with mirrored slide
     * directions.
     */
    private void showCancelLayout(boolean bool) {
        boolean currState = mCancelBtn.getVisibility() == View.VISIBLE;
        if (currState != bool) {
            if (bool) {
                mCancelBtn.setVisibility(View.VISIBLE);
                mCancelBtn.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_left_in));
            } else {
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_right_out);
                animation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mCancelBtn.setVisibility(View.GONE);
                    }
                });
                mCancelBtn.startAnimation(animation);
            }
        }
    }

    /**
     * Used when nothing was found, on Cancel, when a scan cannot start and on a failed connect;
     * each time it ends any running attempt.
     */
    private void updateUI_None() {
        mStatusImg.setImageResource(R.drawable.ic_bluetooth_connected_grey600_36dp);
        mStatusTv.setText(R.string.not_found);
        showStaticLayout(true);
        showCancelLayout(false);
        stopTrying();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registrations from onCreate so neither the receiver nor the device callback
        // outlives the activity.
        unregisterReceiver(mReceiver);
        HtDeviceManager.getInstance().removeOnDeviceCallBack(mOnDeviceCallback);
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void toolbarNavigationOnClick() {
        // Leaving by the toolbar arrow or by back ends any scan or connect first; finish alone
        // closes the screen.
        stopTrying();
        finish();
    }

    @Override
    public void onBackPressed() {
        stopTrying();
        finish();
    }

    /**
     * Backs the list dialog with devices kept unique by address, in the order they were found.
     */
    private class InnerAdapter extends BaseAdapter {
        private List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public BluetoothDevice getItem(int position) {
            return devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A recycled view is reused when one is given; each row shows only the device
                // name.
                convertView = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_1, parent, false);
            }
            TextView text = (TextView) convertView.findViewById(android.R.id.text1);
            BluetoothDevice device = devices.get(position);
            text.setText(device.getName());
            return convertView;
        }

        /**
         * Checks each listed address in turn. A duplicate returns before notifyDataSetChanged, so
         * the dialog is not refreshed.
         */
        public void add(BluetoothDevice device) {
            for (BluetoothDevice d : devices) {
                if (d.getAddress().equals(device.getAddress())) {
                    return;
                }
            }
            devices.add(device);
            notifyDataSetChanged();
        }

        /**
         * Empties the list and closes the dialog if it is showing, which in turn fires the
         * dialog's dismiss listener.
         */
        public void clear() {
            devices.clear();
            notifyDataSetChanged();
            if (mListDialog != null && mListDialog.isShowing()) {
                mListDialog.dismiss();
            }
        }
    }
}
