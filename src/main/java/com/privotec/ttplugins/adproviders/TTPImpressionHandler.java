/*
 * Builds and logs the analytics events for shows of one ad type, fixed when the handler is
 * constructed. Location and interstitial mode are mutable state the caller sets before a show, and
 * they are stamped onto each adShow, custom_ad_impression and adShowFailed event. handleImpression
 * builds two separate parameter objects, logs both through the Analytics service and then tells
 * ClikOffer when that service exists. Services are looked up on each call, so events are dropped
 * quietly while Analytics is absent.
 */
package com.privotec.ttplugins.adproviders;

import android.util.Log;

import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.clikinfo.ClikOffer;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;
import com.privotec.ttplugins.ttpcore.interfaces.TTPInterstitialRvMode;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAd;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPILRDData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports the shows of one ad type: the "adShow" and "custom_ad_impression" events, the ILRD
 * parameters for the game, show failures, and each watched ad to ClikOffer.
 */
public class TTPImpressionHandler {
    private static final String TAG = "TTPImpressionHandler";

    private final TTPServiceManager.ServiceMap mServiceMap;
    private final TTPAdType mAdType;
    /**
     * Reported as "NA" until the caller sets a location.
     */
    private String mLocation = "NA";
    /**
     * While null, events carry no interMode key.
     */
    private TTPInterstitialRvMode mInterMode;

    public TTPImpressionHandler(TTPServiceManager.ServiceMap serviceMap, TTPAdType adType) {
        mServiceMap = serviceMap;
        mAdType = adType;
    }

    public String getLocation() {
        return mLocation;
    }

    public void setLocation(String location) {
        mLocation = location;
    }

    public TTPInterstitialRvMode getInterMode() {
        return mInterMode;
    }

    public void setInterMode(TTPInterstitialRvMode interMode) {
        mInterMode = interMode;
    }

    public void handleImpression(TTPAd ad, TTPILRDData ilrdData) {
        handleImpression(ad, ilrdData, null);
    }

    public void handleImpression(TTPAd ad, TTPILRDData ilrdData, String adUnitId) {
        JSONObject adShow = getAdShowEventParameters(ad);
        JSONObject impression = createFirebaseCustomAdImpressionEvent(ilrdData, ad);
        // The two objects are built independently, so the ad unit id has to be added to each one.
        if (adUnitId != null) {
            put(adShow, "adUnitId", adUnitId);
            put(impression, "adUnitId", adUnitId);
        }
        // adShow is always logged before custom_ad_impression.
        logEvent("adShow", adShow);
        logEvent("custom_ad_impression", impression);
        // Looked up here: the ClikOffer service is registered after the ad providers.
        ClikOffer clikOffer = mServiceMap.getService(ClikOffer.class);
        if (clikOffer != null) {
            clikOffer.trackAdWatched(mAdType);
        }
    }

    /**
     * The shown ad's details with the ad type, location and interstitial mode; without an ad, only
     * the last three.
     */
    public JSONObject getAdShowEventParameters(TTPAd ad) {
        // Without an ad, the object starts empty and gets only adType, location and, if set,
        // interMode.
        JSONObject params = ad == null ? new JSONObject() : TTPAdProviderUtils.createParamsForEvent(ad);
        if (ad != null) {
            put(params, "adProvider", ad.getAdNetwork());
            // A null request id is sent as "NA".
            put(params, "adRequestId", ad.getAdRequestId() == null ? "NA" : ad.getAdRequestId());
        }
        put(params, "adType", TTPAdProviderUtils.adShowAdType(mAdType));
        put(params, "location", mLocation);
        if (mInterMode != null) {
            put(params, "interMode", mInterMode.name());
        }
        return params;
    }

    /**
     * The adShow parameters with the impression's revenue when ILRD data is given.
     */
    public JSONObject createFirebaseCustomAdImpressionEvent(TTPILRDData ilrdData, TTPAd ad) {
        // Starts from a fresh adShow object, so adding revenue does not touch the adShow event.
        JSONObject params = getAdShowEventParameters(ad);
        if (ilrdData != null) {
            // Revenue is stored as a double, whatever numeric type getRevenue returns.
            put(params, "value", (double) ilrdData.getRevenue());
            put(params, "currency", ilrdData.getCurrency());
            put(params, "precision", ilrdData.getPrecision());
        }
        return params;
    }

    /**
     * The ILRD data as a JSON string for the game.
     */
    public String createILRDParametersForUnity(TTPILRDData ilrdData, String adNetwork) {
        // ilrdData is dereferenced here without a null check, unlike in
        // createFirebaseCustomAdImpressionEvent.
        JSONObject params = new JSONObject();
        put(params, "adType", TTPAdProviderUtils.adShowAdType(mAdType));
        put(params, "adNetwork", adNetwork);
        put(params, "location", mLocation);
        put(params, "revenue", (double) ilrdData.getRevenue());
        put(params, "currency", ilrdData.getCurrency());
        put(params, "precision", ilrdData.getPrecision());
        put(params, "creativeId", ilrdData.getCreativeId());
        put(params, "networkPlacement", ilrdData.getNetworkPlacement());
        put(params, "placement", ilrdData.getPlacement());
        put(params, "adUnitId", ilrdData.getAdUnitId());
        return params.toString();
    }

    public void sendAdShowFailedEvent(TTPAdType adType, String errorMessage) {
        sendAdShowFailedEvent(adType, errorMessage, null);
    }

    /**
     * Uses the adType passed in rather than mAdType, so one handler can report a failure for
     * another type.
     */
    public void sendAdShowFailedEvent(TTPAdType adType, String errorMessage, String adUnitId) {
        JSONObject params = new JSONObject();
        put(params, "adType", TTPAdProviderUtils.adShowAdType(adType));
        put(params, "location", mLocation);
        put(params, "errorMessage", errorMessage == null ? "NA" : errorMessage);
        if (adUnitId != null) {
            put(params, "adUnitId", adUnitId);
        }
        logEvent("adShowFailed", params);
    }

    private void logEvent(String eventName, JSONObject params) {
        Analytics analytics = mServiceMap.getService(Analytics.class);
        if (analytics != null) {
            // Every event from this class goes with target value 1, not timed and marked internal.
            analytics.logEvent(1L, eventName, params, false, true);
        }
    }

    /**
     * A JSONException drops only that key and logs it; for example, JSONObject.put rejects a NaN
     * double.
     */
    private static void put(JSONObject params, String key, Object value) {
        try {
            params.put(key, value);
        } catch (JSONException e) {
            Log.e(TAG, "put " + key + ": " + e);
        }
    }
}
