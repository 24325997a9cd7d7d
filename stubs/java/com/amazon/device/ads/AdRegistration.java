// Stand-in for Amazon APS registration: records the app id and settings it is told.
package com.amazon.device.ads;

import android.content.Context;

public class AdRegistration {
    public static String appId;
    public static String[] mraidSupportedVersions;
    public static MRAIDPolicy mraidPolicy;
    public static boolean loggingEnabled;
    public static boolean testingEnabled;

    public static AdRegistration getInstance(String appId, Context context) {
        AdRegistration.appId = appId;
        return new AdRegistration();
    }

    public static void setMRAIDSupportedVersions(String[] versions) {
        mraidSupportedVersions = versions;
    }

    public static void setMRAIDPolicy(MRAIDPolicy policy) {
        mraidPolicy = policy;
    }

    public static void enableLogging(boolean enabled) {
        loggingEnabled = enabled;
    }

    public static void enableTesting(boolean enabled) {
        testingEnabled = enabled;
    }
}
