package com.privotec.ttplugins.ttpcore.interfaces.delegates;

/**
 * Tells the game the install attribution.
 */
public interface AttributionUnityMessenger {
    /**
     * The three values arrive as separate strings, so the game need not split a combined one.
     */
    void onInstallationChanged(String campaignId, String campaign, String mediaSource);
}
