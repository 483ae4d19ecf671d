/*
 * Runs as a started service that binding cannot reach, kept in the foreground by an ongoing
 * notification that opens LaunchActivity. toggle is the entry point. A start delivers
 * onStartCommand, which posts the notification and asks to be restarted if killed. A stop runs
 * onDestroy, which drops the foreground state.
 */
package cn.lorrovel.htwatch.ble;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import cn.lorrovel.htwatch.R;
import cn.lorrovel.htwatch.ui.activity.LaunchActivity;

public class BleService extends Service {

    private static final String TAG = "roamer";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    private void showNotification() {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText(getString(R.string.ht_des));
        builder.setSmallIcon(R.mipmap.ic_launcher);
        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        builder.setLargeIcon(largeIcon);

        Intent intent = new Intent(this, LaunchActivity.class);
        // Request code 0 with no flags, so repeated calls hand back the same PendingIntent for
        // this intent.
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent, 0);

        builder.setContentIntent(pi);
        builder.setAutoCancel(false);
        builder.setWhen(System.currentTimeMillis());
        builder.setOngoing(true);
        builder.setPriority(Notification.PRIORITY_HIGH);
        builder.setOnlyAlertOnce(false);

        Notification notification = builder.build();
        // FLAG_NO_CLEAR together with setOngoing(true) keeps the user from clearing the
        // notification while the service runs.
        notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
        notification.flags |= Notification.FLAG_NO_CLEAR;

        // The app_name resource id doubles as the notification id, so each later onStartCommand
        // replaces this notification instead of adding another.
        startForeground(R.string.app_name, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        showNotification();

        // START_STICKY lets the system recreate the service after killing it, and the resulting
        // onStartCommand posts the notification again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "BleService onDestroy");
        // Passing true also removes the notification posted by showNotification.
        stopForeground(true);
    }

    /**
     * Adds a 1x1 red view at the top-left corner as a non-focusable system alert window, so key
     * input keeps going to other windows.
     */
    private void createFloatView() {

        WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
        WindowManager mWindowManager = (WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE);

        wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        wmParams.format = PixelFormat.RGBA_8888;   //设置图片格式
        //设置Window flag
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        wmParams.gravity = Gravity.LEFT | Gravity.TOP;
        wmParams.x = 0;
        wmParams.y = 0;
        //设置悬浮窗口长宽数据
        wmParams.width = 1;
        wmParams.height = 1;
        View view = new View(getApplication());
        view.setBackgroundColor(Color.RED);

        mWindowManager.addView(view, wmParams);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Builds an explicit intent for this service; a start while it is already running only
     * delivers another onStartCommand.
     */
    public static void toggle(Context act, boolean isStartService) {
        Intent service = new Intent(act, BleService.class);
        if (isStartService) {
            act.startService(service);
        } else {
            act.stopService(service);
        }
    }
}
