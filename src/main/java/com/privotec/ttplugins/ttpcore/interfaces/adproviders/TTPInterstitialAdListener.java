/*
 * Lists the per-ad callbacks: load with revenue and ad unit, readiness by network name, show,
 * close, click, load and show failures, ILRD and paid revenue data, ad requests by unit and
 * request id, and disabling the ad.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

import org.jetbrains.annotations.Nullable;

/**
 * Events of the interstitial ads of a TTPInterstitialManager.
 */
public interface TTPInterstitialAdListener {
    /**
     * isWaterfall is a nullable Boolean, and so is isLastAdUnit in onFailedToLoad, so unboxing
     * either without a null check can throw.
     */
    void onLoaded(TTPAd ad, Double revenue, String adUnitId, @Nullable Boolean isWaterfall);

    void onAdIsReady(String adNetworkName);

    void onAdRevenueReceived(double revenue);

    void onFailedToLoad(TTPAd ad, String errorMessage, String adUnitId, @Nullable Boolean isLastAdUnit);

    void onAdIsNotReady(String error, String adNetworkName);

    void onShown(TTPAd ad);

    void onClosed(TTPAd ad);

    void onClick(TTPAd ad);

    void onILRDDataReceived(TTPAd ad, TTPILRDData ilrdData);

    void onILRDDataReceived(TTPAd ad, TTPILRDData ilrdData, String adUnitId);

    void onShowFailed(TTPAd ad, String errorMessage, String adUnitId);

    void onAdRevenuePaid(TTPAd ad, TTPILRDData ilrdData);

    void sendAdRequest(String adUnitId, String adRequestId);

    void disableAd();
}
