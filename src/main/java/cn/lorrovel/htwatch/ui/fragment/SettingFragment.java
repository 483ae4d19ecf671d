/*
 * Settings screen that shows the logged-in user's avatar, nickname and bound device, and routes
 * each row tap through one onClick switch. The bind row either opens scanning or, after
 * confirmation, closes the device connection and clears the device from the stored user. The exit
 * row logs out, stops the BLE service and restarts at the login screen in a fresh task. Rapid taps
 * on the avatar flip a debug flag kept in DebugSp, which shows or hides the debug row. Nickname
 * and avatar reload after the edit screen returns OK, and the bind label refreshes on every
 * resume.
 */
package cn.lorrovel.htwatch.ui.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import cn.lorrovel.basic.fragment.EasyFragment;
import cn.lorrovel.htwatch.MyApplication;
import cn.lorrovel.htwatch.R;
import cn.lorrovel.htwatch.bean.User;
import cn.lorrovel.htwatch.ble.BleService;
import cn.lorrovel.htwatch.ble.HtDeviceManager;
import cn.lorrovel.htwatch.db.dao.UserDao;
import cn.lorrovel.htwatch.ui.activity.AboutActivity;
import cn.lorrovel.htwatch.ui.activity.BaseActivity;
import cn.lorrovel.htwatch.ui.activity.DebugActivity;
import cn.lorrovel.htwatch.ui.activity.EditInfoActivity;
import cn.lorrovel.htwatch.ui.activity.LoginActivity;
import cn.lorrovel.htwatch.ui.activity.NoticeConfigActivity;
import cn.lorrovel.htwatch.ui.activity.ScanActivity;
import cn.lorrovel.htwatch.ui.activity.SeekHelpActivity;
import cn.lorrovel.htwatch.ui.activity.TargetActivity;
import cn.lorrovel.htwatch.ui.activity.UseTutorialActivity;
import cn.lorrovel.htwatch.ui.activity.VersionActivity;
import cn.lorrovel.htwatch.ui.activity.alarm.AlarmActivity;
import cn.lorrovel.htwatch.utils.DebugSp;
import cn.lorrovel.htwatch.utils.Utils;

import com.facebook.drawee.view.SimpleDraweeView;

/**
 * 设置Fragment.
 */
public class SettingFragment extends EasyFragment implements View.OnClickListener {

    /**
     * Lets onActivityResult recognise the return from the edit-info screen.
     */
    private static final int REQUEST_CODE_EDIT = 1;

    private SimpleDraweeView mAvatarDraweeView;
    private TextView mNickNameTv;
    private TextView mBindTv;

    /**
     * Time of the previous avatar tap, used with mDebugStep to count a quick run of taps for the
     * debug toggle.
     */
    private long mDebugStepTime = 0;
    /**
     * Number of taps in the current run, where each tap came no more than 300 ms after the one
     * before.
     */
    private int mDebugStep = 0;

    @Override
    protected int inflateLayoutId() {
        return R.layout.fragment_setting;
    }

    @Override
    protected void onCreateView(Bundle savedInstanceState, boolean create) {
        ((BaseActivity) getActivity()).setStatusBarColor(R.color.tab_color_four);
        if (create) {
            initView();
        }
    }

    private void initView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setNavigationIcon(null);
        ((TextView) findViewById(R.id.tool_bar_title_tv)).setText(R.string.tab_setting);

        mAvatarDraweeView = (SimpleDraweeView) findViewById(R.id.avatar_drawee_view);
        mNickNameTv = (TextView) findViewById(R.id.nick_name_tv);
        mBindTv = (TextView) findViewById(R.id.bind_tv);

        // Every row shares this fragment's onClick, which tells rows apart by view id.
        findViewById(R.id.avatar_layout).setOnClickListener(this);
        findViewById(R.id.bind_layout).setOnClickListener(this);
        findViewById(R.id.goal_layout).setOnClickListener(this);
        findViewById(R.id.notice_layout).setOnClickListener(this);
        findViewById(R.id.clock_layout).setOnClickListener(this);
        findViewById(R.id.help_layout).setOnClickListener(this);
        findViewById(R.id.update_layout).setOnClickListener(this);
        findViewById(R.id.guide_layout).setOnClickListener(this);
        findViewById(R.id.about_layout).setOnClickListener(this);
        findViewById(R.id.exit_layout).setOnClickListener(this);
        findViewById(R.id.debug_layout).setOnClickListener(this);

