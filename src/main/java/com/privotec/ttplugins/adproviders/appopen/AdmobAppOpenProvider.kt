/*
 * Loads and shows a single app-open ad obtained from the ads manager, and reports its life cycle
 * both to the ad provider's analytics events and to an optional app-open listener. Each loadAd
 * call replaces the held ad with a fresh one from the manager and attaches a listener that
 * captures that call's request ID. That listener stamps the ID on the loaded or failed ad before
 * the events are sent. The preload count shared between loadAd, onClosed and
 * shouldWaitForMediationInit decides whether the ad object is kept after closing and whether a
 * request event is sent here.
 */
package com.privotec.ttplugins.adproviders.appopen

import android.app.Activity
import android.util.Log

import com.privotec.ttplugins.adproviders.TTPAdProviderInternal
import com.privotec.ttplugins.adproviders.TTPImpressionHandler
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdsManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAppOpenAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAppOpenAdListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAppOpenListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAppOpenProvider
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPILRDData

import java.util.UUID

import org.json.JSONObject

internal class AdmobAppOpenProvider(serviceMap: TTPServiceManager.ServiceMap, adProvider: TTPAdProviderInternal) : TTPAppOpenProvider {

    private val mAdType: TTPAdType = TTPAdType.APP_OPEN
    /**
     * Built from the same service map as the rest of this provider and fixed to the app-open type,
     * so every impression, ILRD and show-failure event it sends is tagged APP_OPEN.
     */
    private val mImpressionHandler: TTPImpressionHandler = TTPImpressionHandler(serviceMap, mAdType)
    private var mAppOpenAd: TTPAppOpenAd? = null
    private val mAdsManager: TTPAdsManager
    private val mActivity: Activity
    private var mAppOpenListener: TTPAppOpenListener? = null
    private val mAdProvider: TTPAdProviderInternal = adProvider
    /**
     * Null means preloading is off; setPreloadNumberOfAds stores 0 as null, so a stored value is
     * never 0.
     */
    private var preloadNumOfAds: Int? = null

    companion object {
        private const val TAG = "AdmobAppOpenProvider"
    }

    /**
     * The activity is read once here and reused for every later load and show.
     */
    init {
        mActivity = serviceMap.getService(TTPAppInfo::class.java).activity
        mAdsManager = serviceMap.getService(TTPAdsManager::class.java)
    }

    /**
     * Requires both flags to be non-null; it unwraps them and delegates to the overload below.
     */
    override fun loadAd(key: String, landscape: Boolean?, gotConsent: Boolean?) {
        loadAd(key, landscape!!, gotConsent!!)
    }

