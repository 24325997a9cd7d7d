/*
 * Game-facing rewarded interstitial callbacks keyed by network name, plus ILRD as a string and the
 * earned reward's amount, label and network; show failures carry only the message.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

/**
 * Rewarded interstitial events told to the game.
 */
public interface TTPRewardedInterstitialsListener {
    void onAdLoaded(String adNetwork);

    void onAdFailedToLoad(String adNetwork, String errorMessage);

    void onAdShown(String adNetwork);

    void onAdClosed(String adNetwork);

    void onAdClicked(String adNetwork);

    void onILRD(String ilrdParameters);

    void onAdFailedToShow(String errorMessage);

    void onUserEarnedReward(int amount, String label, String adNetwork);
}
