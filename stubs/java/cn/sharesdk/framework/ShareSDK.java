// Stand-in for ShareSDK's ShareSDK entry class (not served by any registry; see the class comment).
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.twitter.Twitter;
import cn.sharesdk.wechat.favorite.WechatFavorite;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for ShareSDK's ShareSDK entry class (not served by any registry): holds one
 * {@link Platform} per supported platform, so a sign-in account a host sets on a platform
 * (Platform.setAccount) is the one the app gets from {@link #getPlatform(Context, String)}.
 */
public class ShareSDK {

    private static final Map<String, Platform> sPlatforms = new LinkedHashMap<>();

    /**
     * Starts a new session: every platform is created afresh (signed out, nothing shared).
     */
    public static synchronized void initSDK(Context context) {
        Context app = context.getApplicationContext();
        sPlatforms.clear();
        Platform[] platforms = {new Wechat(app), new WechatMoments(app), new WechatFavorite(app),
                new SinaWeibo(app), new QQ(app), new QZone(app), new Facebook(app), new Twitter(app)};
        for (Platform platform : platforms) {
            sPlatforms.put(platform.getName(), platform);
        }
    }

    /**
     * @param name a platform class's NAME
     * @return the platform, null for a name no platform has
     */
    public static synchronized Platform getPlatform(Context context, String name) {
        if (sPlatforms.isEmpty()) {
            initSDK(context);
        }
        return sPlatforms.get(name);
    }

    /**
     * @return every platform, in the order a share list offers them
     */
    public static synchronized Platform[] getPlatformList(Context context) {
        if (sPlatforms.isEmpty()) {
            initSDK(context);
        }
        return sPlatforms.values().toArray(new Platform[0]);
    }
}
