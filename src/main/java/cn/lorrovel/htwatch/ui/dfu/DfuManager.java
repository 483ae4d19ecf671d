/*
 * Runs a firmware update of the watch through the Nordic DFU service. dfu() checks the file name
 * and aborts any update already running. It then shows a progress dialog and, if the watch is
 * connected, sends it the update command and starts scanning 1.5 s later. The scan keeps
 * restarting until a device with one of two DFU names appears; dfuing() then starts DfuService
 * with that device's address, name, file type and file path. Progress and error broadcasts reach a
 * receiver that the host registers in onResume and removes in onPause, and it drives
 * updateProgressBar. The dialog views are shared fields set up by showDialog, which must run
 * before dfuing or updateProgressBar use them.
 */
package cn.lorrovel.htwatch.ui.dfu;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorrovel.basic.utils.ToastSingle;
import cn.lorrovel.bluetoothle.BluetoothLeApp;
import cn.lorrovel.bluetoothle.scanner.DeviceScanner;
import cn.lorrovel.bluetoothle.scanner.ScanDeviceWrapper;
import cn.lorrovel.bluetoothle.scanner.ScannerListener;
import cn.lorrovel.htwatch.MyApplication;
import cn.lorrovel.htwatch.R;
import cn.lorrovel.htwatch.bean.User;
import cn.lorrovel.htwatch.ble.HtDeviceManager;

import java.io.File;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.error.GattError;

/**
 * 固件升级管理
 */
public class DfuManager {

    private ProgressBar mProgressBar;
    private TextView mTextPercentage;
    private TextView mTextUploading;

    private Context mContext;

    private AlertDialog mDfuDialog = null;
    private String mDfuFilePath;

    public DfuManager(Context context) {
        this.mContext = context;
    }

