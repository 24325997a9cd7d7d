/*
 * Stores typed values under string keys in one private SharedPreferences file, with a getter and
 * setter for each type SharedPreferences supports. Each setter opens its own editor and saves with
 * apply(), so memory is updated at once and disk in the background, and a read right after a write
 * sees the new value. Only the string pair belongs to TTPILocalStorage; the other methods are
 * extra.
 */
package com.privotec.ttplugins.ttpcore.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.privotec.ttplugins.ttpcore.interfaces.TTPILocalStorage;

import java.util.Set;

/**
 * Key-value storage of the plug-ins, kept in the app's SharedPreferences.
 */
public class TTPLocalStorage implements TTPILocalStorage {
    private static final String PREFS_NAME = "ttplugins_local_storage";

    private final SharedPreferences mPrefs;

    public TTPLocalStorage(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Reading a key stored under another type throws ClassCastException, so each key must keep one
     * type.
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        return mPrefs.getBoolean(key, defaultValue);
    }

    public void setBoolean(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defaultValue) {
        return mPrefs.getInt(key, defaultValue);
    }

    public void setInt(String key, int value) {
        mPrefs.edit().putInt(key, value).apply();
    }

    public long getLong(String key, long defaultValue) {
        return mPrefs.getLong(key, defaultValue);
    }

    public void setLong(String key, long value) {
        mPrefs.edit().putLong(key, value).apply();
    }

    public float getFloat(String key, float defaultValue) {
        return mPrefs.getFloat(key, defaultValue);
    }

    public void setFloat(String key, float value) {
        mPrefs.edit().putFloat(key, value).apply();
    }

    /** Null when the key is absent. */
    @Override
    public String getString(String key) {
        return mPrefs.getString(key, null);
    }

    @Override
    public void setString(String key, String value) {
        mPrefs.edit().putString(key, value).apply();
    }

    /** Null when the key is absent. */
    public Set<String> getStringSet(String key) {
        // The returned set must not be modified; SharedPreferences does not promise it stays
        // consistent if it is.
        return mPrefs.getStringSet(key, null);
    }

    public void setStringSet(String key, Set<String> value) {
        mPrefs.edit().putStringSet(key, value).apply();
    }

    /**
     * True for a key of any stored type.
     */
    public boolean hasKey(String key) {
        return mPrefs.contains(key);
    }
}
