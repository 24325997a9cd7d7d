package com.privotec.ttplugins.ttpcore;

import android.app.Activity;

import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration;
import com.privotec.ttplugins.ttpcore.common.TTPConnectivityManager;
import com.privotec.ttplugins.ttpcore.common.TTPErrorCenter;
import com.privotec.ttplugins.ttpcore.common.TTPGameTimeManager;
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage;
import com.privotec.ttplugins.ttpcore.common.httpconnector.TTPHttpConnectorFactory;
import com.privotec.ttplugins.ttpcore.interfaces.TTPILocalStorage;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPSetupListener;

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
        private final Map<Class<?>, Object> mServices = new HashMap<>();

        /** Null when no service is registered under this class. */
        public <T> T getService(Class<T> serviceClass) {
            return serviceClass.cast(mServices.get(serviceClass));
        }

        public <T> void addService(Class<T> serviceClass, T service) {
            mServices.put(serviceClass, service);
        }
    }

    private final ServiceMap mServiceMap = new ServiceMap();
    private final List<TTPSetupListener> mSetupListeners = new ArrayList<>();

    public TTPServiceManager(Activity activity) {
        TTPErrorCenter.Companion.sharedInstance().setContext(activity);

        // Core services. Later ones may look up earlier ones, so the order matters.
        mServiceMap.addService(TTPServiceManager.class, this);
        TTPAppInfo appInfo = new TTPAppInfo(activity);
        mServiceMap.addService(TTPAppInfo.class, appInfo);
        mServiceMap.addService(TTPConfiguration.class, new TTPConfiguration(appInfo));
        TTPLocalStorage localStorage = new TTPLocalStorage(activity);
        mServiceMap.addService(TTPLocalStorage.class, localStorage);
        mServiceMap.addService(TTPILocalStorage.class, localStorage);
        mServiceMap.addService(TTPConnectivityManager.class, new TTPConnectivityManager(activity));
        mServiceMap.addService(TTPGameTimeManager.class, new TTPGameTimeManager(localStorage));
        mServiceMap.addService(TTPHttpConnectorFactory.class, new TTPHttpConnectorFactory());
        TTPSessionMgr sessionMgr = new TTPSessionMgr(localStorage);
        mServiceMap.addService(TTPSessionMgr.class, sessionMgr);
        mServiceMap.addService(TTPAppLifeCycleMgr.class, new TTPAppLifeCycleMgr(activity, sessionMgr));

        // Ad services: created and registered here, after the core services.

        for (TTPSetupListener listener : new ArrayList<>(mSetupListeners)) {
            listener.onSetupComplete(mServiceMap);
        }
    }

    public ServiceMap getServiceMap() {
        return mServiceMap;
    }

    public void addSetupListener(TTPSetupListener listener) {
        mSetupListeners.add(listener);
    }
}
