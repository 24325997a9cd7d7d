/*
 * Callbacks of one rewarded interstitial ad: load with revenue, failure, show, close, click, ILRD
 * and paid revenue; onShowFailed gets only the message and no ad.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

/**
 * Events of one rewarded interstitial ad.
 */
public interface TTPRewardedInterstitialAdListener {
    void onLoaded(TTPAd ad, Double revenue);

    void onAdRevenueReceived(double revenue);

    void onFailedToLoad(TTPAd ad, String errorMessage);

    void onShown(TTPAd ad);

    void onClosed(TTPAd ad);

    void onClick(TTPAd ad);

    void onILRDDataReceived(TTPAd ad, TTPILRDData ilrdData);

    void onAdRevenuePaid(TTPAd ad, TTPILRDData ilrdData);

    void onShowFailed(String errorMessage);
}
