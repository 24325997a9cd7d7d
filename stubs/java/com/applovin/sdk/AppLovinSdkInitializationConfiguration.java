// Stand-in for the AppLovin SDK init configuration; builder() returns the configuration itself, which keeps the SDK key.
package com.applovin.sdk;

import android.content.Context;
import java.util.List;

public class AppLovinSdkInitializationConfiguration {
    public final String sdkKey;

    private AppLovinSdkInitializationConfiguration(String sdkKey) {
        this.sdkKey = sdkKey;
    }

    public static AppLovinSdkInitializationConfiguration builder(String sdkKey, Context context) {
        return new AppLovinSdkInitializationConfiguration(sdkKey);
    }

    /**
     * Provider and test ids are dropped here; the SDK builder keeps them.
     */
    public AppLovinSdkInitializationConfiguration setMediationProvider(String mediationProvider) {
        return this;
    }

    public AppLovinSdkInitializationConfiguration setTestDeviceAdvertisingIds(List<String> ids) {
        return this;
    }

    public AppLovinSdkInitializationConfiguration build() {
        return this;
    }
}
