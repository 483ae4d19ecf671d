/*
 * Process-wide configuration store built on CommonSp under the name "config_sp", holding the user
 * id and name, the UV sync time and maximum, the first-use flag and the step target. Each getter
 * passes its own default to getValue (0, "", true or 1000), which is returned when the key was
 * never written.
 */
package cn.lorrovel.htwatch.utils;

import android.content.Context;

import cn.lorrovel.basic.utils.CommonSp;
import cn.lorrovel.htwatch.MyApplication;

/**
 * 程序配置保存
 */
public class ConfigSp extends CommonSp {

    private static final String SP_NAME = "config_sp";

    /**
     * Created when the class is first used, so MyApplication.getInstance() must already return the
     * application by then.
     */
    private static final ConfigSp sInstance = new ConfigSp(MyApplication.getInstance(), SP_NAME);

    /**
     * 应用是否是第一次使用
     */
    private static final String KEY_FIRST_USE = "first_use";
    /**
     * 用户id
     */
    private static final String KEY_USER_ID = "user_id";
    /**
     * 用户名
     */
    private static final String KEY_USER_NAME = "user_name";

    /**
     * 同步紫外线数据的时间
     */
    private static final String KEY_UV_TIME = "uv_time";

    /**
     * 同步紫外线数据的数据中的最大值
     */
    private static final String KEY_UV_MAX = "uv_max";


    /**
     * 目标步数
     */
    public static final String KEY_TARGET = "target";

    protected ConfigSp(Context context, String name) {
        super(context, name);
    }

    public static ConfigSp getInstance() {
        return sInstance;
    }

    public int getUserId(){
        return getValue(KEY_USER_ID,0);
    }

    public void setUserId(int userId){
        setValue(KEY_USER_ID,userId);
    }

    public String getUserName(){
        return getValue(KEY_USER_NAME,"");
    }

    public void setUserName(String name){
        setValue(KEY_USER_NAME,name);
    }

    /**
     * Stored as a String; returns "" until setUvTime has been called.
     */
    public String getUvTime(){
        return getValue(KEY_UV_TIME,"");
    }

    public void setUvTime(String time){
        setValue(KEY_UV_TIME,time);
    }

    public int getUvMax(){
        return getValue(KEY_UV_MAX,0);
    }

    public void setUvMax(int data){
        setValue(KEY_UV_MAX,data);
    }

    /**
     * Defaults to true, so a fresh install reads as first use until setFirstUse(false) is stored.
     */
    public boolean getFirstUse(){
        return getValue(KEY_FIRST_USE,true);
    }

    public void setFirstUse(boolean firstUse){
        setValue(KEY_FIRST_USE,firstUse);
    }

    public void setTarget(int target){
        setValue(KEY_TARGET,target);
    }

    /**
     * Returns 1000 steps until a target is saved.
     */
    public int getTarget(){
        return getValue(KEY_TARGET,1000);
    }

    public static class OtherNotice {
        public static final String PHONE_WARM = "phone_warm";
        public static final String DEVICE_WARM = "device_warm";
        public static final String SMS = "notice_sms";
    }
}
