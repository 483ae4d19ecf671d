package cn.lorrovel.htwatch.notice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.provider.Telephony;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import cn.lorrovel.htwatch.bean.AppNotice;
import cn.lorrovel.htwatch.ble.HtDeviceManager;
import cn.lorrovel.htwatch.db.dao.AppNoticeDao;
import cn.lorrovel.htwatch.utils.ConfigSp;

/**
 * 捕获通知栏消息并转发到手表: messages of the default SMS app while the SMS switch is on, and
 * notifications of every app that has an AppNoticeDao row. Works only after the user granted
 * notification access (isEnabled / openNotificationAccess).
 */
public class CaptureNotificationService extends NotificationListenerService {
    private static final String TAG = "CaptureNotification";

    /**
     * Secure setting that lists the granted listeners as flattened component names, ':' separated.
     */
    private static final String ENABLED_NOTIFICATION_LISTENERS = "enabled_notification_listeners";

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        String packageName = sbn.getPackageName();
        int type = 0;
        if (packageName.equals(getSmsPackage())) {
            // The SMS switch defaults to on, as NoticeConfigActivity shows it.
            if (ConfigSp.getInstance().getValue(ConfigSp.OtherNotice.SMS, true)) {
                type = BleNotice.TYPE_SMS;
            }
        } else if (AppNoticeDao.getInstance().isOpen(packageName)) {
            type = getNoticeType(packageName);
        }
        if (type == 0) {
            return;
        }

        Bundle extras = NotificationCompat.getExtras(sbn.getNotification());
        if (extras == null) {
            return;
        }
        CharSequence title = extras.getCharSequence(NotificationCompat.EXTRA_TITLE);
        CharSequence text = extras.getCharSequence(NotificationCompat.EXTRA_TEXT);
        String body;
        if (TextUtils.isEmpty(title)) {
            body = text == null ? null : text.toString();
        } else if (TextUtils.isEmpty(text)) {
            body = title.toString();
        } else {
            body = title + ":" + text;
        }
        Log.e(TAG, "notice type:" + type + " from:" + packageName);
        // An empty body is dropped by HtDeviceManager.notice.
        HtDeviceManager.getInstance().notice(new BleNotice(type, body));
    }

    /**
     * The user's default SMS app; before KitKat (no default SMS app yet) the stock one.
     */
    private String getSmsPackage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return Telephony.Sms.getDefaultSmsPackage(this);
        }
        return "com.android.mms";
    }

    /**
     * The watch has its own icon for the apps AppNotice names; any other app shows as TYPE_OTHER.
     */
    private static int getNoticeType(String packageName) {
        if (AppNotice.PACKAGE_QQ.equals(packageName)) {
            return BleNotice.TYPE_QQ;
        } else if (AppNotice.PACKAGE_WEIXIN.equals(packageName)) {
            return BleNotice.TYPE_WECHAT;
        } else if (AppNotice.PACKAGE_FACEBOOK.equals(packageName)) {
            return BleNotice.TYPE_FACEBOOK;
        } else if (AppNotice.PACKAGE_TWITTER.equals(packageName)) {
            return BleNotice.TYPE_TWITTER;
        } else if (AppNotice.PACKAGE_INSTAGRAM.equals(packageName)) {
            return BleNotice.TYPE_INSTAGRAM;
        } else if (AppNotice.PACKAGE_LINKEDIN.equals(packageName)) {
            return BleNotice.TYPE_LINKEDIN;
        } else if (AppNotice.PACKAGE_WHATAPP.equals(packageName)) {
            return BleNotice.TYPE_WHATSAPP;
        } else if (AppNotice.PACKAGE_LINE.equals(packageName)) {
            return BleNotice.TYPE_LINE;
        } else if (AppNotice.PACKAGE_PINTEREST.equals(packageName)) {
            return BleNotice.TYPE_PINTEREST;
        }
        return BleNotice.TYPE_OTHER;
    }

    /**
     * 是否已获得通知使用权: this listener is among the enabled notification listeners.
     */
    public static boolean isEnabled(Context context) {
        String flat = Settings.Secure.getString(context.getContentResolver(), ENABLED_NOTIFICATION_LISTENERS);
        if (!TextUtils.isEmpty(flat)) {
            ComponentName self = new ComponentName(context, CaptureNotificationService.class);
            for (String name : flat.split(":")) {
                if (self.equals(ComponentName.unflattenFromString(name))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 打开系统的通知使用权设置界面
     */
    public static void openNotificationAccess(Context context) {
        context.startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
    }
}
