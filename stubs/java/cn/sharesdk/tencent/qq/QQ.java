// Stand-in for ShareSDK's QQ platform (not served by any registry; see the class comment).
package cn.sharesdk.tencent.qq;

import android.content.Context;

import cn.sharesdk.framework.Platform;

/**
 * Stand-in for ShareSDK's QQ platform (not served by any registry): QQ (sign-in and sharing). Its
 * app is com.tencent.mobileqq.
 */
public class QQ extends Platform {

    public static final String NAME = "QQ";

    public QQ(Context context) {
        super(context, "com.tencent.mobileqq");
    }

    @Override
    public String getName() {
        return NAME;
    }
}
