package cn.lorrovel.htwatch.ui.dfu;

import android.content.Intent;
import android.os.Bundle;

import cn.lorrovel.htwatch.ui.activity.BaseActivity;
import cn.lorrovel.htwatch.ui.activity.MainActivity;
import cn.lorrovel.htwatch.ui.activity.VersionActivity;

/**
 * Opened by DfuService's notification. A running task is only brought to the front (this
 * activity finishes on top of VersionActivity); otherwise the app is opened again at VersionActivity.
 */
public class NotificationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Being the root means no other activity of the app is alive.
        if (isTaskRoot()) {
            Intent mainIntent = new Intent(this, MainActivity.class);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Intent versionIntent = new Intent(this, VersionActivity.class);
            startActivities(new Intent[]{mainIntent, versionIntent});
        }
        finish();
    }
}
