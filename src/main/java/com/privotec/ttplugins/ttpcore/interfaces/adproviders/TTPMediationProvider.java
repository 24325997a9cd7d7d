/*
 * Starts mediation and reports success or failure through the nested onInit listener; also sets
 * the child-directed, UA and test-device options and says whether app open waits for init.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

import java.util.List;

/**
 * Initialises and configures the mediation SDK.
 */
public interface TTPMediationProvider {
    void initializeMediation(TTPMediationProviderListener listener);

    boolean appOpenShouldWaitForMedInit();

    void setMobileAsConfig(boolean tagForChildDirectedTreatment, boolean isUA, List<String> testDevices);

    interface TTPMediationProviderListener {
        void onInit(boolean success);
    }
}
