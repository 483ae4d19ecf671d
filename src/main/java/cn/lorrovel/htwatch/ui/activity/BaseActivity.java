package cn.lorrovel.htwatch.ui.activity;

import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

/**
 * Parent of the app's activities: gives them mContext and lets the tab fragments colour the
 * status bar to match their toolbar.
 */
public class BaseActivity extends AppCompatActivity {

    protected Context mContext = this;

    /**
     * 设置状态栏颜色
     *
     * @param colorRes 颜色资源ID
     */
    public void setStatusBarColor(int colorRes) {
        // The status bar colour can only be set from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, colorRes));
        }
    }
}
