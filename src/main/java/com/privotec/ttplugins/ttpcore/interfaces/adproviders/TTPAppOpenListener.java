/*
 * Game-facing app open events, reduced to the network name, an error text, or ILRD parameters as
 * one string.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

/**
 * App open events told to the game.
 */
public interface TTPAppOpenListener {
    void onAdLoaded(String adNetwork);

    void onAdFailedToLoad(String adNetwork, String errorMessage);

    void onAdShown(String adNetwork);

    void onAdClosed(String adNetwork);

    void onAdClicked(String adNetwork);

    void onILRD(String ilrdParameters);

    void onAdFailedToShow(String errorMessage);
}
