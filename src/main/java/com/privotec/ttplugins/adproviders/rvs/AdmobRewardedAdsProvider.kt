/*
 * Wraps a rewarded-video manager taken from TTPAdsManager so it can serve as the rewarded-ads
 * provider. Calls for showing, caching, configuration and load state pass straight to that
 * manager. The manager reports back through this class as its TTPRewardedAdsListener, and each
 * callback goes on to the ad provider (request, load and ready events), the impression handler
 * (impressions, show failures) or the registered events listener. The first ad's eCPM is reported
 * once as a user property and kept in local storage, so a later instance re-reports it on
 * construction. That revenue comes from onAdRevenueReceived under MAX mediation and from
 * onAdRevenuePaid under AdMob.
 */
package com.privotec.ttplugins.adproviders.rvs

import android.util.Log
import com.privotec.ttplugins.adproviders.TTPAdProviderInternal
import com.privotec.ttplugins.adproviders.TTPImpressionHandler
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage
import com.privotec.ttplugins.ttpcore.enums.TTPMediationType
import com.privotec.ttplugins.ttpcore.enums.TTPRvMode
import com.privotec.ttplugins.ttpcore.interfaces.Analytics
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdsManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPEarnedRewardListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPILRDData
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAdsListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAdsProvider
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedVideoEventsListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedVideoManager
import org.json.JSONObject
import kotlin.math.roundToInt

/**
 * Serves callers through the provider interface and serves the rewarded video manager as its
 * listener; adProvider receives the request, load and ready events.
 */
