package cn.lorrovel.htwatch.utils;

/**
 * 应用常量值
 */
public class AppConstant {
    /**
     * 设备1默认名
     */
    public static final String DEFAULT_DEVICE_NAME1 = "TS03";
    /**
     * 设备2默认名
     */
    public static final String DEFAULT_DEVICE_NAME2 = "HFIT";
    /**
     * 传递用户对象
     */
    public static final String EXTRA_USER = "user";
    /**
     * 传递用户名
     */
    public static final String EXTRA_USER_NAME = "user_name";
    /**
     * 传递设备地址
     */
    public static final String EXTRA_ADDRESS = "address";
    /**
     * 标识了从设置页进来
     */
    public static final String EXTRA_FROM_SETTING = "from_setting";
    /**
     * 传递用户密码
     */
    public static final String EXTRA_PASSWORD = "passWord";
}
