// Stand-in for Amazon APS registration: records the app id it is told.
package com.amazon.device.ads;

import android.content.Context;

public class AdRegistration {
    public static String appId;

    public static AdRegistration getInstance(String appId, Context context) {
        AdRegistration.appId = appId;
        return new AdRegistration();
    }

    public static void setMRAIDSupportedVersions(String[] versions) {
    }

    public static void setMRAIDPolicy(MRAIDPolicy policy) {
    }

    /**
     * Ignored here, like the MRAID and testing setters; the APS SDK applies them.
     */
    public static void enableLogging(boolean enabled) {
    }

    public static void enableTesting(boolean enabled) {
    }
}
