/*
 * Logs each analytics event as an info line under TAG and coordinates remote config loading. The
 * constructor reads flags from additionalConfig and wires a full-load data manager plus a
 * mid-session one that shares its features. It then registers two triggers: a setup listener that
 * starts the first load and a resume listener that reloads on a new session. Mid-session fetches
 * start only through triggerMidSessionConfigFetch and only when midSessionConfig is true. Fetch
 * results return through onConfigUpdate, which picks the matching manager; once processing is
 * done, onConfigProcessed logs remoteConfigUpdate and hands the full manager's parameters to the
 * interstitial and rewarded services.
 */
package com.privotec.ttplugins.analytics;

import android.util.Log;
import android.util.Pair;

import com.privotec.ttplugins.analyticsagents.firebase.FirebaseCustomSignalManager;
import com.privotec.ttplugins.analyticsagents.firebase.FirebaseRemoteConfigFetchReason;
import com.privotec.ttplugins.analyticsagents.firebase.FirebaseRemoteConfigFetcher;
import com.privotec.ttplugins.analyticsagents.firebase.FirebaseRemoteConfigFetcherListener;
import com.privotec.ttplugins.analyticsagents.firebase.RemoteConfigDataManager;
import com.privotec.ttplugins.analyticsagents.firebase.RemoteConfigMidSessionDataManager;
import com.privotec.ttplugins.tt_plugins_interstitials.TTPInterstitialsServiceImpl;
import com.privotec.ttplugins.tt_plugins_rewardedads.TTPRewardedAdsServiceImpl;
import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.TTPSessionMgr;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;
import com.privotec.ttplugins.ttpcore.interfaces.Interstitials;
import com.privotec.ttplugins.ttpcore.interfaces.TTPIHealthEventsManager;
import com.privotec.ttplugins.ttpcore.interfaces.TTPILocalStorage;
import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

/**
 * Analytics service: writes each event's name and parameters to the log. It also owns the Firebase
 * side: the remote config is loaded once setup is complete, reloaded on a new session and fetched
 * mid-session on request (when "midSessionConfig" is on in additionalConfig); the processed
 * parameters go to the interstitial and rewarded services. User properties are kept locally and
 * set as custom signals.
 */
public class TTPAnalyticsImpl implements Analytics, FirebaseRemoteConfigFetcherListener {
    public static final String TAG = "TTPAnalytics";
    /** Tag of the remote config log lines, among them the parameters handed to the ad services. */
    public static final String REMOTE_CONFIG_TAG = "TTPRemoteConfig";
    /**
     * Local storage key under which the last full or reloaded config that processed without error
     * is saved.
     */
    private static final String LAST_GOOD_CONFIG_KEY = "lastGoodConfigWasLoadedFromThisFirebaseConfig";

    private final TTPServiceManager.ServiceMap mServiceMap;
    private final TTPILocalStorage mLocalStorage;
    private final LocalUserPropertyManager mUserPropertyManager;
    private final FirebaseCustomSignalManager mCustomSignalManager;
    private final RemoteConfigDataManager mDataManager;
    private final RemoteConfigMidSessionDataManager mMidSessionDataManager;
    private final FirebaseRemoteConfigFetcher mFetcher;
    private final boolean mMidSessionConfigEnabled;
    private final boolean mDebugEvents;

    public TTPAnalyticsImpl(TTPServiceManager.ServiceMap serviceMap) {
        mServiceMap = serviceMap;
        // The constructor expects TTPAppInfo, local storage, TTPConfiguration, TTPServiceManager
        // and TTPAppLifeCycleMgr in the map, and an "additionalConfig" object, since each one is
        // dereferenced.
        TTPAppInfo appInfo = serviceMap.getService(TTPAppInfo.class);
        mLocalStorage = serviceMap.getService(TTPILocalStorage.class);
        JSONObject config = serviceMap.getService(TTPConfiguration.class).getConfiguration("additionalConfig");
        // optBoolean gives false when a key is missing or not a boolean, so each flag is off by
        // default.
        mMidSessionConfigEnabled = config.optBoolean("midSessionConfig");
        mDebugEvents = config.optBoolean("debugEvents");

        // getInstance builds a new manager on every call; this instance is kept for the service's
        // lifetime.
        mUserPropertyManager = LocalUserPropertyManager.Companion.getInstance(appInfo.getActivity().getApplicationContext());
        mCustomSignalManager = new FirebaseCustomSignalManager(serviceMap);
        // Gives the signal manager a reference back to this service.
        mCustomSignalManager.setAnalyticsService(this);

        mDataManager = new RemoteConfigDataManager(appInfo, mLocalStorage, serviceMap);
        mMidSessionDataManager = new RemoteConfigMidSessionDataManager(appInfo, mLocalStorage, serviceMap);
        // A full load replaces the whole set; a mid-session load only the clik and files features it carries.
        mMidSessionDataManager.shareFeaturesOf(mDataManager);
        List<String> midSessionKeys = new ArrayList<>();
        JSONArray keys = config.optJSONArray("midSessionConfigKeys");
        // A missing array leaves the list empty. optString turns entries that are not strings into
        // their string form.
        for (int i = 0; keys != null && i < keys.length(); i++) {
            midSessionKeys.add(keys.optString(i));
        }
        mMidSessionDataManager.setMidSessionKeys(midSessionKeys);
        mMidSessionDataManager.setClikMidSessionConfigEnabled(config.optBoolean("clikMidSessionConfig"));

        // This service is the fetcher's listener, receiving configPreFetch, onConfigUpdate and
        // onConfigFetchFinished.
        mFetcher = new FirebaseRemoteConfigFetcher(serviceMap, appInfo, this, mMidSessionConfigEnabled);
        // The first load waits until setup completes. Existing user properties become custom
        // signals before the fetch starts.
        serviceMap.getService(TTPServiceManager.class).addSetupListener(services -> {
            mCustomSignalManager.setExistingUserPropertiesIfNeeded();
            mFetcher.startLoad(FirebaseRemoteConfigFetchReason.LOAD);
        });
        serviceMap.getService(TTPAppLifeCycleMgr.class).register(new AppLifeCycleOptionalListener() {
            @Override
            public void onResume(TTPSessionMgr.SessionState sessionState) {
                // Only a NEW_SESSION resume triggers a reload; other resume states leave the
                // config as it is.
                if (sessionState == TTPSessionMgr.SessionState.NEW_SESSION) {
                    mFetcher.startLoad(FirebaseRemoteConfigFetchReason.RELOAD);
                }
            }
        });
    }

