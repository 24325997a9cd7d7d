/*
 * Provider-side rewarded video contract: the mode and per-location configuration from a
 * JSONObject, caching, loaded checks and showing per location, an events listener and a separate
 * reward listener.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

import com.privotec.ttplugins.ttpcore.enums.TTPRvMode;

import org.json.JSONObject;

import java.util.List;

/**
 * Rewarded videos of the ad provider.
 */
public interface TTPRewardedAdsProvider {
    void defaultRemoteConfigurationPassed();

    void setConfiguration(TTPRvMode mode);

    List<String> getLocationsWithTheSameKey(String location);

    void updateLocationsConfiguration(JSONObject configuration);

    void show(String location);

    void startCaching();

    void setListener(TTPRewardedVideoEventsListener listener);

    void setRewardListener(TTPEarnedRewardListener listener);

    boolean loaded(String location);
}
