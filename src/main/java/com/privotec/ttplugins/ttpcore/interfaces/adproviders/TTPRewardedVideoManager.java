package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

import com.privotec.ttplugins.ttpcore.enums.TTPRvMode;

import org.json.JSONObject;

import java.util.List;

/**
 * Caches and shows rewarded videos per location.
 */
public interface TTPRewardedVideoManager {
    void defaultRemoteConfigurationPassed();

    void setConfiguration(TTPRvMode mode);

    void updateLocationsConfiguration(JSONObject configuration);

    List<String> getLocationsWithTheSameKey(String location);

    void startCaching();

    /**
     * Each location is asked for separately; one loaded location says nothing of the others.
     */
    boolean isLoaded(String location);

    /** The ad being shown, or null. */
    TTPAd getShownRewardedAd();

    /**
     * The reward listener comes with each show, so each show may report to a different caller.
     */
    void show(String location, TTPEarnedRewardListener listener);

    /** Location of the ad being shown, "default" when none. */
    String getLocation();
}
