package cn.lorrovel.htwatch.ui.activity;

import android.content.Intent;
import android.os.Bundle;

/**
 * Launcher entry, also opened by BleService's notification: hands over to SplashActivity.
 */
public class LaunchActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, SplashActivity.class));
        finish();
    }
}
