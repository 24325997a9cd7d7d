/*
 * Game-facing banner events; load, failure and ILRD carry a string, the rest carry nothing.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

/**
 * Banner events told to the game.
 */
public interface TTPBannersListener {
    void onAdLoaded(String adNetwork);

    void onAdFailedToLoad(String errorMessage);

    void onAdOpened();

    void onAdClosed();

    void onAdClicked();

    void onILRD(String ilrdParameters);

    void disablePendingResponse();
}
