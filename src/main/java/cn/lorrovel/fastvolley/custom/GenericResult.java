package cn.lorrovel.fastvolley.custom;

import com.alibaba.fastjson.JSONObject;

/**
 * The common fields of the server's answer: {"status":1,"errCode":0,"msg":"","data":...}.
 */
public class GenericResult {
    private static final String FIELD_STATUS = "status";
    private static final String FIELD_ERR_CODE = "errCode";
    private static final String FIELD_MSG = "msg";
    private static final String FIELD_DATA = "data";

    private int status;
    private int errCode;
    private String msg;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getErrCode() {
        return errCode;
    }

    public void setErrCode(int errCode) {
        this.errCode = errCode;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    /**
     * Fills status, errCode and msg from the answer; a missing number reads 0, a missing msg null.
     */
    public static void fillNormalField(GenericResult result, JSONObject json) {
        result.setStatus(json.getIntValue(FIELD_STATUS));
        result.setErrCode(json.getIntValue(FIELD_ERR_CODE));
        result.setMsg(json.getString(FIELD_MSG));
    }

    /**
     * @return the name of the field that holds the payload
     */
    public static String getDataField() {
        return FIELD_DATA;
    }
}
