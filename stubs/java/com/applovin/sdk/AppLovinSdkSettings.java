// Stand-in for the AppLovin SDK settings.
package com.applovin.sdk;

public class AppLovinSdkSettings {
    /**
     * Ignored here; the SDK turns on verbose logs.
     */
    public void setVerboseLogging(boolean verboseLogging) {
    }
}
