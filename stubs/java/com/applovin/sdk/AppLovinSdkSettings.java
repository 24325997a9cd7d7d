// Stand-in for the AppLovin SDK settings: keeps the verbose logging flag.
package com.applovin.sdk;

public class AppLovinSdkSettings {
    public boolean verboseLogging;

    public void setVerboseLogging(boolean verboseLogging) {
        this.verboseLogging = verboseLogging;
    }
}
