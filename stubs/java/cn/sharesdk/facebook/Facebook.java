// Stand-in for ShareSDK's Facebook platform (not served by any registry; see the class comment).
package cn.sharesdk.facebook;

import android.content.Context;

import cn.sharesdk.framework.Platform;

/**
 * Stand-in for ShareSDK's Facebook platform (not served by any registry): Facebook (sign-in and
 * sharing). Its app is com.facebook.katana.
 */
public class Facebook extends Platform {

    public static final String NAME = "Facebook";

    public Facebook(Context context) {
        super(context, "com.facebook.katana");
    }

    @Override
    public String getName() {
        return NAME;
    }
}
