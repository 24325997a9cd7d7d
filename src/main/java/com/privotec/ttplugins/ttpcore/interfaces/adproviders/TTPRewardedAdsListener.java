/*
 * Per-ad callbacks for rewarded videos, most of them keyed by location: load with revenue, ad unit
 * and waterfall flag, readiness, failure, show, close, click, ILRD and paid revenue, ad requests,
 * and disabling one location.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

/**
 * Events of the rewarded ads of a TTPRewardedVideoManager.
 */
public interface TTPRewardedAdsListener {
    void onLoaded(TTPAd ad, Double revenue, String location, String adUnitId, boolean isWaterfall);

    void onAdIsReady(String adNetworkName, String location);

    void onAdRevenueReceived(double revenue);

    /**
     * Unlike the interstitial listener, isLastAdUnit and isWaterfall are primitive here, so they
     * can never be null.
     */
    void onFailedToLoad(TTPAd ad, String errorMessage, String location, String adUnitId, boolean isLastAdUnit, boolean isWaterfall);

    void onAdIsNotReady(String error, String adNetworkName, String location);

    void onShown(TTPAd ad);

    void onClosed(TTPAd ad);

    void onClick(TTPAd ad);

    void onILRDDataReceived(TTPAd ad, TTPILRDData ilrdData);

    void onILRDDataReceived(TTPAd ad, TTPILRDData ilrdData, String adUnitId);

    void onShowFailed(TTPAd ad, String errorMessage, String adUnitId);

    void onAdRevenuePaid(TTPAd ad, TTPILRDData ilrdData);

    void sendAdRequest(String adUnitId, String adRequestId);

    void disableAd(String location);
}
