// Stand-in for coolerfall's Android-AppDaemon Daemon (not served by any registry; see the class comment).
package com.coolerfall.daemon;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Stand-in for coolerfall's Android-AppDaemon Daemon (not served by any registry): keeps a service
 * running by starting it now and again every few seconds with AlarmManager. Starting a running
 * service only delivers it another onStartCommand.
 */
public class Daemon {

    /**
     * @param context  any context
     * @param service  the service to keep running
     * @param interval seconds between two starts
     */
    public static void run(Context context, Class<? extends Service> service, int interval) {
        Intent intent = new Intent(context, service);
        context.startService(intent);

        long intervalMillis = interval * 1000L;
        PendingIntent operation = PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + intervalMillis, intervalMillis, operation);
    }
}
