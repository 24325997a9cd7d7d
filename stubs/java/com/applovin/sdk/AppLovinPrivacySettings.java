// Stand-in for the AppLovin privacy settings: records the consent flags it is told.
package com.applovin.sdk;

public class AppLovinPrivacySettings {
    public static Boolean hasUserConsent;
    public static Boolean doNotSell;

    public static void setHasUserConsent(boolean consent) {
        hasUserConsent = consent;
    }

    public static void setDoNotSell(boolean value) {
        doNotSell = value;
    }
}