class AdmobRewardedAdsProvider(serviceMap: TTPServiceManager.ServiceMap, private val adProvider: TTPAdProviderInternal):
    TTPRewardedAdsProvider, TTPRewardedAdsListener {

    companion object {
        private const val TAG = "AdmobRewardedAdsProvider"
        private const val USERPREFS_FIRST_AD_ECPM = "ttpFirstAdECPM"
    }

    /**
     * The manager is created with this instance as its listener, so it drives every callback
     * override below.
     */
    private val rewardedVideoManager = serviceMap.getService(TTPAdsManager::class.java).createRewardedVideoManager(this)
    private val localStorage: TTPLocalStorage = serviceMap.getService(TTPLocalStorage::class.java)
    private var adEventsListener: TTPRewardedVideoEventsListener? = null
    private var earnedRewardListener: TTPEarnedRewardListener? = null
    private val analytics: Analytics? = serviceMap.getService(Analytics::class.java)
    private val adType: TTPAdType = TTPAdType.REWARDED_ADS
    private val impressionHandler: TTPImpressionHandler = TTPImpressionHandler(serviceMap, adType)
    /**
     * Only an adPlatform of exactly "max" selects MAX; any other value selects ADMOB. This choice
     * decides which revenue callback feeds the first-ad eCPM.
     */
    private val mediationType: TTPMediationType = if (serviceMap.getService(TTPAdsManager::class.java).adPlatform == "max") TTPMediationType.MAX else TTPMediationType.ADMOB
    /**
     * Makes sure the first-ad eCPM is stored and reported at most once per instance; init sets it
     * when an earlier session already stored a value.
     */
    private var isFirstAdECPMSent = false

    init {
        // Re-report the first-ad eCPM stored by an earlier session, if any
        val adECPM = localStorage.getFloat(USERPREFS_FIRST_AD_ECPM, -1f)
        // -1f is the default passed to getFloat, so it stands for "no value stored".
        if (adECPM != -1f) {
            setUserPropertyECPM(adECPM)
            isFirstAdECPMSent = true
        }
    }

    override fun defaultRemoteConfigurationPassed() {
        rewardedVideoManager.defaultRemoteConfigurationPassed()
    }

    override fun setConfiguration(mode: TTPRvMode) {
        rewardedVideoManager.setConfiguration(mode)
    }

    override fun getLocationsWithTheSameKey(location: String): MutableList<String> {
        return rewardedVideoManager.getLocationsWithTheSameKey(location)
    }

    override fun updateLocationsConfiguration(configuration: JSONObject?) {
        rewardedVideoManager.updateLocationsConfiguration(configuration)
    }

    override fun show(location: String) {
        // The location is set before showing because later callbacks such as onClosed, and the
        // impression events, read it back from the handler.
        impressionHandler.setLocation(location)
        impressionHandler.setInterMode(null)
        // earnedRewardListener is read when the reward arrives, not when show is called, so a
        // listener set later still gets the reward; if it is null, the reward is dropped.
        rewardedVideoManager.show(location) { amount, label, adNetwork ->
            earnedRewardListener?.onUserEarnedReward(amount, label, adNetwork)
        }
    }

    override fun startCaching() {
        rewardedVideoManager.startCaching()
    }

    override fun setListener(listener: TTPRewardedVideoEventsListener) {
        this.adEventsListener = listener
    }

    override fun setRewardListener(listener: TTPEarnedRewardListener?) {
        this.earnedRewardListener = listener
    }

    override fun loaded(location: String?): Boolean {
        return rewardedVideoManager.isLoaded(location)
    }

    private fun getAdShowEventParameters(): JSONObject? {
        return impressionHandler.getAdShowEventParameters(rewardedVideoManager.shownRewardedAd)
    }

    private fun createFirebaseAdImpressionEvent(): JSONObject? {
        return impressionHandler.createFirebaseCustomAdImpressionEvent(null, rewardedVideoManager.shownRewardedAd)
    }

    private fun setUserPropertyECPM(adECPM: Float) {
        Log.d(TAG, "setUserPropertyECPM::adECPM=$adECPM")
        // roundToInt rounds half up, so 12.5 becomes "13"; the analytics service is optional, and
        // without it only the log line remains.
        analytics?.setUserProperties(hashMapOf("adECPM" to adECPM.roundToInt().toString()))
    }

    /**
     * Example: revenue 0.0025 gives an eCPM of 2.5, which is stored and reported as "3". Later
     * calls do nothing once the flag is set, even in a new instance that loaded a stored value.
     */
    private fun onFirstAdRevenue(adRevenue: Float) {
        if (!isFirstAdECPMSent) {
            // eCPM is the revenue per thousand impressions
            val adECPM = adRevenue * 1000
            localStorage.setFloat(USERPREFS_FIRST_AD_ECPM, adECPM)
            isFirstAdECPMSent = true
            setUserPropertyECPM(adECPM)
        }
    }

    override fun onLoaded(
        ad: TTPAd,
        revenue: Double?,
        location: String,
        adUnitId: String?,
        isWaterfall: Boolean
    ) {
        // The ad unit id goes into the load info only for waterfall loads, but it is always passed
        // to the ready event together with the revenue.
        adProvider.sendAdLoadedInfo(adType, ad.adapterResponseInfo, if(isWaterfall) adUnitId else null)

        adProvider.sendAdReadyEvent(
            true,
            ad.adNetwork,
            adType,
            ad,
            revenue,
            null,
            adUnitId
        )
    }

    override fun onAdIsReady(adNetworkName: String, location: String) {
        adEventsListener?.onAdLoaded(adNetworkName, location)
    }

    override fun onAdRevenueReceived(revenue: Double) {
        Log.d(TAG, "onAdRevenueReceived:$revenue")
        adEventsListener?.onAdRevenueReceived(revenue)
        if (mediationType == TTPMediationType.MAX) {
            onFirstAdRevenue(revenue.toFloat())
        }
    }

    override fun onFailedToLoad(
        ad: TTPAd,
        errorMessage: String,
        location: String,
        adUnitId: String?,
        isLastAdUnit: Boolean,
        isWaterfall: Boolean
    ) {
        Log.d(TAG, "onAdFailedToLoad:$errorMessage")
        // Load info is sent for every failed unit, waterfall or not.
        adProvider.sendAdLoadedInfo(adType, ad.adapterResponseInfo, if(isWaterfall) adUnitId else null)

        // A not-ready event goes out only when the last ad unit fails, so earlier failed units in
        // the chain raise no ready=false. It carries the error but no revenue or ad unit id.
        if (isLastAdUnit) {
            adProvider.sendAdReadyEvent(
                false,
                ad.adNetwork,
                adType,
                ad,
                null,
                errorMessage,
                null
            )
        }
    }

    override fun onAdIsNotReady(error: String, adNetworkName: String, location: String) {
        adEventsListener?.onAdFailedToLoad(adNetworkName, error, location)
    }

    /**
     * Only logs the show parameters and the impression event; the impression itself is reported in
     * onILRDDataReceived through handleImpression.
     */
    override fun onShown(ad: TTPAd) {
        Log.d(TAG, "onAdShowedFullScreenContent")
        Log.d("TTPRewardedVideoAd", "onAdShown:location=${impressionHandler.getLocation()}")
        Log.d("TTPRewardedVideoAd", "local log - adShow , params - ${getAdShowEventParameters()}")

        Log.d("TTPRewardedVideoAd", String.format("local log - %s , params - %s", "custom_ad_impression", createFirebaseAdImpressionEvent()))

        // The location here comes from the manager, while onClosed takes it from the impression
        // handler.
        adEventsListener?.onAdShown(ad.adNetwork, rewardedVideoManager.location)
    }

    override fun onClosed(ad: TTPAd) {
        Log.d(TAG, "onAdDismissedFullScreenContent")
        adEventsListener?.onAdClosed(ad.adNetwork, impressionHandler.getLocation())
    }

    override fun onClick(ad: TTPAd) {
        Log.d(TAG, "onAdClicked")
        adEventsListener?.onAdClicked(ad.adNetwork)
    }

    override fun onILRDDataReceived(ad: TTPAd, ilrdData: TTPILRDData) {
        // Without an ad unit id, the call goes to the three-argument overload with null.
        onILRDDataReceived(ad, ilrdData, null)
    }

    override fun onILRDDataReceived(
        ad: TTPAd,
        ilrdData: TTPILRDData,
        adUnitId: String?
    ) {
        Log.d(TAG, "OnPaidEventListenerOnPaidEventListener::adValue=${ilrdData.revenue}")
        impressionHandler.handleImpression(ad, ilrdData, adUnitId)
    }

    override fun onShowFailed(ad: TTPAd, errorMessage: String?, adUnitId: String?) {
        Log.d(TAG, "onAdFailedToShowFullScreenContent: $errorMessage")
        impressionHandler.sendAdShowFailedEvent(adType, errorMessage, adUnitId)
        // The failure is reported to the impression handler first, then to the listener with the
        // manager's current location.
        adEventsListener?.onAdFailedToShow(ad.adNetwork, errorMessage, rewardedVideoManager.location)
    }

    override fun onAdRevenuePaid(ad: TTPAd, ilrdData: TTPILRDData) {
        // The ILRD data is reformatted for the listener for every mediation type.
        adEventsListener?.onILRD(impressionHandler.createILRDParametersForUnity(ilrdData, ad.adNetwork))
        if (mediationType == TTPMediationType.ADMOB) {
            // The AdMob path uses the revenue from the ILRD data. MAX uses onAdRevenueReceived
            // instead, so each mediation type records the first eCPM from exactly one callback.
            onFirstAdRevenue(ilrdData.revenue)
        }
    }

    override fun sendAdRequest(adUnitId: String?, adRequestId: String) {
        adProvider.sendAdRequestEvent(adType, adUnitId, adRequestId)
    }

    override fun disableAd(location: String) {
        adEventsListener?.disableAd(location)
    }

}
