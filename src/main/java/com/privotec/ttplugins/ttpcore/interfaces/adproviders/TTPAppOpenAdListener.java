/*
 * Callbacks from one app open ad to the code that owns it; most pass the ad, and revenue arrives
 * as a load value, a bare amount or ILRD data.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

/**
 * Events of one app open ad.
 */
public interface TTPAppOpenAdListener {
    /**
     * Revenue is a boxed Double, so it may be null.
     */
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
