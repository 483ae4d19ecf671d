/*
 * Turns a server GenericResult into success or failure and reports the failure in one of three
 * ways: as a toast, in a PromptDialog, or as a RequestError value. All three pick the failure
 * message in the same order: a string resource mapped from the error code in sErrCodes, then the
 * server's own message, then the generic data error. A null result counts as a failure with the
 * generic data error. The class also holds the server endpoint URLs, all built on one base.
 */
package cn.lorrovel.htwatch.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import cn.lorrovel.basic.utils.ToastSingle;
import cn.lorrovel.dialog.iostyle.PromptDialog;
import cn.lorrovel.fastvolley.custom.GenericResult;
import cn.lorrovel.htwatch.R;

public class VolleyUtil {

    /**
     * Only a status equal to STATUS_SUCCESS counts as success; any other value is treated as
     * failure.
     */
    public static final int STATUS_SUCCESS = 1;
    public static final int STATUS_FAILED = 0;

    /**
     * Returns true only on success; with a null context no toast is shown but failures still
     * return false.
     */
    public static boolean parserResultToast(GenericResult result, Context context) {
        if (result == null) {
            //service error
            if (context != null)
                ToastSingle.show(context, R.string.err_data);
            return false;
        } else {
            if (result.getStatus() == STATUS_SUCCESS) {
                //success
                return true;
            } else {
                // Example: error code 3 maps to err_code_3; an unmapped code such as 9 gives null,
                // so the server message is used, or err_data when that message is empty.
                Integer resId = sErrCodes.get(result.getErrCode());
                if (context != null) {
                    if (resId != null && resId != 0) {
                        ToastSingle.show(context, resId);
                    } else if (!TextUtils.isEmpty(result.getMsg())) {
                        ToastSingle.show(context, result.getMsg());
                    } else {
                        ToastSingle.show(context, R.string.err_data);
                    }
                }
                return false;
            }
        }
    }

    /**
     * Same rules as parserResultToast, but the message goes to dialog.showFailed; a null dialog
     * just skips showing it.
     */
    public static boolean parserResult(GenericResult result, PromptDialog dialog) {
        if (result == null) {
            //service error
            if (dialog != null)
                dialog.showFailed(R.string.err_data);
            return false;
        } else {
            if (result.getStatus() == STATUS_SUCCESS) {
                //success
                return true;
            } else {
                Integer resId = sErrCodes.get(result.getErrCode());
                if (dialog != null) {
                    if (resId != null && resId != 0) {
                        dialog.showFailed(resId);
                    } else if (!TextUtils.isEmpty(result.getMsg())) {
                        dialog.showFailed(result.getMsg());
                    } else {
                        dialog.showFailed(R.string.err_data);
                    }
                }
                return false;
            }
        }
    }

    /**
     * Returns null on success, so a null result means no error; context is read in every failure
     * branch except the one that uses the server message.
     */
    public static RequestError parserRequestError(Context context, GenericResult result) {
        if (result == null) {
            //service error
            return RequestError.newDataError(context);
        } else {
            if (result.getStatus() == STATUS_SUCCESS) {
                return null;
            } else {
                Integer resId = sErrCodes.get(result.getErrCode());
                if (resId != null && resId != 0) {
                    return RequestError.newNormalError(context.getString(resId));
                } else if (!TextUtils.isEmpty(result.getMsg())) {
                    return RequestError.newNormalError(result.getMsg());
                } else {
                    return RequestError.newDataError(context);
                }
            }
        }
    }

    //Request error
    public static class RequestError {

        /**
         * TYPE_NETWORK comes from newNetWorkError, TYPE_DATA from the generic data message, and
         * TYPE_NORMAL carries a specific message.
         */
        public static final int TYPE_NETWORK = 0;
        public static final int TYPE_DATA = 1;
        public static final int TYPE_NORMAL = 2;

        private int type;
        private String msg;

        /**
         * Private, so instances only come from the three factories below, which resolve their text
         * when the error is created.
         */
        private RequestError(int type, String msg) {
            this.type = type;
            this.msg = msg;
        }

        public int getType() {
            return type;
        }

        public String getMsg() {
            return msg;
        }

        public static RequestError newNetWorkError(Context context) {
            return new RequestError(TYPE_NETWORK, context.getString(R.string.err_network));
        }

        public static RequestError newDataError(Context context) {
            return new RequestError(TYPE_DATA, context.getString(R.string.err_data));
        }

        public static RequestError newNormalError(String msg) {
            return new RequestError(TYPE_NORMAL, msg);
        }
    }

    /**
     * Maps server error codes 0 to 7 to string resources; it is filled by the static block below
     * before any method of the class runs.
     */
    public static final SparseArray<Integer> sErrCodes = new SparseArray<>();

    static {
        sErrCodes.put(0, R.string.err_code_0);
        sErrCodes.put(1, R.string.err_code_1);
        sErrCodes.put(2, R.string.err_code_2);
        sErrCodes.put(3, R.string.err_code_3);
        sErrCodes.put(4, R.string.err_code_4);
        sErrCodes.put(5, R.string.err_code_5);
        sErrCodes.put(6, R.string.err_code_6);
        sErrCodes.put(7, R.string.err_code_7);
    }

    /**
     * Every endpoint below is this base plus an action name, so changing it moves all of them.
     */
    public static final String SERVER_URL = "http://dl.vendor.example/open/";

    //下载数据
    public static final String URL_DOWNLOAD = SERVER_URL + "getEnergy.action";
    //上传数据
    public static final String URL_UPLOAD = SERVER_URL + "updateEnergy.action";
    //注册
    public static final String URL_REGISTER = SERVER_URL + "registUser2.action";
    //登录
    public static final String URL_LOGINUSER = SERVER_URL + "loginUser2.action";
    //第三方登录
    public static final String URL_OTHERLOGIN = SERVER_URL + "otherLogin.action";
    //修改个人信息
    public static final String URL_UPDATE_INFO = SERVER_URL + "updatePersonInfo.action";
    //找回密码（发送验证码）
    public static final String URL_SEND_CODE = SERVER_URL + "sendCode.action";
    //修改密码
    public static final String URL_UPDATE_PWD = SERVER_URL + "updateUserPwd.action";
    //发送email
    public static final String URL_SEND_MAIL = SERVER_URL + "sendMail.action";
    //发送急救信息
    public static final String URL_AID_SMS = SERVER_URL + "firstAidSms.action";
    //获取手机号码列表
    public static final String URL_FIND_AID_PHONES = SERVER_URL + "findAidPhones.action";
    //批量绑定手机号码
    public static final String URL_BIND_AID_PHONES = SERVER_URL + "bindAidPhones.action";
    //获取最新版本信息
    public static final String URL_VERSION_INFO = SERVER_URL + "updateVersion.action";
    //绑定硬件版本号
    public static final String URL_BIND_VERSION = SERVER_URL + "bindHardwareVersion2.action";

}
