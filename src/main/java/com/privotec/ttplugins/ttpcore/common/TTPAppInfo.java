package com.privotec.ttplugins.ttpcore.common;

import android.app.Activity;

/**
 * The game's activity and the app's id.
 */
public class TTPAppInfo {
    private final Activity mActivity;

    public TTPAppInfo(Activity activity) {
        mActivity = activity;
    }

    public Activity getActivity() {
        return mActivity;
    }

    /** The package name, which is the app's id on Google Play. */
    public String getAppId() {
        // Fails with a NullPointerException when the activity given to the constructor was null.
        return mActivity.getPackageName();
    }
}
