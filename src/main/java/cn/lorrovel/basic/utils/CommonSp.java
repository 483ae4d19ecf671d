/*
 * Wraps one private SharedPreferences file, opened once in the constructor under the given name,
 * with getters and setters overloaded by value type. Writes go through apply, so a getValue right
 * after setValue already sees the new value while the disk write finishes in the background.
 * Reading a key with a different type than it was stored with throws ClassCastException.
 */
package cn.lorrovel.basic.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 一个SharedPreferences文件的读写，子类按name区分文件
 */
public class CommonSp {

    private SharedPreferences mSp;

    public CommonSp(Context context, String name) {
        // MODE_PRIVATE keeps the file readable by this app only.
        mSp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public boolean getValue(String key, boolean defValue) {
        return mSp.getBoolean(key, defValue);
    }

    public int getValue(String key, int defValue) {
        return mSp.getInt(key, defValue);
    }

    public String getValue(String key, String defValue) {
        return mSp.getString(key, defValue);
    }

    public void setValue(String key, boolean value) {
        // Each setter opens and applies its own editor, so several values set in a row are written
        // one by one, not as one batch.
        mSp.edit().putBoolean(key, value).apply();
    }

    public void setValue(String key, int value) {
        mSp.edit().putInt(key, value).apply();
    }

    public void setValue(String key, String value) {
        mSp.edit().putString(key, value).apply();
    }

    /**
     * SharedPreferences keeps only a weak reference to the listener, so the caller must hold it in
     * a field.
     */
    public void registerSpChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        mSp.registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterSpChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        mSp.unregisterOnSharedPreferenceChangeListener(listener);
    }
}
