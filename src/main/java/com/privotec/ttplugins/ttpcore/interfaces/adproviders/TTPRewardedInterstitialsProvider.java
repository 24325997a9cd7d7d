/*
 * Provider-side rewarded interstitial contract: load by key, show at a location, report the loaded
 * state and the network, and build JSON for the ad show and Firebase impression events.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

import org.json.JSONObject;

/**
 * Rewarded interstitials of the ad provider.
 */
public interface TTPRewardedInterstitialsProvider {
    void loadAd(String key);

    void show(String location);

    String getAdNetwork();

    void setListener(TTPRewardedInterstitialsListener listener);

    boolean loaded();

    JSONObject getAdShowEventParameters();

    JSONObject createFirebaseAdImpressionEvent();
}
