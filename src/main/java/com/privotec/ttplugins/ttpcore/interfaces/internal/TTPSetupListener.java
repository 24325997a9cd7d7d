package com.privotec.ttplugins.ttpcore.interfaces.internal;

import com.privotec.ttplugins.ttpcore.TTPServiceManager;

/**
 * Told once every service has been created and registered.
 */
public interface TTPSetupListener {
    /**
     * AdsStartTest checks that each listener gets this call once per setup.
     */
    void onSetupComplete(TTPServiceManager.ServiceMap serviceMap);
}
