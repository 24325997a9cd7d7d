/*
 * Factory for one mediation platform's ad objects: interstitial and rewarded video managers are
 * created around the caller's listener, while banner, app open and rewarded interstitial ads, and
 * the consent forwarder, come from getters.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

/**
 * Creates the ad objects of the mediation platform.
 */
public interface TTPAdsManager {
    TTPMediationProvider getMediationProvider();

    String getDefaultNetworkName();

    String getAdPlatform();

    TTPBannerAd getBannerAd();

    TTPInterstitialManager createInterstitialManager(TTPInterstitialAdListener interstitialListener);

    TTPRewardedVideoManager createRewardedVideoManager(TTPRewardedAdsListener rewardedAdsListener);

    TTPAppOpenAd getAppOpenAd(boolean isPreloading);

    TTPRewardedInterstitialAd getRewardedInterstitialAd();

    TTPForwardConsent getForwardConsent();

    boolean shouldCacheOnShow();

    void setCpmKeywordForRequest(float cpm);

    boolean canCacheWithoutInternet();
}
