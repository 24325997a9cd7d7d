/*
 * Callbacks from one banner ad to its owner; disablePendingResponse is the only one that passes no
 * ad or error.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

/**
 * Events of one banner ad.
 */
public interface TTPBannerAdListener {
    void onLoaded(TTPAd ad, Double revenue);

    void onFailedToLoad(TTPAd ad, String errorMessage);

    void onShown(TTPAd ad);

    void onClosed(TTPAd ad);

    void onClick(TTPAd ad);

    void onILRDDataReceived(TTPAd ad, TTPILRDData ilrdData);

    void disablePendingResponse();
}
