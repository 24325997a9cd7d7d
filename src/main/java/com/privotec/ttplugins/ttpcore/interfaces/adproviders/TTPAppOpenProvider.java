/*
 * The provider's app open ad: it loads with a key, shows, and reports its loaded state, network
 * and event parameters, and the game is told through the listener set here.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

/**
 * App open ads of the ad provider.
 */
public interface TTPAppOpenProvider {
    void loadAd(String key, @Nullable Boolean landscape, @Nullable Boolean gotConsent);

    void show();

    String getAdNetwork();

    void setListener(TTPAppOpenListener appOpenListener);

    boolean loaded();

    JSONObject getAdShowEventParameters();

    JSONObject createFirebaseAdImpressionEvent();

    boolean shouldWaitForMediationInit();

    void setPreloadNumberOfAds(int preloadNumOfAds);
}
