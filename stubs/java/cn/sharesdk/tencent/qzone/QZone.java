// Stand-in for ShareSDK's QZone platform (not served by any registry; see the class comment).
package cn.sharesdk.tencent.qzone;

import android.content.Context;

import cn.sharesdk.framework.Platform;

/**
 * Stand-in for ShareSDK's QZone platform (not served by any registry): sharing to Qzone. Its app
 * is com.qzone.
 */
public class QZone extends Platform {

    public static final String NAME = "QZone";

    public QZone(Context context) {
        super(context, "com.qzone");
    }

    @Override
    public String getName() {
        return NAME;
    }
}
