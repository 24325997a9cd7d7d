/*
 * Wraps the rewarded interstitial ad supplied by TTPAdsManager, turns its lifecycle callbacks into
 * analytics events sent through TTPAdProviderInternal and TTPImpressionHandler, and forwards them
 * to one external listener. loadAd must run before show, loaded or getAdNetwork can act on a real
 * ad. Until then show does nothing, loaded returns false and the network name falls back to the
 * manager's default. Each load replaces the stored ad and tags its request, loaded and failed
 * events with a fresh random id. show writes the placement location into the shared impression
 * handler, so later impression and show-failed events carry it.
 */
package com.privotec.ttplugins.adproviders.rewardedinter

import android.app.Activity
import android.util.Log

import com.privotec.ttplugins.adproviders.TTPAdProviderInternal
import com.privotec.ttplugins.adproviders.TTPImpressionHandler
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdsManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPILRDData
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedInterstitialAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedInterstitialAdListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedInterstitialsListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedInterstitialsProvider

import java.util.UUID

import org.json.JSONObject

/**
 * Admob implementation of rewarded interstitial ads provider
 */
internal class AdmobRewardedInterstitialsProvider(serviceMap: TTPServiceManager.ServiceMap, private val adProvider: TTPAdProviderInternal): TTPRewardedInterstitialsProvider {

    companion object {
        private const val TAG = "AdmobRewardedInterstitialsProvider"
    }

    private lateinit var activity: Activity

    private var rewardedInterstitialAd: TTPRewardedInterstitialAd? = null
    private var adType = TTPAdType.REWARDED_INTERSTITIAL
    private var rewardedInterstitialListener: TTPRewardedInterstitialsListener? = null

    /**
     * Property initializers run in declaration order, so adType is already set to
     * REWARDED_INTERSTITIAL when the handler is built here.
     */
    private var impressionHandler = TTPImpressionHandler(serviceMap, adType)

    private lateinit var adsManager: TTPAdsManager

    /**
     * Both services are resolved once at construction, and every later show uses the activity
     * captured here.
     */
    init {
        activity = serviceMap.getService(TTPAppInfo::class.java).activity
        adsManager = serviceMap.getService(TTPAdsManager::class.java)
    }

    override fun loadAd(key: String) {
        Log.d(TAG, "loadAd::key=$key")

        rewardedInterstitialAd = adsManager.getRewardedInterstitialAd()
        // The lambda captures this id, so the request event and the later loaded or failed event
        // carry the same value.
        val adRequestId = UUID.randomUUID().toString()
        rewardedInterstitialAd?.setAdListener(object: TTPRewardedInterstitialAdListener {
            override fun onAdRevenueReceived(revenue: Double) {
            }

            override fun onLoaded(ad: TTPAd, revenue: Double?) {
                Log.d(TAG, "loadAd::onAdLoaded: ")
                // The id is set on the ad before the events are sent, so the ready event can be
                // matched to its request.
                ad.adRequestId = adRequestId
                adProvider.sendAdLoadedInfo(adType, ad.adapterResponseInfo)
                adProvider.sendAdReadyEvent(true, adNetwork, adType, ad, revenue)
                rewardedInterstitialListener?.onAdLoaded(ad.adNetwork)
            }

            override fun onFailedToLoad(ad: TTPAd, errorMessage: String) {
                Log.d(TAG, "loadAd::onAdFailedToLoad:error=$errorMessage")
                ad.adRequestId = adRequestId
                adProvider.sendAdLoadedInfo(adType, ad.adapterResponseInfo)
                adProvider.sendAdReadyEvent(false, adNetwork, adType, ad, null, errorMessage)
                rewardedInterstitialListener?.onAdFailedToLoad(ad.adNetwork, errorMessage)
            }

            override fun onShown(ad: TTPAd) {
                rewardedInterstitialListener?.onAdShown(ad.adNetwork)
            }

            override fun onClosed(ad: TTPAd) {
                rewardedInterstitialListener?.onAdClosed(ad.adNetwork)
            }

            override fun onClick(ad: TTPAd) {
                rewardedInterstitialListener?.onAdClicked(ad.adNetwork)
            }

            override fun onILRDDataReceived(ad: TTPAd, ilrdData: TTPILRDData) {
                Log.d(TAG, "OnPaidEventListenerOnPaidEventListener::adValue=${ilrdData.revenue}")
                impressionHandler.handleImpression(ad, ilrdData)
                // The impression is recorded first, then the same revenue data is turned into
                // parameters for the listener.
                rewardedInterstitialListener?.onILRD(impressionHandler.createILRDParametersForUnity(ilrdData, ad.adNetwork))
            }

            override fun onAdRevenuePaid(ad: TTPAd, ilrdData: TTPILRDData) {
            }

            override fun onShowFailed(errorMessage: String?) {
                impressionHandler.sendAdShowFailedEvent(
                    adType,
                    errorMessage)
                rewardedInterstitialListener?.onAdFailedToShow(errorMessage)
            }
        })
        // The listener is attached before the load starts, and the request event is sent before
        // the load begins.
        adProvider.sendAdRequestEvent(adType, null, adRequestId)
        rewardedInterstitialAd?.loadAd(key)
    }

    override fun show(location: String) {
        impressionHandler.location = location
        // interMode is cleared on every show, so a value set earlier on the handler does not carry
        // into this ad's events.
        impressionHandler.interMode = null
        // The reward callback passes amount, label and network straight to the listener. It does
        // nothing if no listener is set.
        rewardedInterstitialAd?.show(activity) { amount, label, adNetwork ->
            rewardedInterstitialListener?.onUserEarnedReward(amount, label, adNetwork)
        }
    }

    override fun getAdNetwork(): String {
        // This returns the manager's default name until a load has stored an ad.
        return rewardedInterstitialAd?.adNetwork ?: adsManager.defaultNetworkName
    }

    override fun setListener(listener: TTPRewardedInterstitialsListener?) {
        rewardedInterstitialListener = listener
    }

    /**
     * This is false when no ad has been requested yet.
     */
    override fun loaded(): Boolean = rewardedInterstitialAd?.isLoaded ?: false

    override fun getAdShowEventParameters(): JSONObject {
        return impressionHandler.getAdShowEventParameters(rewardedInterstitialAd)
    }

    /**
     * The current ad is passed as is and may still be null if no load has happened.
     */
    override fun createFirebaseAdImpressionEvent(): JSONObject {
        return impressionHandler.createFirebaseCustomAdImpressionEvent(
            null,
            rewardedInterstitialAd
        )
    }
}