    @Override
    public void logEvent(long targets, String eventName, JSONObject eventParams, boolean timed, boolean ttpInternal) {
        // Only the name and parameters are used, written as for example "adShow {...}". Targets,
        // timed and ttpInternal are ignored.
        Log.i(TAG, eventName + " " + eventParams);
    }

    @Override
    public void setUserProperties(Map<String, String> userProperties) {
        Log.i(TAG, "userProperties " + userProperties);
        // Each property is saved locally first, then sent as a custom signal pair.
        mUserPropertyManager.setUserProperties(userProperties);
        List<Pair<String, String>> signals = new ArrayList<>();
        for (Map.Entry<String, String> property : userProperties.entrySet()) {
            signals.add(new Pair<>(property.getKey(), property.getValue()));
        }
        mCustomSignalManager.setCustomSignals(signals);
    }

    @Override
    public void triggerMidSessionConfigFetch(MidSessionFetchTriggerReason reason) {
        Log.d(REMOTE_CONFIG_TAG, "triggerMidSessionConfigFetch: " + reason + ", enabled: " + mMidSessionConfigEnabled);
        // When disabled, the call leaves only the debug line above.
        if (mMidSessionConfigEnabled) {
            mFetcher.startLoad(FirebaseRemoteConfigFetchReason.MIDSESSION);
        }
    }

    @Override
    public boolean isDebugEvents() {
        return mDebugEvents;
    }

    @Override
    public void configPreFetch(JSONObject config) {
        Log.d(REMOTE_CONFIG_TAG, "configPreFetch: " + config);
    }

    /** Processed also after a failed fetch: the values held then (defaults) still reach the services. */
    @Override
    public void onConfigUpdate(JSONObject config, FirebaseRemoteConfigFetchReason reason, RemoteConfigError error) {
        // MIDSESSION goes to the mid-session manager; LOAD and RELOAD go to the full manager.
        RemoteConfigDataManager dataManager = reason == FirebaseRemoteConfigFetchReason.MIDSESSION ? mMidSessionDataManager : mDataManager;
        dataManager.manageNewConfig(config, parseError -> {
            // A fetch error takes precedence over a parse error. The Kotlin callback must return
            // Unit.
            onConfigProcessed(config, reason, dataManager, error != null ? error : parseError);
            return Unit.INSTANCE;
        });
    }

    @Override
    public void onConfigFetchFinished(double duration, boolean success, Exception exception) {
        JSONObject params = new JSONObject();
        try {
            params.put("duration", duration);
            params.put("success", success);
            if (exception != null) {
                params.put("exception", exception.getMessage());
            }
        } catch (JSONException e) {
            Log.e(TAG, "onConfigFetchFinished: " + e);
        }
        // Fetch timing and outcome are logged with target value 4.
        logEvent(4L, "remoteConfigFetch", params, false, true);
    }

    private void onConfigProcessed(JSONObject config, FirebaseRemoteConfigFetchReason reason, RemoteConfigDataManager dataManager, RemoteConfigError error) {
        // Only error-free processing leaves a mark. Mid-session success flags the health manager,
        // while a load or reload saves the raw config string.
        if (error == null) {
            if (reason == FirebaseRemoteConfigFetchReason.MIDSESSION) {
                TTPIHealthEventsManager healthEventsManager = mServiceMap.getService(TTPIHealthEventsManager.class);
                if (healthEventsManager != null) {
                    healthEventsManager.setHasMidSessionConfig(true);
                }
            } else {
                mLocalStorage.setString(LAST_GOOD_CONFIG_KEY, config.toString());
            }
        }
        // Copies the manager's metadata map into a new JSONObject, then adds the reason and any
        // error name.
        JSONObject params = new JSONObject(dataManager.getMetadataParamsForEvent());
        try {
            params.put("reason", reason.name());
            if (error != null) {
                params.put("error", error.name());
            }
        } catch (JSONException e) {
            Log.e(TAG, "onConfigProcessed: " + e);
        }
        logEvent(4L, "remoteConfigUpdate", params, false, true);

        // Read from the full-load manager whatever the reason, so the services always get that
        // manager's set.
        JSONObject parameters = mDataManager.getConfig();
        // The line that AdsExample.printRemoteConfig polls for.
        Log.i(REMOTE_CONFIG_TAG, "parameters " + parameters);
        Interstitials interstitials = mServiceMap.getService(Interstitials.class);
        // The instanceof check skips the update when the service is missing or has another
        // implementation.
        if (interstitials instanceof TTPInterstitialsServiceImpl) {
            ((TTPInterstitialsServiceImpl) interstitials).onRemoteConfigUpdate(parameters);
        }
        TTPRewardedAdsServiceImpl rewardedAds = mServiceMap.getService(TTPRewardedAdsServiceImpl.class);
        if (rewardedAds != null) {
            rewardedAds.onRemoteConfigUpdate(parameters);
        }
    }
}
