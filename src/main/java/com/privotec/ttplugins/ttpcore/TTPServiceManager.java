/*
 * Builds every plugin service when constructed with the game's activity, registering each one in a
 * ServiceMap keyed by class so the services can find one another. Construction order carries the
 * dependencies: core services first, then privacy, analytics and AppsFlyer, then health, ads
 * manager, ad provider, interstitials and rewarded ads, and finally clik info and attribution. A
 * service that needs something registered later adds a setup listener during its own construction.
 * Those listeners run once, at the end of the constructor, with the complete map. Before any
 * service is built, the error center receives the activity and two stopwatch timers start.
 */
package com.privotec.ttplugins.ttpcore;

import android.app.Activity;

import com.privotec.adsmanager.TTPAdsManagerImpl;
import com.privotec.ttplugins.adproviders.TTPAdProviderImpl;
import com.privotec.ttplugins.analytics.TTPAnalyticsImpl;
import com.privotec.ttplugins.appsflyer.TTPAppsFlyerImpl;
import com.privotec.ttplugins.privacysettings.TTPPrivacySettingsImpl;
import com.privotec.ttplugins.tt_plugins_interstitials.TTPInterstitialsServiceImpl;
import com.privotec.ttplugins.tt_plugins_rewardedads.TTPRewardedAdsServiceImpl;
import com.privotec.ttplugins.ttpcore.clikinfo.ClikInfoUnityBridge;
import com.privotec.ttplugins.ttpcore.clikinfo.ClikOffer;
import com.privotec.ttplugins.ttpcore.clikinfo.TTPClikInfoService;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPAttribution;
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration;
import com.privotec.ttplugins.ttpcore.common.TTPConnectivityManager;
import com.privotec.ttplugins.ttpcore.common.TTPErrorCenter;
import com.privotec.ttplugins.ttpcore.common.TTPGameTimeManager;
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage;
import com.privotec.ttplugins.ttpcore.common.httpconnector.TTPHttpConnectorFactory;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;
import com.privotec.ttplugins.ttpcore.interfaces.AppsFlyer;
import com.privotec.ttplugins.ttpcore.interfaces.Interstitials;
import com.privotec.ttplugins.ttpcore.interfaces.PrivacySettings;
import com.privotec.ttplugins.ttpcore.interfaces.TTPIHealthEventsManager;
import com.privotec.ttplugins.ttpcore.interfaces.TTPILocalStorage;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdProvider;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdsManager;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPSetupListener;
import com.privotec.ttplugins.ttpcore.stopwatch.Stopwatch;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Created with the game's activity: creates the services, registers them in its ServiceMap, then
 * calls the setup listeners the services added while they were created.
 */
public class TTPServiceManager {

    /** The services, looked up by the class or interface they were registered under. */
    public static class ServiceMap {
        /**
         * A plain HashMap without locking. Each class maps to one instance, and adding a class
         * again replaces the earlier service.
         */
        private final Map<Class<?>, Object> mServices = new HashMap<>();

        /** Null when no service is registered under this class. */
        public <T> T getService(Class<T> serviceClass) {
            // Lookup matches the exact registered class only, not a supertype or subtype;
            // Class.cast checks the stored instance against it.
            return serviceClass.cast(mServices.get(serviceClass));
        }

        /**
         * A service registered under two classes, as local storage and the clik info service are,
         * is found by either one.
         */
        public <T> void addService(Class<T> serviceClass, T service) {
            mServices.put(serviceClass, service);
        }
    }

    private final ServiceMap mServiceMap = new ServiceMap();
    private final List<TTPSetupListener> mSetupListeners = new ArrayList<>();

