/*
 * Entry point to the ad provider: a mediation listener is registered with it, and one provider per
 * ad format comes from its getters, alongside the mediation-started flag and two caching flags.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

/**
 * Ad provider service: the per-format providers and the mediation state.
 */
public interface TTPAdProvider {
    boolean isMediationInitiated();

    boolean shouldCacheOnShow();

    boolean canCacheWithoutInternet();

    void register(TTPMediationListener mediationListener);

    TTPInterstitialsProvider getInterstitialAdsProvider();

    TTPAppOpenProvider getAppOpenProvider();

    TTPBannersAdProvider getBannersAdProvider();

    TTPRewardedAdsProvider getRewardedAdsProvider();

    TTPRewardedInterstitialsProvider getRewardedInterstitialsProvider();
}
