/*
 * Game-facing interstitial callbacks that carry only the network name and error text, plus
 * revenue, ILRD parameters as one string, and a request to disable ads.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

/**
 * Interstitial events told to the game.
 */
public interface TTPInterstitialEventsListener {
    void onAdLoaded(String adNetwork);

    void onAdRevenueReceived(double revenue);

    void onAdFailedToLoad(String adNetwork, String error);

    void onAdShown(String adNetwork);

    void onAdClosed(String adNetwork);

    void onAdClicked(String adNetwork);

    void onAdFailedToShow(String adNetwork, String errorMessage);

    void onILRD(String ilrdParameters);

    void disableAd();
}
