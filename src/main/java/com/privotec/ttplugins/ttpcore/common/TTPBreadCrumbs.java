/*
 * Sends crash-report calls to logcat under one tag: breadcrumbs and custom keys as info lines,
 * non-fatal exceptions as warnings with their stack trace.
 */
package com.privotec.ttplugins.ttpcore.common;

import android.util.Log;

/**
 * Crash-report breadcrumbs, written to the Android log (no crash service is part of this code).
 */
public class TTPBreadCrumbs {
    private static final String TAG = "TTPBreadCrumbs";

    public static final String INTER_CACHED = "interCached";
    public static final String RV_CACHED = "rvCached";

    public static void writeBreadCrumb(String message) {
        Log.i(TAG, message);
    }

    public static void setCustomKey(String key, String value) {
        Log.i(TAG, "customKey " + key + "=" + value);
    }

    /**
     * Goes through the string form, so a true value logs as "customKey key=true".
     */
    public static void setCustomKey(String key, boolean value) {
        setCustomKey(key, String.valueOf(value));
    }

    public static void reportNonFatalException(Throwable throwable) {
        Log.w(TAG, "nonFatalException", throwable);
    }
}
