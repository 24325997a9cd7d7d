/*
 * A TTPAd that takes its own event listener and shows on an Activity, reporting the reward to a
 * TTPEarnedRewardListener.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

import android.app.Activity;

/**
 * One rewarded interstitial ad.
 */
public interface TTPRewardedInterstitialAd extends TTPAd {
    void setAdListener(TTPRewardedInterstitialAdListener listener);

    void show(Activity activity, TTPEarnedRewardListener listener);
}
