package cn.lorrovel.basic.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * 单例Toast：新的提示替换正在显示的提示，不会排队
 */
public class ToastSingle {

    private static Toast sToast;

    public static void show(Context context, int resId) {
        show(context, context.getString(resId));
    }

    public static void show(Context context, String text) {
        // The old toast is cancelled so the new text shows at once instead of after it.
        if (sToast != null) {
            sToast.cancel();
        }
        // The application context, so the toast does not hold on to an activity.
        sToast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT);
        sToast.show();
    }
}
