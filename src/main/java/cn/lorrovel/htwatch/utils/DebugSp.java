/*
 * Debug settings store named "debug_sp": a master debug switch plus numbered option flags saved
 * under "option_" followed by the id. Options always read as false while debug is off, and turning
 * debug off also clears options 1 and 2.
 */
package cn.lorrovel.htwatch.utils;

import android.content.Context;

import cn.lorrovel.basic.utils.CommonSp;
import cn.lorrovel.htwatch.MyApplication;

/**
 * 调试模式保存
 */
public class DebugSp extends CommonSp {

    private static final String SP_NAME = "debug_sp";

    private static final DebugSp sInstance = new DebugSp(MyApplication.getInstance(), SP_NAME);

    /**
     * 是否是调试模式
     */
    public static final String KEY_DEBUG = "debug";
    /**
     * 选项的存储前缀，在其后跟随着id
     */
    public static final String KEY_OPTION_PREFIX = "option_";

    protected DebugSp(Context context, String name) {
        super(context, name);
    }

    public static DebugSp getInstance() {
        return sInstance;
    }

    public boolean getDebug() {
        return getValue(KEY_DEBUG, false);
    }

    public void setDebug(boolean useDebug) {
        setValue(KEY_DEBUG, useDebug);

        // Only ids 1 and 2 are reset; another stored option such as 3 keeps its value but still
        // reads false until debug is turned back on.
        if (!useDebug) {
            setOption(1, false);
            setOption(2, false);
        }
    }

    public boolean getOption(int id) {
        if (getDebug()) {
            // For id 2 the key is "option_2".
            return getValue(KEY_OPTION_PREFIX + id, false);
        } else {
            return false;
        }
    }

    /**
     * Writes regardless of the debug switch; the value only becomes visible through getOption once
     * debug is on.
     */
    public void setOption(int id, boolean value) {
        setValue(KEY_OPTION_PREFIX + id, value);
    }
}
