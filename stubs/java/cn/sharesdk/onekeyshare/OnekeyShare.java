// Stand-in for ShareSDK's OnekeyShare (not served by any registry; see the class comment).
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for ShareSDK's OnekeyShare (not served by any registry): collects what to share and,
 * in {@link #show(Context)}, shares it to every platform offered (all but the hidden ones). There
 * is no platform list page for a user to pick from: the offered platforms count as chosen and go
 * through the {@link PlatformListFakeActivity.OnShareButtonClickListener} first. Each platform
 * records what it got (Platform.getShares) and reports to the callback.
 */
public class OnekeyShare {

    private final Set<String> mHiddenPlatforms = new HashSet<>();
    private final HashMap<String, Object> mContent = new HashMap<>();
    private View mViewToShare;
    private boolean mDisableSSO;
    /** Show the list page as a dialog rather than full screen; kept, no page is shown here. */
    private boolean mDialogMode;
    /** false: let the user edit the text before sharing; kept, no editor is shown here. */
    private boolean mSilent;
    private PlatformActionListener mCallback;
    private PlatformListFakeActivity.OnShareButtonClickListener mOnShareButtonClickListener;

    /**
     * @param platform a platform class's NAME, not offered for sharing
     */
    public void addHiddenPlatform(String platform) {
        mHiddenPlatforms.add(platform);
    }

    /**
     * Platforms that need signing in while sharing sign in through a web page, not their app.
     */
    public void disableSSOWhenAuthorize() {
        mDisableSSO = true;
    }

    public void setDialogMode() {
        mDialogMode = true;
    }

    public void setSilent(boolean silent) {
        mSilent = silent;
    }

    public void setCallback(PlatformActionListener callback) {
        mCallback = callback;
    }

    public void setOnShareButtonClickListener(PlatformListFakeActivity.OnShareButtonClickListener listener) {
        mOnShareButtonClickListener = listener;
    }

    /**
     * @param view shared as an image of how it looks when shared ("imageData", a Bitmap); a view
     *             not laid out yet (no size) gives no image
     */
    public void setViewToShare(View view) {
        mViewToShare = view;
    }

    public void setText(String text) {
        mContent.put("text", text);
    }

    public void setTitle(String title) {
        mContent.put("title", title);
    }

    public void setTitleUrl(String titleUrl) {
        mContent.put("titleUrl", titleUrl);
    }

    public void setSite(String site) {
        mContent.put("site", site);
    }

    public void setSiteUrl(String siteUrl) {
        mContent.put("siteUrl", siteUrl);
    }

    public void show(Context context) {
        List<Object> checkPlatforms = new ArrayList<>();
        for (Platform platform : ShareSDK.getPlatformList(context)) {
            if (!mHiddenPlatforms.contains(platform.getName())) {
                checkPlatforms.add(platform);
            }
        }
        if (mOnShareButtonClickListener != null) {
            mOnShareButtonClickListener.onClick(null, checkPlatforms);
        }

        HashMap<String, Object> content = new HashMap<>(mContent);
        if (mViewToShare != null && mViewToShare.getWidth() > 0 && mViewToShare.getHeight() > 0) {
            Bitmap image = Bitmap.createBitmap(mViewToShare.getWidth(), mViewToShare.getHeight(),
                    Bitmap.Config.ARGB_8888);
            mViewToShare.draw(new Canvas(image));
            content.put("imageData", image);
        }

        for (Object item : checkPlatforms) {
            if (item instanceof Platform) {
                Platform platform = (Platform) item;
                if (mDisableSSO) {
                    platform.SSOSetting(true);
                }
                platform.setPlatformActionListener(mCallback);
                platform.share(content);
            }
        }
    }
}
