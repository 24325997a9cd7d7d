package com.privotec.ttplugins.ttpcore.interfaces;

/**
 * String key-value storage.
 */
public interface TTPILocalStorage {
    /** Null when the key is absent. */
    String getString(String key);

    /**
     * In TTPLocalStorage a null value removes the key from SharedPreferences.
     */
    void setString(String key, String value);
}
