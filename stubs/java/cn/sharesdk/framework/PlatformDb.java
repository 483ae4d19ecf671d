// Stand-in for ShareSDK's PlatformDb (not served by any registry; see the class comment).
package cn.sharesdk.framework;

/**
 * Stand-in for ShareSDK's PlatformDb (not served by any registry): the account the app is signed
 * in with on one platform. It is filled by {@link Platform#showUser(String)} and emptied by
 * {@link Platform#removeAccount(boolean)}.
 */
public class PlatformDb {

    private String mUserId;
    private String mUserName;

    /**
     * @return the signed-in user's id on the platform, null while not signed in
     */
    public String getUserId() {
        return mUserId;
    }

    /**
     * @return the signed-in user's nickname on the platform, null while not signed in
     */
    public String getUserName() {
        return mUserName;
    }

    boolean isValid() {
        return mUserId != null;
    }

    void putUser(String userId, String userName) {
        mUserId = userId;
        mUserName = userName;
    }

    void removeAccount() {
        mUserId = null;
        mUserName = null;
    }
}
