/*
 * Game-facing rewarded video callbacks; most of them carry the location as well as the network,
 * but onAdClicked and onAdRevenueReceived carry none, and disableAd takes only the location.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

/**
 * Rewarded video events told to the game.
 */
public interface TTPRewardedVideoEventsListener {
    void onAdLoaded(String adNetwork, String location);

    void onAdRevenueReceived(double revenue);

    void onAdFailedToLoad(String adNetwork, String error, String location);

    void onAdShown(String adNetwork, String location);

    void onAdClosed(String adNetwork, String location);

    void onAdClicked(String adNetwork);

    void onAdFailedToShow(String adNetwork, String errorMessage, String location);

    void onILRD(String ilrdParameters);

    void disableAd(String location);
}