    public void dfu(String dfuFile) {

        // Only non-empty paths ending in .zip or .hex, in any letter case, pass. "fw.ZIP" is
        // accepted; "fw.bin" shows a toast and returns before any state changes.
        if (TextUtils.isEmpty(dfuFile) || !(dfuFile.toLowerCase().endsWith(".zip") || dfuFile.toLowerCase().endsWith(".hex"))) {
            Toast.makeText(mContext, R.string.dfu_file_error, Toast.LENGTH_SHORT).show();
            return;
        }
        //取消正在进行的升级
        if (isDfuServiceRunning(mContext)) {
            cancelDfu();
            try {
                // This blocks the calling thread for 1s so the aborted service can end before a new
                // upload starts.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Stored because dfuing reads the path later, once the scan finds a device.
        this.mDfuFilePath = dfuFile;
        showDialog();

        // With a connection, the device first gets the update command, and the 1.5 s delay gives
        // it time to change mode before the normal link is closed. Without a connection no command
        // can be sent, so the scan starts at once.
        if (HtDeviceManager.getInstance().isReady()) {
            // 让设备进入升级模式后再扫描
            HtDeviceManager.getInstance().dfu();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    scanDfuDevice();
                }
            }, 1500);
        } else {
            scanDfuDevice();
        }
    }

    /**
     * True while searching; cleared on the first match so later scan results and the onStop
     * restart are ignored.
     */
    private boolean mScaningDfu = false;
    private static final String DFU_DEVICE_NAME1 = "D820001";
    private static final String DFU_DEVICE_NAME2 = "DfuTarg";

    private void scanDfuDevice() {
        mScaningDfu = true;
        // The normal connection is closed before scanning so the DFU service can connect to the
        // device itself.
        HtDeviceManager.getInstance().close();
        final DeviceScanner scanner = BluetoothLeApp.getDeviceScanner();
        scanner.start(new ScannerListener() {
            @Override
            public void onScan(ScanDeviceWrapper scanDeviceWrapper) {
                if (mScaningDfu) {
                    BluetoothDevice device = scanDeviceWrapper.getDevice();
                    // Names are compared from the constant side, so a device with no name never
                    // matches.
                    if (DFU_DEVICE_NAME1.equals(device.getName()) || DFU_DEVICE_NAME2.equals(device.getName())) {
                        mScaningDfu = false;
                        scanner.stop();
                        dfuing(device.getAddress(), device.getName());
                    }
                }
            }

            @Override
            public void onStop() {
                if (mScaningDfu) {
                    // A scan that stops while the flag is still set starts again, so the search
                    // goes on until a matching device is seen.
                    scanDfuDevice();
                }
            }
        });
    }

    private void dfuing(String deviceAddress, String deviceName) {
        File dfuFile = new File(mDfuFilePath);
        Log.e("roamer", "file:" + dfuFile.getAbsolutePath());
        // With the file gone, the abort broadcast is sent and the dialog closes; the service is
        // never started.
        if (!dfuFile.exists()) {
            cancelDfu();
            return;
        }

        // Switches the dialog from its searching state to the upload state.
        mProgressBar.setVisibility(View.VISIBLE);
        mTextPercentage.setVisibility(View.VISIBLE);
        mTextPercentage.setText(null);
        mTextUploading.setText(R.string.dfu_status_uploading);
        mTextUploading.setVisibility(View.VISIBLE);

        Intent intent = new Intent(mContext, DfuService.class);
        // The extra keys are the DFU library's names, which DfuBaseService reads to find the
        // target device and the file.
        intent.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS", deviceAddress);
        intent.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_NAME", deviceName);

        // TYPE_AUTO lets the service take a .zip as it is; a .hex must be named as an application.
        final int fileType = mDfuFilePath.toLowerCase().endsWith(".hex") ? DfuBaseService.TYPE_APPLICATION : DfuBaseService.TYPE_AUTO;
        intent.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_TYPE", fileType);
        intent.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH", dfuFile.getAbsolutePath());
        mContext.startService(intent);
    }

    /**
     * The abort request goes out through LocalBroadcastManager, so only receivers in this process
     * get it; it is delivered at once, before the caller goes on.
     */
    private void cancelDfu() {
        LocalBroadcastManager.getInstance(mContext).sendBroadcastSync(new Intent("no.nordicsemi.android.dfu.broadcast.BROADCAST_ACTION").putExtra("no.nordicsemi.android.dfu.extra.EXTRA_ACTION", DfuBaseService.ACTION_ABORT));
        cancelDialog();
    }

    private void cancelDialog() {
        // Guarded so it can be called before the dialog is first built or after it is already
        // closed.
        if (mDfuDialog != null && mDfuDialog.isShowing()) {
            mDfuDialog.dismiss();
        }
    }

    /**
     * The dialog and its views are built once, on the first call. Later calls show the same
     * instance again; each call starts it at the search.
     */
    private void showDialog() {
        if (mDfuDialog == null) {
            View content = LayoutInflater.from(mContext).inflate(R.layout.dialog_dfu, null);

            mProgressBar = (ProgressBar) content.findViewById(R.id.progress);
            mTextPercentage = (TextView) content.findViewById(R.id.percentage_tv);
            mTextUploading = (TextView) content.findViewById(R.id.uploading_tv);

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setView(content);
            mDfuDialog = builder.create();
            // Not cancelable, so only cancelDialog closes it, after completion, abort, error or a
            // missing file.
            mDfuDialog.setCancelable(false);
        }
        // Reset on every call so a second update starts at the search state, not at the last
        // progress.
        mProgressBar.setVisibility(View.GONE);
        mTextPercentage.setVisibility(View.GONE);
        mTextPercentage.setText(null);
        mTextUploading.setText(R.string.searching);
        mTextUploading.setVisibility(View.VISIBLE);
        mDfuDialog.show();
    }

    public void onResume() {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(mContext);
        // Progress broadcasts sent while the host is paused are missed, so the dialog may show
        // stale text until the next one arrives.
        manager.registerReceiver(mDfuUpdateReceiver, makeDfuUpdateIntentFilter());
    }

    public void onPause() {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(mContext);
        manager.unregisterReceiver(mDfuUpdateReceiver);
    }

    private final BroadcastReceiver mDfuUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS".equals(action)) {
                final int progress = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_DATA", 0);
                // The part counts default to 1, which gives the single-part upload label.
                final int currentPart = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_PART_CURRENT", 1);
                final int totalParts = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_PARTS_TOTAL", 1);

                updateProgressBar(progress, currentPart, totalParts, false);
            } else if ("no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR".equals(action)) {
                final int error = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_DATA", 0);

                // The error code travels in the progress argument, and the error flag sends it to
                // the default branch.
                updateProgressBar(error, 0, 0, true);

                // 稍后取消升级通知
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                        // The DFU notification is cancelled 200 ms after the error is handled.
                        manager.cancel(DfuBaseService.NOTIFICATION_ID);
                    }
                }, 200);
            }
        }
    };

    private static IntentFilter makeDfuUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS");
        intentFilter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR");
        // Log broadcasts are registered but no branch handles them, so they are ignored.
        intentFilter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_LOG");

        return intentFilter;
    }

    private void updateProgressBar(final int progress, final int currentPart, final int totalParts, final boolean error) {
        // The named DfuBaseService states set an indeterminate bar and a status text. Any other
        // value is a percentage, or an error code when error is true.
        switch (progress) {
            case DfuBaseService.PROGRESS_CONNECTING: // connecting
                mProgressBar.setIndeterminate(true);
                mTextPercentage.setText(R.string.dfu_status_connecting);
                break;
            case DfuBaseService.PROGRESS_STARTING: // starting
                mProgressBar.setIndeterminate(true);
                mTextPercentage.setText(R.string.dfu_status_starting);
                break;
            case DfuBaseService.PROGRESS_ENABLING_DFU_MODE: // switching to DFU mode
                mProgressBar.setIndeterminate(true);
                mTextPercentage.setText(R.string.dfu_status_switching_to_dfu);
                break;
            case DfuBaseService.PROGRESS_VALIDATING: // validating
                mProgressBar.setIndeterminate(true);
                mTextPercentage.setText(R.string.dfu_status_validating);
                break;
            case DfuBaseService.PROGRESS_DISCONNECTING: // disconnecting
                mProgressBar.setIndeterminate(true);
                mTextPercentage.setText(R.string.dfu_status_disconnecting);
                break;
            case DfuBaseService.PROGRESS_COMPLETED: // completed

                mTextPercentage.setText(R.string.dfu_status_completed);
                // After 500 ms the dialog closes, a toast appears, the logged-in user's bound
                // watch is reconnected if there is one, and the DFU notification is cancelled.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        cancelDialog();
                        ToastSingle.show(mContext, R.string.dfu_success);
                        final User user = MyApplication.getInstance().getLoginUser();
                        if (user != null && user.hasDevice()) {
                            HtDeviceManager.getInstance().connect(user.getDeviceAddress());
                        }
                        final NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                        manager.cancel(DfuBaseService.NOTIFICATION_ID);
                    }
                }, 500);
                break;
            case DfuBaseService.PROGRESS_ABORTED: // aborted

                mTextPercentage.setText(R.string.dfu_status_aborted);
                // Same delayed close as on completion, but with no reconnect.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        cancelDialog();
                        ToastSingle.show(mContext, R.string.dfu_aborted);
                        final NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                        manager.cancel(DfuBaseService.NOTIFICATION_ID);
                    }
                }, 500);
                break;
            default:
                mProgressBar.setIndeterminate(false);
                if (error) {
                    cancelDialog();
                    // The shown code has the 0x3000 bits cleared: 0x3000 + 133 = 12421 is shown as
                    // 133.
                    ToastSingle.show(mContext, "Upload failed: " + GattError.parse(progress) + " (" + (progress & ~0x3000) + ")");
                } else {
                    mProgressBar.setProgress(progress);
                    mTextPercentage.setText(mContext.getString(R.string.percentage, progress));
                    // With 2 parts, part 1 shows the part text with 1 and 2; a single part shows
                    // the plain uploading text.
                    if (totalParts > 1) {
                        mTextUploading.setText(mContext.getString(R.string.dfu_status_uploading_part, currentPart, totalParts));
                    } else {
                        mTextUploading.setText(R.string.dfu_status_uploading);
                    }
                }
                break;
        }

    }

    public static boolean isDfuServiceRunning(Context context) {
        final ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The list is not size-limited, and any running service whose class name equals DfuService
        // counts.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (DfuService.class.getName().equals(service.service.getClassName()))
                return true;
        }
        return false;
    }
}
