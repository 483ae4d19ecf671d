/*
 * Stores app package names as ORMLite rows and defines package-name constants for messaging and
 * social apps, which callers compare against a notification's source package. The static ignoreApp
 * check uses only these constants and its argument, not stored rows.
 */
package cn.lorrovel.htwatch.bean;

import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class AppNotice {
    public static final String PACKAGE_FACEBOOK = "com.facebook.katana";
    public static final String PACKAGE_TWITTER = "com.twitter.android";
    public static final String PACKAGE_INSTAGRAM = "com.instagram.android";
    public static final String PACKAGE_LINKEDIN = "com.linkedin.android";
    public static final String PACKAGE_WHATAPP = "com.whatsapp";
    public static final String PACKAGE_LINE = "jp.naver.line.android";
    public static final String PACKAGE_WEIXIN = "com.tencent.mm";
    public static final String PACKAGE_QQ = "com.tencent.mobileqq";
    public static final String PACKAGE_PINTEREST = "com.pinterest";    

    /**
     * The package name is the row id, so each package is stored at most once.
     */
    @DatabaseField(id = true)
    private String packageName;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
    
    /**
     * True for a null or empty name or for PACKAGE_QQ, PACKAGE_WEIXIN or PACKAGE_FACEBOOK; any
     * other name, including the other constants here, gives false.
     */
    public static boolean ignoreApp(boolean isZh,String packageName) {
        return TextUtils.isEmpty(packageName)
                || PACKAGE_QQ.equals(packageName) || PACKAGE_WEIXIN.equals(packageName)
                || PACKAGE_FACEBOOK.equals(packageName);
        
    }
}
