// Stand-in for the AppLovin SDK init configuration; builder() returns the configuration itself, which keeps what it is given.
package com.applovin.sdk;

import android.content.Context;
import java.util.List;

public class AppLovinSdkInitializationConfiguration {
    public final String sdkKey;
    public String mediationProvider;
    public List<String> testDeviceAdvertisingIds;

    private AppLovinSdkInitializationConfiguration(String sdkKey) {
        this.sdkKey = sdkKey;
    }

    public static AppLovinSdkInitializationConfiguration builder(String sdkKey, Context context) {
        return new AppLovinSdkInitializationConfiguration(sdkKey);
    }

    public AppLovinSdkInitializationConfiguration setMediationProvider(String mediationProvider) {
        this.mediationProvider = mediationProvider;
        return this;
    }

    public AppLovinSdkInitializationConfiguration setTestDeviceAdvertisingIds(List<String> ids) {
        this.testDeviceAdvertisingIds = ids;
        return this;
    }

    public AppLovinSdkInitializationConfiguration build() {
        return this;
    }
}