        // tapping the avatar rapidly more than five times toggles debug mode
        mAvatarDraweeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long curTime = System.currentTimeMillis();
                long interval = curTime - mDebugStepTime;
                // A gap over 300 ms restarts the count at this tap. The sixth tap of a quick run
                // pushes the count past 5, resets it and flips the flag, so taps 100 ms apart flip
                // it on the sixth.
                if (interval > 300) {
                    mDebugStep = 0;
                }
                mDebugStepTime = curTime;
                mDebugStep++;
                if (mDebugStep > 5) {
                    mDebugStep = 0;
                    DebugSp.getInstance().setDebug(!DebugSp.getInstance().getDebug());
                    updateDebugLayout();
                }
            }
        });

        // Applies the saved debug flag when the view is first built.
        updateDebugLayout();

        updateUserInfo();
    }

    private void updateDebugLayout() {
        boolean isDebug = DebugSp.getInstance().getDebug();
        if (isDebug) {
            findViewById(R.id.debug_layout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.debug_layout).setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.debug_layout:
                startActivity(new Intent(getActivity(), DebugActivity.class));
                break;
            case R.id.avatar_layout:
                startActivityForResult(new Intent(getActivity(), EditInfoActivity.class), REQUEST_CODE_EDIT);
                break;
            case R.id.bind_layout: {
                final User user = MyApplication.getInstance().getLoginUser();
                // Nothing happens without a valid logged-in user; with a device bound, the user is
                // asked to confirm unbinding, and otherwise scanning starts.
                if (null != user && user.isValid()) {
                    if (user.hasDevice()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.prompt);
                        builder.setMessage(R.string.unbind_prompt);
                        builder.setNegativeButton(R.string.cancel, null);
                        builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closes the device connection before clearing the name and
                                // address and saving the user, then updates the label at once
                                // rather than waiting for onResume.
                                HtDeviceManager.getInstance().close();
                                user.setDeviceName(null);
                                user.setDeviceAddress(null);
                                UserDao.getInstance().createOrUpdateUser(user);
                                mBindTv.setText(R.string.no_bind);
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    } else {
                        startActivity(new Intent(getActivity(), ScanActivity.class));
                    }
                }
                break;
            }
            case R.id.goal_layout:
                startActivity(new Intent(getActivity(), TargetActivity.class));
                break;
            case R.id.notice_layout:
                startActivity(new Intent(getActivity(), NoticeConfigActivity.class));
                break;
            case R.id.clock_layout:
                startActivity(new Intent(getActivity(), AlarmActivity.class));
                break;
            case R.id.help_layout:
                startActivity(new Intent(getActivity(), SeekHelpActivity.class));
                break;
            case R.id.update_layout:
                startActivity(new Intent(getActivity(), VersionActivity.class));
                break;
            case R.id.guide_layout:
                startActivity(new Intent(getActivity(), UseTutorialActivity.class));
                break;
            case R.id.about_layout:
                startActivity(new Intent(getActivity(), AboutActivity.class));
                break;
            case R.id.exit_layout: {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.prompt);
                builder.setMessage(R.string.exit_prompt);
                builder.setNegativeButton(R.string.cancel, null);
                builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Logout order is: close the device connection, drop the user, stop the
                        // BLE service, then start login with NEW_TASK and CLEAR_TASK so the back
                        // stack is emptied.
                        HtDeviceManager.getInstance().close();
                        MyApplication.getInstance().exitUser();
                        //未登录不启动蓝牙服务.
                        BleService.toggle(getActivity(), false);
                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                // AlertDialog creates its buttons only once shown, so the red colour is set after
                // show().
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.red_text_color));
                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        User user = MyApplication.getInstance().getLoginUser();
        // Rechecked on every resume, so a device bound or unbound on another screen appears when
        // the user comes back.
        if (user != null && user.isValid() && user.hasDevice()) {
            mBindTv.setText(user.getDeviceName());
        } else {
            mBindTv.setText(R.string.no_bind);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_EDIT) {
            // Only an OK result from the edit screen reloads nickname and avatar; a cancelled edit
            // leaves them as they were.
            if (resultCode == Activity.RESULT_OK) {
                updateUserInfo();
            }
        }
    }

    private void updateUserInfo() {
        // Reads the current login user and passes its stored avatar path to Utils.showAvatar for
        // loading.
        User user = MyApplication.getInstance().getLoginUser();
        mNickNameTv.setText(user.getNickName());
        Utils.showAvatar(mAvatarDraweeView, user.getHeadImgPath());
    }
}
