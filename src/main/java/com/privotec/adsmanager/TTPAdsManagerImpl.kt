/*
 * Acts as the MAX-backed ads manager that the core plugin asks for providers and ad objects. The
 * mediation provider and forward-consent handler are built once at construction, and the same
 * instances are returned on every call. Each banner, app-open and rewarded-interstitial getter,
 * and each interstitial or rewarded-video factory, creates a new object bound to the same service
 * map. Keyword and CPM requests only log, and the keyword list is reported as null.
 */
package com.privotec.adsmanager

import android.util.Log
import com.privotec.adsmanager.adtypeimpls.TTPAppOpenAdImpl
import com.privotec.adsmanager.adtypeimpls.TTPBannerAdImpl
import com.privotec.adsmanager.adtypeimpls.TTPRewardedInterstitialAdImpl
import com.privotec.adsmanager.adtypeimpls.interstitial.TTPInterstitialManagerImpl
import com.privotec.adsmanager.adtypeimpls.rewardedVideo.TTPRewardedVideoManagerImpl
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdsManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAppOpenAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPBannerAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPForwardConsent
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialAdListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPMediationProvider
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRequestKeywords
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAdsListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedInterstitialAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedVideoManager
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPService
import org.json.JSONObject

class TTPAdsManagerImpl(serviceMap: TTPServiceManager.ServiceMap, globalConfig: JSONObject?): TTPAdsManager, TTPService, TTPRequestKeywords {
    companion object {
        /**
         * The same string that TTPAdmobBaseAd uses as its fallback network name.
         */
        const val DEFAULT_NETWORK = "max-unknown"
    }

    private var mMediationProvider: TTPMediationProvider
    private var mForwardConsent: TTPForwardConsent
    /**
     * Kept so every factory method hands the same service map to the ad objects it creates.
     */
    private var mServiceMap: TTPServiceManager.ServiceMap

    init {
        // Created once here, so getMediationProvider and getForwardConsent always return these
        // shared instances.
        mMediationProvider = TTPMediationProviderImpl(serviceMap)
        mForwardConsent = TTPForwardConsentImpl(serviceMap)
        mServiceMap = serviceMap
    }

    override fun getMediationProvider(): TTPMediationProvider {
        return mMediationProvider
    }

    override fun getServiceVersion(): String {
        return "none"
    }

    override fun getDefaultNetworkName(): String {
        return DEFAULT_NETWORK
    }

    override fun getAdPlatform(): String {
        return "max"
    }

    /**
     * Returns a new banner object on each call, so callers must keep the one they get.
     */
    override fun getBannerAd(): TTPBannerAd {
        return TTPBannerAdImpl(mServiceMap)
    }

    /**
     * The listener goes to the new manager, so each manager reports to the listener it was created
     * with.
     */
    override fun createInterstitialManager(interstitialListener: TTPInterstitialAdListener): TTPInterstitialManager {
        return TTPInterstitialManagerImpl(mServiceMap, interstitialListener)
    }

    override fun createRewardedVideoManager(rewardedAdsListener: TTPRewardedAdsListener): TTPRewardedVideoManager {
        return TTPRewardedVideoManagerImpl(mServiceMap, rewardedAdsListener)
    }

    /**
     * Each call constructs a new app-open ad bound to the stored service map.
     */
    override fun getAppOpenAd(isPreloading: Boolean): TTPAppOpenAd {
        return TTPAppOpenAdImpl(mServiceMap)
    }

    override fun getRewardedInterstitialAd(): TTPRewardedInterstitialAd {
        return TTPRewardedInterstitialAdImpl(mServiceMap)
    }

    override fun getForwardConsent(): TTPForwardConsent {
        return mForwardConsent
    }

    /**
     * Only logs; the key and value are discarded.
     */
    override fun setKeywordForRequest(keyword: String, value: String) {
        Log.d("TTPAdsManagerImpl", "setKeywordForRequest: Not implemented for this mediation provider")
    }

    override fun getKeywordsKeyValueList(): MutableList<String>? {
        // Keywords are not supported by this mediation provider
        return null
    }

    /**
     * Reports that ads are not re-cached when one is shown.
     */
    override fun shouldCacheOnShow(): Boolean {
        return false
    }

    /**
     * Only logs; the CPM value is discarded.
     */
    override fun setCpmKeywordForRequest(cpm: Float) {
        Log.d("TTPAdsManagerImpl", "setCpmKeywordForRequest: Not implemented for this mediation provider")

    }

    /**
     * Reports that caching may be attempted while offline.
     */
    override fun canCacheWithoutInternet(): Boolean {
        return true
    }
}