    public TTPServiceManager(Activity activity) {
        // Set before any service is built.
        TTPErrorCenter.Companion.sharedInstance().setContext(activity);
        // Stopped by the ad provider's timing events at the first loaded ad of each type.
        Stopwatch.Companion.getStopwatchInstance().start("TTPSetupToFirstInter");
        Stopwatch.Companion.getStopwatchInstance().start("TTPSetupToFirstRv");

        // Core services. Later ones may look up earlier ones, so the order matters.
        mServiceMap.addService(TTPServiceManager.class, this);
        TTPAppInfo appInfo = new TTPAppInfo(activity);
        mServiceMap.addService(TTPAppInfo.class, appInfo);
        // Built from the app info, so it must come after it.
        mServiceMap.addService(TTPConfiguration.class, new TTPConfiguration(appInfo));
        TTPLocalStorage localStorage = new TTPLocalStorage(activity);
        mServiceMap.addService(TTPLocalStorage.class, localStorage);
        // The same instance is stored under both the concrete class and the interface, so a lookup
        // by either finds it.
        mServiceMap.addService(TTPILocalStorage.class, localStorage);
        mServiceMap.addService(TTPConnectivityManager.class, new TTPConnectivityManager(activity));
        mServiceMap.addService(TTPGameTimeManager.class, new TTPGameTimeManager(localStorage));
        mServiceMap.addService(TTPHttpConnectorFactory.class, new TTPHttpConnectorFactory());
        // Creating the session manager starts a session and increments the stored session counter
        // once for each service manager built.
        TTPSessionMgr sessionMgr = new TTPSessionMgr(localStorage);
        mServiceMap.addService(TTPSessionMgr.class, sessionMgr);
        // Receives this same session manager, so a resume after a long pause updates the counter
        // the map holds.
        mServiceMap.addService(TTPAppLifeCycleMgr.class, new TTPAppLifeCycleMgr(activity, sessionMgr));

        mServiceMap.addService(PrivacySettings.class, new TTPPrivacySettingsImpl(activity));
        // Given the map itself, so its later lookups also see services registered after it.
        mServiceMap.addService(Analytics.class, new TTPAnalyticsImpl(mServiceMap));
        mServiceMap.addService(AppsFlyer.class, new TTPAppsFlyerImpl());

        // Ad services: the ads manager first, since the ad provider reads it. The ad providers
        // read the AppsFlyer and health services when they are created.
        TTPConfiguration configuration = mServiceMap.getService(TTPConfiguration.class);
        // Registered before the interstitial and rewarded services, whose setup listeners send
        // keys and waterfalls to it.
        mServiceMap.addService(TTPIHealthEventsManager.class, new TTPHealthEventsManager(mServiceMap, configuration));
        // The global section is read once and shared by the ads manager and the ad provider.
        JSONObject globalConfig = configuration.getConfiguration("global");
        mServiceMap.addService(TTPAdsManager.class, new TTPAdsManagerImpl(mServiceMap, globalConfig));
        mServiceMap.addService(TTPAdProvider.class, new TTPAdProviderImpl(mServiceMap, globalConfig));
        // Both ad services look up TTPAdProvider in their constructors, so they must follow it.
        mServiceMap.addService(Interstitials.class, new TTPInterstitialsServiceImpl(mServiceMap));
        // Registered under its concrete class, which is the class the interstitials service looks
        // up to pass on revenue.
        mServiceMap.addService(TTPRewardedAdsServiceImpl.class, new TTPRewardedAdsServiceImpl(mServiceMap));

        // One instance answers both clik interfaces.
        TTPClikInfoService clikInfoService = new TTPClikInfoService(mServiceMap);
        mServiceMap.addService(ClikOffer.class, clikInfoService);
        mServiceMap.addService(ClikInfoUnityBridge.class, clikInfoService);
        mServiceMap.addService(TTPAttribution.class, new TTPAttribution(mServiceMap, configuration));

        // Iterates over a copy, so a listener that adds another setup listener does not break the
        // loop; the newly added one is not called.
        for (TTPSetupListener listener : new ArrayList<>(mSetupListeners)) {
            listener.onSetupComplete(mServiceMap);
        }
    }

    /**
     * Holds every service once the constructor has returned.
     */
    public ServiceMap getServiceMap() {
        return mServiceMap;
    }

    /**
     * Only listeners added during construction are called. One added afterwards is stored but not
     * run.
     */
    public void addSetupListener(TTPSetupListener listener) {
        mSetupListeners.add(listener);
    }
}
