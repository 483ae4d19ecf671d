// Stand-in for ShareSDK's Platform (not served by any registry; see the class comment).
package cn.sharesdk.framework;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Stand-in for ShareSDK's Platform (not served by any registry): one sign-in / share platform
 * (WeChat, QQ, Weibo, ...). There is no real account service behind it:
 * <ul>
 * <li>The account that is signed in on the platform's side (what a user would enter on the
 * platform's sign-in page) is set by a host with the stand-in hook
 * {@link #setAccount(String, String, HashMap)}. Sign-in ({@link #showUser(String)}) copies it into
 * {@link #getDb()}; without it the sign-in fails with onError.</li>
 * <li>Shares go through the platform's app, so they need it installed ({@link #isClientValid()});
 * each share is recorded and can be read back with the stand-in hook {@link #getShares()}.</li>
 * </ul>
 * Listeners are called on the caller's thread, before the call returns.
 */
public abstract class Platform {

    /** Action of {@link #showUser(String)}: the signed-in user's profile. */
    public static final int ACTION_USER_INFOR = 8;
    /** Action of {@link #share(HashMap)}. */
    public static final int ACTION_SHARE = 9;

    private final Context mContext;
    /** Package of the platform's own app. */
    private final String mClientPackage;
    private final PlatformDb mDb = new PlatformDb();
    private PlatformActionListener mListener;
    /** true: sign in through a web page instead of the platform's app (single sign-on off). */
    private boolean mSSODisabled;

    private String mAccountUserId;
    private String mAccountUserName;
    private HashMap<String, Object> mAccountInfo;

    private final List<HashMap<String, Object>> mShares = new ArrayList<>();

    protected Platform(Context context, String clientPackage) {
        mContext = context;
        mClientPackage = clientPackage;
    }

    /**
     * @return the platform's name, the NAME constant of its class
     */
    public abstract String getName();

    /**
     * @return true when the platform's app is installed on the phone
     */
    public boolean isClientValid() {
        try {
            mContext.getPackageManager().getPackageInfo(mClientPackage, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public PlatformDb getDb() {
        return mDb;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        mListener = listener;
    }

    /**
     * @param disable true to sign in through a web page rather than the platform's app. The
     *                setting is kept; both ways lead to the same account in this stand-in.
     */
    public void SSOSetting(boolean disable) {
        mSSODisabled = disable;
    }

    /**
     * Signs the app out of the platform: the next {@link #showUser(String)} signs in again.
     *
     * @param removeCookie also forget the web sign-in; this stand-in keeps no web session, so
     *                     signing out is the same with or without it
     */
    public void removeAccount(boolean removeCookie) {
        mDb.removeAccount();
    }

    public void removeAccount() {
        removeAccount(false);
    }

    /**
     * Gets a user's profile, signing in first when the app is not signed in. The listener gets
     * onComplete(this, ACTION_USER_INFOR, profile) with a copy of the profile given to
     * {@link #setAccount(String, String, HashMap)}, or onError when no account is signed in on the
     * platform or another user than the signed-in one is asked for.
     *
     * @param account the user to show, null for the signed-in user
     */
    public void showUser(String account) {
        if (!mDb.isValid()) {
            if (mAccountUserId == null) {
                error(ACTION_USER_INFOR, new IllegalStateException("No account signed in on " + getName()));
                return;
            }
            mDb.putUser(mAccountUserId, mAccountUserName);
        }
        if (account != null && !account.equals(mDb.getUserId()) && !account.equals(mDb.getUserName())) {
            error(ACTION_USER_INFOR, new IllegalArgumentException("Unknown user " + account + " on " + getName()));
            return;
        }
        if (mListener != null) {
            HashMap<String, Object> profile = new HashMap<>();
            if (mAccountInfo != null) {
                profile.putAll(mAccountInfo);
            }
            mListener.onComplete(this, ACTION_USER_INFOR, profile);
        }
    }

    /**
     * Shares content through the platform's app. Without the app installed the listener gets
     * onError, otherwise the share is recorded and the listener gets onComplete(this,
     * ACTION_SHARE, an empty map).
     *
     * @param content what to share, e.g. "title", "text", "imageData" (a Bitmap)
     */
    public void share(HashMap<String, Object> content) {
        if (!isClientValid()) {
            error(ACTION_SHARE, new IllegalStateException(getName() + " app (" + mClientPackage + ") not installed"));
            return;
        }
        mShares.add(new HashMap<>(content));
        if (mListener != null) {
            mListener.onComplete(this, ACTION_SHARE, new HashMap<String, Object>());
        }
    }

    /**
     * Stand-in hook for a host (run/test): the account signed in on the platform's side, which
     * the next sign-in hands to the app.
     *
     * @param userId   the user's id on the platform (PlatformDb.getUserId), null for no account
     * @param userName the user's nickname (PlatformDb.getUserName)
     * @param profile  the profile fields showUser reports, e.g. "gender" and "figureurl_qq_2" for
     *                 QQ, "sex" (Integer) and "headimgurl" for Wechat; may be null
     */
    public void setAccount(String userId, String userName, HashMap<String, Object> profile) {
        mAccountUserId = userId;
        mAccountUserName = userName;
        mAccountInfo = profile;
    }

    /**
     * Stand-in hook for a host (run/test): everything shared through this platform so far, oldest
     * first.
     */
    public List<HashMap<String, Object>> getShares() {
        return mShares;
    }

    private void error(int action, Throwable throwable) {
        if (mListener != null) {
            mListener.onError(this, action, throwable);
        }
    }
}
