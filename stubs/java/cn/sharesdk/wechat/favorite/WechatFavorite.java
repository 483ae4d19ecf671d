// Stand-in for ShareSDK's WechatFavorite platform (not served by any registry; see the class comment).
package cn.sharesdk.wechat.favorite;

import android.content.Context;

import cn.sharesdk.framework.Platform;

/**
 * Stand-in for ShareSDK's WechatFavorite platform (not served by any registry): saving to WeChat
 * Favorites. Its app is com.tencent.mm.
 */
public class WechatFavorite extends Platform {

    public static final String NAME = "WechatFavorite";

    public WechatFavorite(Context context) {
        super(context, "com.tencent.mm");
    }

    @Override
    public String getName() {
        return NAME;
    }
}
