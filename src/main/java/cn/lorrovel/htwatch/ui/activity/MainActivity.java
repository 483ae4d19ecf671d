/*
 * Hosts the app's four main tabs and runs the start-up checks. When the activity is recreated,
 * onCreate first points its fields back at the fragments the fragment manager restored; initView
 * then checks a tab, and the tab listener creates that tab's fragment on first use and swaps it in
 * through changeFragment. Start-up also checks Bluetooth support and state, may schedule the
 * notification-access prompt, starts BleService, registers for day-total changes and asks the
 * server whether a newer app or hardware version exists. onDestroy cancels the version request,
 * drops pending handler tasks and unregisters the data listener.
 */
package cn.lorrovel.htwatch.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.RadioGroup;

import cn.lorrovel.bluetoothle.BluetoothLeApp;
import cn.lorrovel.fastvolley.FastVolley;
import cn.lorrovel.fastvolley.FvErrorListener;
import cn.lorrovel.fastvolley.FvObjectRequest;
import cn.lorrovel.htwatch.MyApplication;
import cn.lorrovel.htwatch.R;
import cn.lorrovel.htwatch.bean.User;
import cn.lorrovel.htwatch.bean.VersionInfo;
import cn.lorrovel.htwatch.bean.VersionInfoResult;
import cn.lorrovel.htwatch.ble.BleService;
import cn.lorrovel.htwatch.ble.DataManager;
import cn.lorrovel.htwatch.notice.CaptureNotificationService;
import cn.lorrovel.htwatch.ui.fragment.ExerciseFragment;
import cn.lorrovel.htwatch.ui.fragment.SettingFragment;
import cn.lorrovel.htwatch.ui.fragment.SleepFragment;
import cn.lorrovel.htwatch.ui.fragment.UltravioletFragment;
import cn.lorrovel.htwatch.utils.ConfigSp;
import cn.lorrovel.htwatch.utils.Utils;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends BaseActivity {
    /**
     * Tags under which each tab's fragment is added. restoreState finds the fragments again by
     * these tags after recreation, so the four must stay distinct and unchanged.
     */
    private static final String TAG_EXERCISE = "Exercise";
    private static final String TAG_SLEEP = "Sleep";
    private static final String TAG_ULTRAVIOLET = "Ultraviolet";
    private static final String TAG_SETTING = "Setting";

    /**
     * Each tab fragment is created on its first selection and kept for the activity's life, so
     * switching tabs reuses the same instance.
     */
    private ExerciseFragment mExerciseFragment;
    private UltravioletFragment mUltravioletFragment;
    private SleepFragment mSleepFragment;
    private SettingFragment mSettingFragment;

    /**
     * The fragment now attached in main_content, null until the first tab is shown. changeFragment
     * compares against it, so reselecting the shown tab does nothing.
     */
    private Fragment mLastFragment;

    /** Runs the first-use prompt; what is still waiting in it is dropped in onDestroy. */
    private Handler mHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // restoreState must run before initView, because initView picks the tab to check from
        // mLastFragment. Without it, the tab listener would create new fragments beside the
        // restored ones.
        if (savedInstanceState != null) {
            restoreState();
        }
        initView(savedInstanceState);

        // checkBle returns false only when BLE is supported and already on, and then the prompt
        // check runs now. When Bluetooth is off, the check runs later from onActivityResult. When
        // BLE is unsupported, it never runs.
        if (!checkBle()) {
            checkCaptureNotificationEnable();
        }
        BleService.toggle(this, true);

        // The listener is registered before transformData is called, so a change reported by that
        // call is not missed.
        DataManager.getInstance().addOnDataChangedListener(mOnDataChangedListener);
        DataManager.getInstance().transformData(false,true);

        checkUpdate();
    }

    /**
     * Tags for the network requests started here, so they can be cancelled as a group.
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

    /**
     * Sends the logged-in device's hardware version, or an empty string when there is no user or
     * no version, with app kind 1. A reply is acted on only when it is non-null, has status 1 and
     * carries version info. The request is tagged so that onDestroy can cancel it.
     */
    private void checkUpdate(){
        String version = null;
        User user = MyApplication.getInstance().getLoginUser();
        if(user!=null){
            version = user.getDeviceVersion();
        }

        Map<String,String> params = new HashMap<>();
        params.put("hardwareNum",version==null?"":version);
        params.put("appKindNum","1");

        FvObjectRequest<VersionInfoResult> request = new FvObjectRequest<VersionInfoResult>(Request.Method.GET,"http://dl.watchmaker.example/open/updateVersion.action",
                new FvErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {

                    }
                }, new FvObjectRequest.FvListener<VersionInfoResult>() {
            @Override
            public void onResponse(VersionInfoResult result) {
                if(result != null && result.getStatus()==1 && result.getVersion()!=null){
                    showUpdateDialog(result.getVersion());
                }
            }
        },VersionInfoResult.class,params);
        request.setTag(RequestTag.Version);
        FastVolley.getInstance().oneShotRequest(request);
    }

    /**
     * Builds one message from up to two notices and shows the dialog only if at least one applies.
     * The app notice is added when Utils.compareVersion ranks the installed version name below the
     * server's app number. It ends with a blank line, so a following hardware notice starts its
     * own paragraph.
     */
    private void showUpdateDialog(VersionInfo versionInfo){
        String message = "";
        if(!TextUtils.isEmpty(versionInfo.getAppNum())){
            String currentAppVersion = Utils.getVersionName(this);
            if(Utils.compareVersion(currentAppVersion, versionInfo.getAppNum())<0){
                message+=getString(R.string.sw_last_version,versionInfo.getAppNum());
                message+="\n\n";
            }
        }

        // Read again from the login user rather than passed from checkUpdate. A null user or an
        // empty version skips the hardware notice.
        String hardwareVersion = null;
        User user = MyApplication.getInstance().getLoginUser();
        if(user!=null){
            hardwareVersion = user.getDeviceVersion();
        }

        if(!TextUtils.isEmpty(versionInfo.getHardwareNum()) && !TextUtils.isEmpty(hardwareVersion)){
            // The hardware notice needs the same first character, taken as the same hardware line,
            // and an older device version. Either version being empty skips it.
            if(versionInfo.getHardwareNum().charAt(0) == hardwareVersion.charAt(0) &&
                    Utils.compareVersion(hardwareVersion, versionInfo.getHardwareNum())<0){
                message+=getString(R.string.hd_last_version,versionInfo.getHardwareNum());
            }
        }

        if(!TextUtils.isEmpty(message)){
            // The positive button opens VersionActivity; the negative button only closes the
            // dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(mContext.getString(R.string.update_prompt));
            builder.setMessage(message);
            builder.setPositiveButton(mContext.getString(R.string.lookat_detail), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(new Intent(mContext,VersionActivity.class));
                }
            });
            builder.setNegativeButton(mContext.getString(R.string.download_cancel), null);
            builder.create().show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Volley does not deliver a cancelled request's response, so no update dialog is built for
        // a destroyed activity.
        RequestTag.cancelAll();
        mHandler.removeCallbacksAndMessages(null);
        // Unregistering stops DataManager from keeping this destroyed activity reachable through
        // the listener.
        DataManager.getInstance().removeOnDataChangedListener(mOnDataChangedListener);
    }

    /**
     * Told on DataManager's worker thread when the day totals change (the download at start). The
     * tabs reload on the main thread: the one shown now, the others when they are shown again.
     */
    private DataManager.OnDataChangedListener mOnDataChangedListener = new DataManager.OnDataChangedListener() {
        @Override
        public void onDataChanged() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mExerciseFragment != null) {
                        mExerciseFragment.onDataChanged();
                    }
                    if (mUltravioletFragment != null) {
                        mUltravioletFragment.onDataChanged();
                    }
                    if (mSleepFragment != null) {
                        mSleepFragment.onDataChanged();
                    }
                }
            });
        }
    };

    /**
     * Returns true while something is still waiting on the user. Either BLE is unsupported, and
     * the dialog's OK button finishes the activity, or Bluetooth is off, and an enable request
     * goes out with request code 1000. Returns false only when BLE is supported and switched on.
     */
    private boolean checkBle() {
        boolean set_ble = true;
        if (!BluetoothLeApp.isBluetoothLeSupported()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.prompt);
            builder.setMessage(R.string.ble_not_support);
            builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });

            builder.create().show();
        } else if (!BluetoothLeApp.isBluetoothOn()) {
            BluetoothLeApp.askUserToEnableBluetoothIfNeeded(this, 1000);
        } else {
            set_ble = false;
        }

        return set_ble;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1000 matches the request code passed in checkBle. The prompt check runs whatever the
        // user answered, because resultCode is not looked at.
        if(requestCode==1000){
            checkCaptureNotificationEnable();
        }
    }

    private void checkCaptureNotificationEnable() {
        // Prompts only on first use. The flag is cleared inside the delayed task, so if the task
        // never runs (the screen is gone before), the prompt is offered again next launch.
        if (ConfigSp.getInstance().getFirstUse()
                && !CaptureNotificationService.isEnabled(mContext)) {
            // Posted through mHandler, so the dialog appears on the main thread 3000 ms after this
            // check.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ConfigSp.getInstance().setFirstUse(false);
                    showCaptureNotificationDialog(mContext);
                }
            },3000);
        }
    }

    /**
     * Static so that other screens can show it with their own context. It is not cancelable, so
     * the user must pick a button. Cancel only closes it; OK passes the context to
     * CaptureNotificationService.openNotificationAccess.
     */
    public static void showCaptureNotificationDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.prompt);
        builder.setMessage(R.string.capture_notice_prompt);
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CaptureNotificationService.openNotificationAccess(context);
            }
        });
        builder.create().show();
    }

    /**
     * After recreation the fragment manager has already restored the fragments. The attached one
     * is found by container id and the others by tag; a tab never opened before stays null.
     */
    private void restoreState() {
        mLastFragment = getSupportFragmentManager().findFragmentById(R.id.main_content);
        mExerciseFragment = (ExerciseFragment) getSupportFragmentManager().findFragmentByTag(TAG_EXERCISE);
        mUltravioletFragment = (UltravioletFragment) getSupportFragmentManager().findFragmentByTag(TAG_ULTRAVIOLET);
        mSleepFragment = (SleepFragment) getSupportFragmentManager().findFragmentByTag(TAG_SLEEP);
        mSettingFragment = (SettingFragment) getSupportFragmentManager().findFragmentByTag(TAG_SETTING);
    }

    private void initView(Bundle savedInstanceState) {
        RadioGroup tabRadioGroup = (RadioGroup) findViewById(R.id.main_tab_radio_group);
        tabRadioGroup.setOnCheckedChangeListener(mTabRadioGroupChangeListener);
        // With no saved state, or no attached fragment, the first tab is checked. Otherwise the
        // tab matching the restored fragment's type is checked, and any other type falls to the
        // fourth tab. Checking fires the listener set just above, which attaches the fragment.
        if (savedInstanceState == null || mLastFragment == null) {
            tabRadioGroup.check(R.id.main_tab_one);
        } else {
            if (mLastFragment instanceof ExerciseFragment) {
                tabRadioGroup.check(R.id.main_tab_one);
            } else if (mLastFragment instanceof UltravioletFragment) {
                tabRadioGroup.check(R.id.main_tab_two);
            } else if (mLastFragment instanceof SleepFragment) {
                tabRadioGroup.check(R.id.main_tab_three);
            } else {
                tabRadioGroup.check(R.id.main_tab_four);
            }
        }
    }

    /**
     * Detaches the previous fragment instead of removing it, so its instance stays in the manager
     * and can be reattached later. A fragment is added with its tag the first time it is shown,
     * and attached again if it was detached. commitAllowingStateLoss lets a switch go through even
     * after state is saved, at the risk that it is lost on restore.
     */
    private void changeFragment(Fragment addFragment, String tag) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        if (mLastFragment == addFragment) {
            return;
        } else {
            if (mLastFragment != null) {
                fragmentTransaction.detach(mLastFragment);
            }

            if (addFragment != null) {
                if (!addFragment.isAdded()) {
                    fragmentTransaction.add(R.id.main_content, addFragment, tag);
                }

                if (addFragment.isDetached()) {
                    fragmentTransaction.attach(addFragment);
                }
                mLastFragment = addFragment;
                fragmentTransaction.commitAllowingStateLoss();
            }
        }
    }

    /**
     * Maps each of the four tab ids to its fragment, creating the fragment only on first use. Any
     * other id is ignored.
     */
    private RadioGroup.OnCheckedChangeListener mTabRadioGroupChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (checkedId == R.id.main_tab_one) {
                if (mExerciseFragment == null) {
                    mExerciseFragment = new ExerciseFragment();
                }
                changeFragment(mExerciseFragment, TAG_EXERCISE);
            } else if (checkedId == R.id.main_tab_two) {
                if (mUltravioletFragment == null) {
                    mUltravioletFragment = new UltravioletFragment();
                }
                changeFragment(mUltravioletFragment, TAG_ULTRAVIOLET);
            } else if (checkedId == R.id.main_tab_three) {
                if (mSleepFragment == null) {
                    mSleepFragment = new SleepFragment();
                }
                changeFragment(mSleepFragment, TAG_SLEEP);
            } else if (checkedId == R.id.main_tab_four) {
                if (mSettingFragment == null) {
                    mSettingFragment = new SettingFragment();
                }
                changeFragment(mSettingFragment, TAG_SETTING);
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true stops the default back handling, which would finish the activity.
        // Starting the home screen instead only moves this task to the background.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //back_to_desk
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            home.addCategory(Intent.CATEGORY_HOME);
            startActivity(home);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
