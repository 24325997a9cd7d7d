package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

/**
 * Told once the mediation has been initialised.
 */
public interface TTPMediationListener {
    /**
     * Has no success flag, unlike TTPMediationProviderListener.onInit.
     */
    void onMediationInit();
}
