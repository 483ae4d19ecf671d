// Stand-in for ShareSDK's Twitter platform (not served by any registry; see the class comment).
package cn.sharesdk.twitter;

import android.content.Context;

import cn.sharesdk.framework.Platform;

/**
 * Stand-in for ShareSDK's Twitter platform (not served by any registry): Twitter (sign-in and
 * sharing). Its app is com.twitter.android.
 */
public class Twitter extends Platform {

    public static final String NAME = "Twitter";

    public Twitter(Context context) {
        super(context, "com.twitter.android");
    }

    @Override
    public String getName() {
        return NAME;
    }
}
