/*
 * Lets the user switch watch notifications on and off. Three setting switches are saved in
 * ConfigSp, and the two alert ones also call HtDeviceManager.updateNoticeConfig. Three app
 * switches add or delete an AppNotice by package name through AppNoticeDao. onResume reloads every
 * switch from storage, with inResume set so that the shared listener ignores those changes. The
 * other-apps row opens the app list, or shows the access prompt when notification access is off.
 */
package cn.lorrovel.htwatch.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;

import cn.lorrovel.htwatch.R;
import cn.lorrovel.htwatch.bean.AppNotice;
import cn.lorrovel.htwatch.ble.HtDeviceManager;
import cn.lorrovel.htwatch.db.dao.AppNoticeDao;
import cn.lorrovel.htwatch.notice.CaptureNotificationService;
import cn.lorrovel.htwatch.utils.ConfigSp;

public class NoticeConfigActivity extends ToolbarActivity implements CompoundButton.OnCheckedChangeListener {

    private SwitchCompat mMessageSwitch;
    private SwitchCompat mPhoneWarmSwitch;
    private SwitchCompat mDeviceWarmSwitch;
    private SwitchCompat mQQSwitch;
    private SwitchCompat mWeixinSwitch;
    private SwitchCompat mFacebookSwitch;

    private boolean isZh = false;

    /**
     * True only while updateState runs from onResume. onCheckedChanged returns at once during that
     * time, so loaded values are not saved again or sent to the device.
     */
    private boolean inResume = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice_config);
        initView();
    }

    @Override
    public int toolbarTitle() {
        return R.string.notice_config;
    }

    private void initView() {

        mMessageSwitch = (SwitchCompat) findViewById(R.id.message_switch);
        mPhoneWarmSwitch = (SwitchCompat) findViewById(R.id.phone_warm_switch);
        mDeviceWarmSwitch = (SwitchCompat) findViewById(R.id.device_warm_switch);

        mQQSwitch = (SwitchCompat) findViewById(R.id.qq_switch);
        mWeixinSwitch = (SwitchCompat) findViewById(R.id.weixin_switch);
        mFacebookSwitch = (SwitchCompat) findViewById(R.id.facebook_switch);

        mMessageSwitch.setOnCheckedChangeListener(this);
        mPhoneWarmSwitch.setOnCheckedChangeListener(this);
        mDeviceWarmSwitch.setOnCheckedChangeListener(this);
        mQQSwitch.setOnCheckedChangeListener(this);
        mWeixinSwitch.setOnCheckedChangeListener(this);
        mFacebookSwitch.setOnCheckedChangeListener(this);

        // Without notification access the list is not opened, and the shared prompt from
        // MainActivity is shown instead.
        findViewById(R.id.other_app_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!CaptureNotificationService.isEnabled(mContext)){
                    MainActivity.showCaptureNotificationDialog(mContext);
                }else {
                    startActivity(new Intent(mContext, OtherAppListActivity.class));
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        inResume = true;
        updateState();
        inResume = false;
    }

    /**
     * The three setting switches default to on when nothing is stored. App switches show the
     * stored choice only while notification access is granted. Without access they all show off,
     * but their AppNotice rows are not changed.
     */
    private void updateState(){
        mMessageSwitch.setChecked(ConfigSp.getInstance().getValue("notice_sms",true));
        mPhoneWarmSwitch.setChecked(ConfigSp.getInstance().getValue("phone_warm",true));
        mDeviceWarmSwitch.setChecked(ConfigSp.getInstance().getValue("device_warm",true));

        if(CaptureNotificationService.isEnabled(this)) {
            mQQSwitch.setChecked(AppNoticeDao.getInstance().isOpen("com.tencent.mobileqq"));
            mWeixinSwitch.setChecked(AppNoticeDao.getInstance().isOpen("com.tencent.mm"));
            mFacebookSwitch.setChecked(AppNoticeDao.getInstance().isOpen("com.facebook.katana"));
        }else {
            mQQSwitch.setChecked(false);
            mWeixinSwitch.setChecked(false);
            mFacebookSwitch.setChecked(false);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(inResume) return;

        switch (buttonView.getId()){
            // The SMS switch is only saved; the two alert switches below also push the new setting
            // to the device.
            case R.id.message_switch:
                ConfigSp.getInstance().setValue("notice_sms", isChecked);
                break;
            case R.id.phone_warm_switch:
                ConfigSp.getInstance().setValue("phone_warm", isChecked);
                HtDeviceManager.getInstance().updateNoticeConfig();
                break;
            case R.id.device_warm_switch:
                ConfigSp.getInstance().setValue("device_warm", isChecked);
                HtDeviceManager.getInstance().updateNoticeConfig();
                break;
            default:
                // An app switch cannot turn on without notification access. The prompt is shown
                // and the switch goes back to off (which comes here again, without a prompt).
                if(isChecked && !CaptureNotificationService.isEnabled(this)){
                    MainActivity.showCaptureNotificationDialog(this);
                    buttonView.setChecked(false);
                }else {
                    // The AppNotice carries only a package name, which identifies the app to both
                    // createOrUpdate and delete.
                    AppNotice notice = new AppNotice();
                    switch (buttonView.getId()) {
                        case R.id.qq_switch:
                            notice.setPackageName("com.tencent.mobileqq");
                            break;
                        case R.id.weixin_switch:
                            notice.setPackageName("com.tencent.mm");
                            break;
                        case R.id.facebook_switch:
                            notice.setPackageName("com.facebook.katana");
                            break;
                    }
                    if (isChecked) {
                        AppNoticeDao.getInstance().createOrUpdate(notice);
                    } else {
                        AppNoticeDao.getInstance().delete(notice);
                    }
                }
                break;
        }
    }
}
