// Stand-in for ShareSDK's PlatformActionListener (not served by any registry; see the class comment).
package cn.sharesdk.framework;

import java.util.HashMap;

/**
 * Stand-in for ShareSDK's PlatformActionListener (not served by any registry): the result of a
 * platform action (sign-in / user info, share). {@code action} is one of the Platform.ACTION_*
 * constants.
 */
public interface PlatformActionListener {

    void onComplete(Platform platform, int action, HashMap<String, Object> res);

    void onError(Platform platform, int action, Throwable throwable);

    void onCancel(Platform platform, int action);
}
