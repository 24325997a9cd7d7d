// Stand-in for the AppLovin MAX SDK entry point: initialize calls back on the main looper, the debugger is only recorded.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import java.util.HashSet;
import java.util.Set;

public class AppLovinSdk {
    /** Test hook: loads of these ad unit ids fail. Only tests add to it. */
    public static final Set<String> failingAdUnitIds = new HashSet<>();
    /** Set when showMediationDebugger is called. */
    public static boolean mediationDebuggerShown;

    private static AppLovinSdk instance;

    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();
    private volatile boolean initialized;
    public AppLovinSdkInitializationConfiguration initConfiguration;

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkInitializationConfiguration configuration);
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk();
        }
        return instance;
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }

    public void initialize(AppLovinSdkInitializationConfiguration configuration, SdkInitializationListener listener) {
        initConfiguration = configuration;
        new Handler(Looper.getMainLooper()).post(() -> {
            initialized = true;
            listener.onSdkInitialized(configuration);
        });
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Only logs and sets the flag here; MAX opens its mediation debugger screen.
     */
    public void showMediationDebugger() {
        Log.d("AppLovinSdk", "showMediationDebugger");
        mediationDebuggerShown = true;
    }
}
