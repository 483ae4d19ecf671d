/*
 * Checks strings against fixed regular expressions: an email shape, an 11-digit mobile number with
 * listed prefixes, a dotted IPv4 address, names made of word characters and CJK ideographs with
 * optional length bounds, and fixed-length alphanumerics. Each check builds its Pattern when
 * called and uses matches(), so the whole string must fit, not just a part of it.
 */
package cn.lorrovel.basic.utils;

import android.text.TextUtils;

import java.util.regex.Pattern;

/**
 * 正则表达式功能工具类
 *
 */
public class RegularUtils {

    public static boolean isEmail(String str){
        Boolean isEmail = false;
        if (str != null && str.trim().length() != 0) {
            Pattern pattern = Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");
            isEmail = pattern.matcher(str).matches();
        }
        return isEmail;
    }

    public static boolean isPhoneNumber(String str){
        Boolean isPhoneNumber = false;
        if (str != null && str.trim().length() != 0) {
            // A three-digit prefix such as 13x, 147, 15x other than 154, 170 or 176 to 178, or
            // 18x, followed by exactly eight digits, eleven in all. Spaces or a leading + fail.
            Pattern pattern = Pattern.compile("^((13[0-9])|(147)|(15[0-35-9])|(17[06-8])|(18[0-9]))\\d{8}$");
            isPhoneNumber = pattern.matcher(str).matches();
        }
        return isPhoneNumber;
    }

    public static boolean isIP(String str) {
        boolean isIP = false;
        if(!TextUtils.isEmpty(str) && str.length() >= 7 && str.length() <= 15 ){
            Pattern pattern = Pattern.compile(
                    "([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}");

            isIP = pattern.matcher(str).matches();
        }
        return isIP;
    }

    public static boolean isMatchName(String source, int minLength, int maxLength){
        if(minLength > maxLength){
            throw new IllegalArgumentException("minLength 必须小于 maxLength");
        }

        Pattern pattern;
        // minLength -1 allows any length, even empty, and ignores maxLength. Otherwise the length
        // in characters must lie in [minLength, maxLength]. source must not be null, since it goes
        // straight to the matcher.
        if(minLength == -1){
            pattern = Pattern.compile("^[\u4e00-\u9fa5_a-zA-Z0-9_]*$");
        } else {
            if(minLength == maxLength) {
                pattern = Pattern.compile("^[\u4e00-\u9fa5_a-zA-Z0-9_]{" + minLength + "}$");
            }else {
                pattern = Pattern.compile("^[\u4e00-\u9fa5_a-zA-Z0-9_]{" + minLength + "," +maxLength + "}$");
            }
        }
        return pattern.matcher(source).matches();
    }

    public static boolean isNumberAndAlpha(String str, int length){
        Boolean isNumberAndAlpha = false;
        // Checking the length first makes a null or wrong-length string false at once.
        if (str != null && str.length() == length) {
            Pattern pattern = Pattern.compile("^[a-zA-Z0-9]{"+length+"}$");
            isNumberAndAlpha = pattern.matcher(str).matches();
        }
        return isNumberAndAlpha;
    }
}