    fun loadAd(key: String, landscape: Boolean, gotConsent: Boolean) {
        Log.d(TAG, "loadAd::key=$key")

        // A new ID per call, captured by the listener closure below, so the loaded or failed ad
        // reports the ID of the request that produced it.
        val adRequestId = UUID.randomUUID().toString()

        // The flag tells the manager whether preloading is configured. The returned ad replaces
        // any previous one, so getAdNetwork, loaded and show all refer to the newest request.
        mAppOpenAd = mAdsManager.getAppOpenAd(preloadNumOfAds != null)
        // With preloading set, the count is pushed to the ad and no request event is sent from
        // here. If the manager returned no ad, the let yields null, so the request event is still
        // sent.
        preloadNumOfAds?.let {
            // update preload number of ads
            mAppOpenAd?.setPreloadNumOfAds(it)
        } ?: mAdProvider.sendAdRequestEvent(mAdType, null, adRequestId)

        mAppOpenAd?.setAdListener(object : TTPAppOpenAdListener {

            override fun onLoaded(ad: TTPAd, revenue: Double?) {
                Log.d(TAG, "loadAd::onAdLoaded: ")
                ad.setAdRequestId(adRequestId)
                mAdProvider.sendAdLoadedInfo(mAdType, ad.adapterResponseInfo)
                mAdProvider.sendAdReadyEvent(true, getAdNetwork(), mAdType, ad, revenue)
                mAppOpenListener?.onAdLoaded(ad.adNetwork)
            }

            override fun onAdRevenueReceived(revenue: Double) {
            }

            override fun onFailedToLoad(ad: TTPAd, errorMessage: String) {
                Log.d(TAG, "loadAd::onAdFailedToLoad:error=$errorMessage")
                ad.setAdRequestId(adRequestId)
                mAdProvider.sendAdLoadedInfo(mAdType, ad.adapterResponseInfo)
                mAdProvider.sendAdReadyEvent(false, getAdNetwork(), mAdType, ad, null, errorMessage)
                mAppOpenListener?.onAdFailedToLoad(ad.adNetwork, errorMessage)
            }

            override fun onShown(ad: TTPAd) {
                // App-open impressions carry no interstitial mode, so any mode left on the handler
                // is cleared before the show is reported.
                mImpressionHandler.setInterMode(null)
                mAppOpenListener?.onAdShown(ad.adNetwork)
            }

            override fun onClosed(ad: TTPAd) {
                // Without preloading, the ad is dropped after closing, so loaded() returns false
                // until the next loadAd. With preloading, the same ad object is kept.
                preloadNumOfAds?.let { } ?: run { mAppOpenAd = null }

                mAppOpenListener?.onAdClosed(ad.adNetwork)
            }

            override fun onClick(ad: TTPAd) {
                mAppOpenListener?.onAdClicked(ad.adNetwork)
            }

            override fun onILRDDataReceived(ad: TTPAd, ilrdData: TTPILRDData) {
                Log.d(TAG, "OnPaidEventListenerOnPaidEventListener::adValue=" + ilrdData.revenue)
                // Records the impression first, then passes the same revenue data to the listener
                // as a parameter map built for Unity.
                mImpressionHandler.handleImpression(ad, ilrdData)
                mAppOpenListener?.onILRD(mImpressionHandler.createILRDParametersForUnity(ilrdData, ad.adNetwork))
            }

            override fun onAdRevenuePaid(ad: TTPAd, ilrdData: TTPILRDData) {}

            override fun onShowFailed(errorMessage: String?) {
                mImpressionHandler.sendAdShowFailedEvent(TTPAdType.APP_OPEN, errorMessage)
                mAppOpenListener?.onAdFailedToShow(errorMessage)
            }
        })
        mAppOpenAd?.loadAd(mActivity, key)
    }

    override fun show() {
        // Does nothing if loadAd has not been called yet.
        mAppOpenAd?.show(mActivity)
    }

    override fun getAdNetwork(): String {
        // Falls back to the manager's default name before any ad exists, or after a close has
        // dropped it.
        return mAppOpenAd?.adNetwork ?: mAdsManager.defaultNetworkName
    }


    override fun setListener(appOpenListener: TTPAppOpenListener) {
        mAppOpenListener = appOpenListener
    }

    override fun loaded(): Boolean {
        return mAppOpenAd?.isLoaded ?: false
    }

    override fun getAdShowEventParameters(): JSONObject {
        return mImpressionHandler.getAdShowEventParameters(mAppOpenAd)
    }

    override fun createFirebaseAdImpressionEvent(): JSONObject {
        return mImpressionHandler.createFirebaseCustomAdImpressionEvent(null,mAppOpenAd)
    }

    override fun shouldWaitForMediationInit(): Boolean {
        // Preloading alone forces a wait for mediation init, even when the mediation provider
        // would not require it.
        return mAdsManager.mediationProvider.appOpenShouldWaitForMedInit() || preloadNumOfAds != null
    }

    override fun setPreloadNumberOfAds(preloadNumOfAds: Int) {
        // A count of 0 turns preloading off: 3 is stored as 3, but 0 is stored as null.
        this.preloadNumOfAds = preloadNumOfAds.takeIf { it != 0 }
    }
}
