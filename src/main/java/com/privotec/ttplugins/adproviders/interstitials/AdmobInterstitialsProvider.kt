/*
 * Bridges an interstitial manager to the ad provider's analytics and to an optional events
 * listener. The class is both the provider that callers use and the ad listener that the manager
 * calls back. The show and caching requests flow down to the manager, while load, show, revenue
 * and failure callbacks flow back through this class. Load results are split in two: per-ad-unit
 * callbacks feed the analytics events, and separate ready and not-ready callbacks notify the
 * listener. Location and interstitial mode are stored on the impression handler before each show,
 * so the impression events sent afterwards carry them.
 */
package com.privotec.ttplugins.adproviders.interstitials

import android.util.Log

import com.privotec.ttplugins.adproviders.TTPAdProviderInternal
import com.privotec.ttplugins.adproviders.TTPImpressionHandler
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.enums.TTPInterMode
import com.privotec.ttplugins.ttpcore.interfaces.TTPInterstitialRvMode
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdsManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPILRDData
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialAdListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialEventsListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialsProvider

import org.json.JSONObject

internal class AdmobInterstitialsProvider(
    serviceMap: TTPServiceManager.ServiceMap,
    private val adProvider: TTPAdProviderInternal
) : TTPInterstitialsProvider, TTPInterstitialAdListener {
    private val interstitialVideoManager: TTPInterstitialManager
    private val adType: TTPAdType = TTPAdType.INTERSTITIALS
    /**
     * This must be initialized before the init block below, which uses it; property initializers
     * and init blocks run in textual order.
     */
    private val adsManager: TTPAdsManager = serviceMap.getService(TTPAdsManager::class.java)
    private var adEventsListener: TTPInterstitialEventsListener? = null
    private val impressionHandler: TTPImpressionHandler = TTPImpressionHandler(serviceMap, adType)

    companion object {
        private const val TAG = "AdmobInterstitialsProvider"
    }

    init {
        // Passing this object registers it as the manager's listener, so every ad callback below
        // is driven by the manager.
        interstitialVideoManager = adsManager.createInterstitialManager(this)
    }

    override fun setConfiguration(mode: TTPInterMode) {
        interstitialVideoManager.setConfiguration(mode)
    }

    override fun show(location: String) {
        impressionHandler.setLocation(location)
        // The overload without a mode always records the normal interstitial mode. The
        // two-argument overload passes the caller's mode, which may be null.
        impressionHandler.setInterMode(TTPInterstitialRvMode.TTP_INTER_NORMAL)
        interstitialVideoManager.show()
    }

    override fun show(location: String, interRvMode: TTPInterstitialRvMode?) {
        impressionHandler.setLocation(location)
        impressionHandler.setInterMode(interRvMode)
        interstitialVideoManager.show()
    }

    override fun startCaching() {
        interstitialVideoManager.startCaching()
    }

    override fun setListener(listener: TTPInterstitialEventsListener) {
        adEventsListener = listener
    }

    override fun loaded(): Boolean {
        return interstitialVideoManager.isLoaded()
    }

    private fun getAdShowEventParameters(): JSONObject {
        return impressionHandler.getAdShowEventParameters(interstitialVideoManager.shownInterstitial)
    }

    private fun createFirebaseAdImpressionEvent(): JSONObject {
        return impressionHandler.createFirebaseCustomAdImpressionEvent(
            null,
            interstitialVideoManager.shownInterstitial
        )
    }

    override fun onLoaded(ad: TTPAd, revenue: Double?, adUnitId: String?, isWaterfall: Boolean?) {
        // Requires isWaterfall to be non-null; it unwraps the flag and delegates.
        onLoaded(ad, revenue, adUnitId, isWaterfall!!)
    }

    fun onLoaded(ad: TTPAd, revenue: Double?, adUnitId: String?, isWaterfall: Boolean) {
        // The ad unit ID goes into the loaded info only for waterfall loads, but the ready event
        // always includes it.
        adProvider.sendAdLoadedInfo(adType, ad.adapterResponseInfo, if (isWaterfall) adUnitId else null)
        adProvider.sendAdReadyEvent(true, ad.adNetwork, adType, ad, revenue, null, adUnitId)
    }

    override fun onAdIsReady(adNetworkName: String) {
        // The listener learns of readiness here rather than in onLoaded, which only sends
        // analytics.
        adEventsListener?.onAdLoaded(adNetworkName)
    }

    override fun onAdRevenueReceived(revenue: Double) {
        Log.d(TAG, "onAdRevenueReceived:$revenue")
        adEventsListener?.onAdRevenueReceived(revenue)
    }

    override fun onFailedToLoad(ad: TTPAd, errorMessage: String, adUnitId: String?, isLastAdUnit: Boolean?) {
        onFailedToLoad(ad, errorMessage, adUnitId, isLastAdUnit!!)
    }

    /**
     * Loaded info is sent for every failed ad unit, but the failed ready event is sent only when
     * the last unit fails. For example, a waterfall of three units that all fail yields three
     * loaded-info events and one ready(false).
     */
    fun onFailedToLoad(ad: TTPAd, errorMessage: String, adUnitId: String?, isLastAdUnit: Boolean) {
        Log.d(TAG, "onAdFailedToLoad:$errorMessage")
        adProvider.sendAdLoadedInfo(adType, ad.adapterResponseInfo, adUnitId)
        if (isLastAdUnit) {
            adProvider.sendAdReadyEvent(false, ad.adNetwork, adType, ad, null, errorMessage, null)
        }
    }

    override fun onAdIsNotReady(error: String, adNetworkName: String) {
        adEventsListener?.onAdFailedToLoad(adNetworkName, error)
    }

    /**
     * Apart from notifying the listener, this only logs. It builds the show and impression
     * parameters from the manager's currently shown interstitial.
     */
    override fun onShown(ad: TTPAd) {
        Log.d(TAG, "onAdShowedFullScreenContent")
        Log.d(
            "TTPInterstitialAd", "onAdShown:" +
                    "location=" + impressionHandler.getLocation()
        )
        Log.d(
            "TTPInterstitialAd", "local log - " + "adShow" + " , " + "params" + " - " + getAdShowEventParameters()
        )
        Log.d(
            "TTPInterstitialAd", "local log - " + "custom_ad_impression" + " , " + "params" + " - " + createFirebaseAdImpressionEvent()
        )
        adEventsListener?.onAdShown(ad.adNetwork)
    }

    override fun onClosed(ad: TTPAd) {
        Log.d(TAG, "onAdDismissedFullScreenContent")
        adEventsListener?.onAdClosed(ad.adNetwork)
    }


    override fun onClick(ad: TTPAd) {
        Log.d(TAG, "onAdClicked")
        adEventsListener?.onAdClicked(ad.adNetwork)

    }

    override fun onILRDDataReceived(ad: TTPAd, ilrdData: TTPILRDData) {
        // The form without an ad unit forwards with a null unit ID.
        onILRDDataReceived(ad, ilrdData, null)
    }

    override fun onILRDDataReceived(ad: TTPAd, ilrdData: TTPILRDData, adUnitId: String?) {
        Log.d(TAG, "OnPaidEventListenerOnPaidEventListener::adValue=" + ilrdData.revenue)
        // Scales per-impression revenue by 1000 into a per-thousand value for later requests. For
        // example, a revenue of 0.0025 becomes 2.5.
        adsManager.setCpmKeywordForRequest(ilrdData.revenue * 1000)
        impressionHandler.handleImpression(ad, ilrdData, adUnitId)
    }

    override fun onShowFailed(ad: TTPAd, errorMessage: String?, adUnitId: String?) {
        Log.d(TAG, "onAdFailedToShowFullScreenContent: $errorMessage")
        impressionHandler.sendAdShowFailedEvent(adType, errorMessage, adUnitId)
        adEventsListener?.onAdFailedToShow(ad.adNetwork, errorMessage)
    }

    override fun onAdRevenuePaid(ad: TTPAd, ilrdData: TTPILRDData) {
        // For interstitials, the Unity-facing revenue data is forwarded here, while
        // onILRDDataReceived handles the impression itself.
        adEventsListener?.onILRD(impressionHandler.createILRDParametersForUnity(ilrdData, ad.adNetwork))
    }

    override fun sendAdRequest(adUnitId: String?, adRequestId: String) {
        // The manager chooses the ad unit and request ID; this only reports them as a request
        // event.
        adProvider.sendAdRequestEvent(adType, adUnitId, adRequestId)
    }

    override fun disableAd() {
        adEventsListener?.disableAd()
    }
}
