/*
 * Shows the installed app version and the device firmware version next to the latest versions from
 * a server, and enables update buttons when newer ones exist. initView fills placeholders, wires
 * the buttons and sends the version request. A successful response stores mVersionInfo, which
 * updateVersionUI uses to fill the labels. The download path of both buttons does nothing while
 * mVersionInfo is null. App updates download an APK through an UpdateManager and open it with the
 * package installer. Firmware updates either download a file and hand it to DfuManager or, when
 * debug option 2 is set, let the user pick a local file. Lifecycle callbacks forward to
 * DfuManager, and onDestroy cancels the tagged request and releases whichever managers exist.
 */
package cn.lorrovel.htwatch.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorrovel.basic.utils.ToastSingle;
import cn.lorrovel.dialog.iostyle.PromptDialog;
import cn.lorrovel.fastvolley.FastVolley;
import cn.lorrovel.fastvolley.FvErrorListener;
import cn.lorrovel.fastvolley.FvObjectRequest;
import cn.lorrovel.htwatch.MyApplication;
import cn.lorrovel.htwatch.R;
import cn.lorrovel.htwatch.bean.User;
import cn.lorrovel.htwatch.bean.VersionInfo;
import cn.lorrovel.htwatch.bean.VersionInfoResult;
import cn.lorrovel.htwatch.ui.dfu.DfuManager;
import cn.lorrovel.htwatch.utils.DebugSp;
import cn.lorrovel.htwatch.utils.UpdateManager;
import cn.lorrovel.htwatch.utils.Utils;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class VersionActivity extends ToolbarActivity {

    private static final int SELECT_FILE_REQ = 1;

    private PromptDialog mPromptDialog;

    private TextView mSwLastTv, mSwCurrentTv;
    private Button mSwUpdateBtn;
    private TextView mHwLastTv, mHwCurrentTv;
    private Button mHwUpdateBtn;

    private String mCurrentAppVersion;
    private VersionInfo mVersionInfo;

    private UpdateManager mAppUpdateManager;
    private DfuManager mDfuManager;
    private UpdateManager mDfuUpdateManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_version);

        initView();

        // Built after initView; the click handlers only reach it later, and onResume runs after
        // onCreate, so it is set by then.
        mDfuManager = new DfuManager(mContext);
    }

    @Override
    public int toolbarTitle() {
        return R.string.version_update;
    }

    private void initView() {
        mPromptDialog = new PromptDialog(this);
        mSwLastTv = (TextView) findViewById(R.id.sw_last_tv);
        mSwCurrentTv = (TextView) findViewById(R.id.sw_current_tv);
        mSwUpdateBtn = (Button) findViewById(R.id.sw_update_btn);
        mHwLastTv = (TextView) findViewById(R.id.hw_last_tv);
        mHwCurrentTv = (TextView) findViewById(R.id.hw_current_tv);
        mHwUpdateBtn = (Button) findViewById(R.id.hw_update_btn);

        // Kept for the comparison with the server's app version in updateVersionUI.
        mCurrentAppVersion = Utils.getVersionName(this);
        mSwLastTv.setText(getString(R.string.sw_last_version,
                "—— ——"));
        mSwCurrentTv.setText(getString(R.string.sw_current_version, mCurrentAppVersion));
        // Stays disabled unless updateVersionUI finds a newer app version.
        mSwUpdateBtn.setEnabled(false);

        // Stays null when no user is logged in; requestVersionInfo then sends an empty
        // hardwareNum.
        String hdVersion = null;
        User user = MyApplication.getInstance().getLoginUser();
        if (user != null) {
            hdVersion = user.getDeviceVersion();
        }
        mHwLastTv.setText(getString(R.string.hd_last_version, "—— ——"));
        if (TextUtils.isEmpty(hdVersion)) {
            mHwCurrentTv.setText(getString(R.string.hd_current_version, "—— ——"));
        } else {
            mHwCurrentTv.setText(getString(R.string.hd_current_version, hdVersion));
        }

        //If the optional load dfu file is not open, the firmware upgrade button is not open
        if (!DebugSp.getInstance().getOption(2)){
            // When debug option 2 is set the button stays enabled from the start, so a local file
            // can be chosen even without a newer firmware on the server.
            mHwUpdateBtn.setEnabled(false);
        }

        //add listener
        mSwUpdateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mVersionInfo != null) {
                    String savePath = UpdateManager.getSavePath(mContext);
                    if (TextUtils.isEmpty(savePath)) {
                        ToastSingle.show(mContext, R.string.update_failed_check_sd_card);
                    } else {
                        // Created on the first click and reused afterwards, so its URL and message
                        // come from the mVersionInfo seen on that first click.
                        if (mAppUpdateManager == null) {
                            mAppUpdateManager = new UpdateManager(mContext,
                                    mVersionInfo.getAppUrl(),
                                    getString(R.string.update_msg),
                                    savePath);
                            mAppUpdateManager.setOnDownloadCompletedListener(new UpdateManager.OnDownloadCompletedListener() {
                                @Override
                                public void onCompleted(String filePath) {
                                    File apkfile = new File(filePath);
                                    // The installer is launched only if the reported file actually
                                    // exists.
                                    if (apkfile.exists()) {
                                        Intent i = new Intent(Intent.ACTION_VIEW);
                                        i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
                                                "application/vnd.android.package-archive");
                                        startActivity(i);
                                    }
                                }

                                @Override
                                public void onFailed() {
                                    mPromptDialog.showFailed(R.string.download_failed);
                                }
                            });
                        }
                        mAppUpdateManager.showUpdateInfo();
                    }
                }
            }
        });
        mHwUpdateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The option is read at click time, not at setup, so its current value decides
                // between local file and download.
                if (DebugSp.getInstance().getOption(2)) {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("*/*");
                    intent.addCategory(Intent.CATEGORY_OPENABLE);

                    try {
                        // The chosen file comes back through onActivityResult under
                        // SELECT_FILE_REQ.
                        startActivityForResult(
                                Intent.createChooser(intent, "Select a File to Upload"),
                                SELECT_FILE_REQ);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(mContext, "Please install a File Manager.",
                                Toast.LENGTH_SHORT).show();
                    }
                }else {
                    if (mVersionInfo != null) {
                        String savePath = UpdateManager.getSavePath(mContext);
                        if (TextUtils.isEmpty(savePath)) {
                            ToastSingle.show(mContext, R.string.update_failed_check_sd_card);
                        } else {
                            // A new manager is built on every click, using the firmware note as
                            // its message; only the one left in the field is released in
                            // onDestroy.
                            mDfuUpdateManager = new UpdateManager(mContext,
                                    mVersionInfo.getHardwareUrl(),
                                    mVersionInfo.getNote(),
                                    savePath);
                            mDfuUpdateManager.setOnDownloadCompletedListener(new UpdateManager.OnDownloadCompletedListener() {
                                @Override
                                public void onCompleted(String filePath) {
                                    // The downloaded firmware path goes straight to DfuManager.
                                    mDfuManager.dfu(filePath);
                                }

                                @Override
                                public void onFailed() {
                                    mPromptDialog.showFailed(R.string.download_failed);
                                }
                            });
                            mDfuUpdateManager.showUpdateInfo();
                        }
                    }
                }
            }
        });

        // Sent last, once the labels and listeners are in place, using the same hdVersion read
        // above.
        requestVersionInfo(hdVersion);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed picker results are ignored.
        if (resultCode == RESULT_OK) {

            switch (requestCode) {
                case SELECT_FILE_REQ: {
                    // Get Uri from Storage Chooser activity
                    Uri uri = data.getData();
                    // The returned content Uri is turned into a file path; an empty path starts
                    // nothing.
                    String path = Utils.getPath(this, uri);
                    if (!TextUtils.isEmpty(path)) {
                        mDfuManager.dfu(path);
                    }
                    break;
                }
            }
        }
    }

    private void requestVersionInfo(String hdVersion) {
        // The progress dialog stays up until one of the callbacks below replaces it with an error
        // or dismisses it.
        mPromptDialog.showProgress(R.string.please_wait, false);
        Map<String, String> params = new HashMap<>();
        // A null device version becomes an empty string so the parameter is always sent.
        params.put("hardwareNum", (hdVersion == null) ? "" : hdVersion);
        params.put("appKindNum", "1");
        FvObjectRequest<VersionInfoResult> request = new FvObjectRequest<>(Request.Method.GET,
                "http://dl.vendor-download.example/open/updateVersion.action", new FvErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                mPromptDialog.showFailed(R.string.err_network);
            }
        }, new FvObjectRequest.FvListener<VersionInfoResult>() {
            @Override
            public void onResponse(VersionInfoResult result) {
                // Outcomes: null result or status 1 without a version gives the generic data
                // error; another status shows the server message, or the generic error if it is
                // empty; status 1 with a version dismisses the dialog and refreshes the labels.
                if (result != null) {
                    if (result.getStatus() == 1) {
                        if (result.getVersion() == null) {
                            mPromptDialog.showFailed(R.string.err_data);
                        } else {
                            mPromptDialog.dismiss();
                            mVersionInfo = result.getVersion();
                            updateVersionUI();
                        }
                    } else {
                        if (TextUtils.isEmpty(result.getMsg())) {
                            mPromptDialog.showFailed(R.string.err_data);
                        } else {
                            mPromptDialog.showFailed(result.getMsg());
                        }
                    }
                } else {
                    mPromptDialog.showFailed(R.string.err_data);
                }
            }
        }, VersionInfoResult.class, params);
        // The tag lets onDestroy cancel the request if it is still pending.
        request.setTag(RequestTag.Version);
        FastVolley.getInstance().oneShotRequest(request);
    }

    private void updateVersionUI() {
        if (mVersionInfo != null) {
            if (!TextUtils.isEmpty(mVersionInfo.getAppNum())) {
                mSwLastTv.setText(getString(R.string.sw_last_version,
                        mVersionInfo.getAppNum()));
                // The button is enabled only when compareVersion returns a negative value for
                // (installed, latest); otherwise it stays disabled from initView.
                if (Utils.compareVersion(mCurrentAppVersion, mVersionInfo.getAppNum()) < 0) {
                    //软件版本有新版本
                    mSwUpdateBtn.setEnabled(true);
                }
            }

            // The logged-in user is read again here rather than reusing the value from initView.
            String hdVersion = null;
            User user = MyApplication.getInstance().getLoginUser();
            if (user != null) {
                hdVersion = user.getDeviceVersion();
            }
            // The server firmware is shown and compared only when its first character matches the
            // device's, e.g. "A1.2" against device "A1.0" qualifies but "B1.2" does not; otherwise
            // the latest label keeps its placeholder.
            if (!TextUtils.isEmpty(mVersionInfo.getHardwareNum()) && !TextUtils.isEmpty(hdVersion)
                    && mVersionInfo.getHardwareNum().charAt(0) == hdVersion.charAt(0)) {
                mHwLastTv.setText(getString(R.string.hd_last_version,
                        mVersionInfo.getHardwareNum()));
                if (Utils.compareVersion(hdVersion, mVersionInfo.getHardwareNum()) < 0) {
                    //硬件版本有新版本
                    mHwUpdateBtn.setEnabled(true);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keeps DfuManager in step with the activity being in the foreground; onPause below is the
        // counterpart.
        mDfuManager.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mDfuManager.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the pending version request keeps its callbacks from touching the dialog
        // after the activity is gone.
        RequestTag.cancelAll();
        Utils.dialogDismiss(mPromptDialog);

        // Each manager exists only if its button path created it, hence the null checks.
        if (mAppUpdateManager != null) {
            mAppUpdateManager.release();
        }
        if (mDfuUpdateManager != null) {
            mDfuUpdateManager.release();
        }
    }

    /**
     * Tags for FastVolley requests from this screen; cancelAll cancels the one tag, Version.
     */
    private enum RequestTag {
        Version;

        public static void cancel(RequestTag tag) {
            FastVolley.getInstance().cancelAll(tag);
        }

        public static void cancelAll() {
            FastVolley.getInstance().cancelAll(Version);
        }
    }
}
