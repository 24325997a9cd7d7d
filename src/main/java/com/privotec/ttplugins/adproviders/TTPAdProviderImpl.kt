/*
 * Acts as the ad-provider service. On construction it takes the shared services from the service
 * map, builds one Admob provider per ad format and passes itself to each, then tries to start
 * mediation. Mediation does not start until the privacy settings report a known consent, and each
 * consent update runs initMediation again. Every run pushes consent flags and test devices to the
 * mediation provider, and consent is forwarded only when its yes/no state changes. Once mediation
 * reports ready, the flag is set a single time and the registered listeners are notified; the
 * analytics methods build JSON events that are sent when an Analytics service exists.
 */
package com.privotec.ttplugins.adproviders

import android.content.Context
import android.util.Log
import android.util.Pair

import com.privotec.ttplugins.adproviders.TTPAdProviderUtils.adShowAdType
import com.privotec.ttplugins.adproviders.TTPAdProviderUtils.getEventParamsJsonObject
import com.privotec.ttplugins.adproviders.appopen.AdmobAppOpenProvider
import com.privotec.ttplugins.adproviders.banners.AdmobBannersProvider
import com.privotec.ttplugins.adproviders.interstitials.AdmobInterstitialsProvider
import com.privotec.ttplugins.adproviders.rewardedinter.AdmobRewardedInterstitialsProvider
import com.privotec.ttplugins.adproviders.rvs.AdmobRewardedAdsProvider
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.TTPSessionMgr
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.common.TTPConsentData
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage
import com.privotec.ttplugins.ttpcore.common.TTPUtils
import com.privotec.ttplugins.ttpcore.enums.ConsentType
import com.privotec.ttplugins.ttpcore.interfaces.Analytics
import com.privotec.ttplugins.ttpcore.interfaces.PrivacySettings
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdProvider
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdsManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAppOpenProvider
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPBannersAdProvider
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPForwardConsent
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialsProvider
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPMediationListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPMediationProvider
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAdsProvider
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedInterstitialsProvider
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPService
import com.privotec.ttplugins.ttpcore.stopwatch.Stopwatch

import org.json.JSONException
import org.json.JSONObject

class TTPAdProviderImpl (
    serviceMap: TTPServiceManager.ServiceMap,
    globalConfig: JSONObject?
): TTPService, TTPAdProvider, TTPAdProviderInternal {
    
    /**
     * Set only inside the mediation callback. Once it is true, initMediation still refreshes the
     * consent flags but no longer calls initializeMediation.
     */
    private var mMediationInitiated: Boolean = false

    /**
     * Filled in init from the global config's testDevices array and passed to the mediation
     * provider on every consent push.
     */
    private var mTestDevices = mutableListOf<String>()

    /**
     * May be null. In that case initMediation does not wait for a known consent, and consent is
     * built from an empty map.
     */
    private val mPrivacySettings: PrivacySettings? =
        serviceMap.getService(PrivacySettings::class.java)

    private var mConsentData : TTPConsentData
    /**
     * Holds the last consent state that was forwarded. It starts as UNKNOWN, which consentChanged
     * treats as a change, so the first setConsent call always forwards.
     */
    private var mConsentMode : ConsentGiven
    private var mAppInfo : TTPAppInfo
    private var mAnalytics : Analytics?

    private val sessionMgr: TTPSessionMgr
    private var mServiceMap : TTPServiceManager.ServiceMap
    /**
     * Notified in list order by the mediation callback; register keeps duplicates out.
     */
    private val mMediationInitListeners : ArrayList<TTPMediationListener>

    private var rewardedAdsProvider: AdmobRewardedAdsProvider
    private var interstitialAdsProvider: AdmobInterstitialsProvider
    private var mAdsManager: TTPAdsManager
    private val localStorage: TTPLocalStorage?
    private var mMediationProvider: TTPMediationProvider
    private var mForwardConsent: TTPForwardConsent
    private var mRewardedInterstitialsProvider: AdmobRewardedInterstitialsProvider
    private var mAppOpenProvider: AdmobAppOpenProvider
    private var mBannersProvider: AdmobBannersProvider

    init {
        mConsentData = TTPConsentData(HashMap<String, Any>())
        mConsentMode = ConsentGiven.UNKNOWN
        mAppInfo = serviceMap.getService(TTPAppInfo::class.java)
        mAnalytics = serviceMap.getService(Analytics::class.java)
        sessionMgr = serviceMap.getService(TTPSessionMgr::class.java)
        mServiceMap = serviceMap
        mMediationInitListeners = arrayListOf()
        rewardedAdsProvider = AdmobRewardedAdsProvider(mServiceMap, this)
        interstitialAdsProvider = AdmobInterstitialsProvider(mServiceMap, this)
        Log.d(TAG, "AdProvider starts.")
        mAdsManager = serviceMap.getService(TTPAdsManager::class.java)
        localStorage = serviceMap.getService(TTPLocalStorage::class.java)
        mMediationProvider = mAdsManager.getMediationProvider()
        mForwardConsent = mAdsManager.getForwardConsent()
        // Each consent update runs initMediation again. After mediation is up, this still
        // refreshes the consent flags and may forward a changed consent.
        mPrivacySettings?.addListener(PrivacySettings.Listener {
            Log.d(TAG, "onConsentUpdate")
            initMediation()
        })
        // A missing array leaves the list empty. A JSONException while reading ends the loop and
        // keeps the entries already added.
        globalConfig?.optJSONArray(GLOBAL_CONFIG_TEST_DEVICES)?.let {
            try {
                for (i in 0 until it.length()) {
                    mTestDevices.add(it.getString(i))
                }
            } catch (_: JSONException) {}
        }
        mRewardedInterstitialsProvider = AdmobRewardedInterstitialsProvider(serviceMap, this)
        mAppOpenProvider = AdmobAppOpenProvider(serviceMap, this)
        mBannersProvider = AdmobBannersProvider(serviceMap, this)
        // Runs last, after every field that initMediation and setConsent read has been assigned,
        // including mMediationProvider, mForwardConsent and mAppInfo.
        initMediation()
    }

    /**
     * Example: with privacy settings present and consent UNKNOWN, it returns at once and waits for
     * the listener to fire again. With consent known and mediation already up, it only refreshes
     * the consent flags.
     */
    private fun initMediation() {
        Log.d(TAG, "initAdmob:")

        if (mPrivacySettings != null && mPrivacySettings.consent == ConsentType.UNKNOWN) {
            Log.d(TAG, "initAdmob:consent is unknown")
            return
        }

        // The consent flags are pushed before the initiated check, so later consent updates still
        // reach the mediation provider.
        setGlobalConsentFlags()

        if (mMediationInitiated) {
            Log.d(TAG, "initAdmob:mediation is initiated already")
            return;
        }

        // The callback sets the flag before looping, so the listeners run at most once. A listener
        // registered after that point gets no callback from this method.
        mMediationProvider.initializeMediation({ done ->
            if (!mMediationInitiated) {  //don't call twice
                mMediationInitiated = true
                for (listener in mMediationInitListeners) {
                    listener.onMediationInit()
                }
            }
        })

    }



    companion object {
        private const val GLOBAL_CONFIG_TEST_DEVICES = "testDevices"
        private const val TAG = "TTPAdProviders"
    }

    //region Consent
    private fun setConsent(context: Context, consentData : TTPConsentData, testDevices : List<String>) {
        // Must be assigned before consentChanged runs, because that check compares mConsentMode
        // against this field.
        mConsentData = consentData
        Log.d(TAG, "setConsent = " + mConsentData.gotConsent() + ", " + mConsentMode)

        setMobileAdsConfig(consentData.tagForChildDirectedTreatment(), consentData.isUA, testDevices)

        // The compare and the mode update happen while this object's monitor is held. Forwarding
        // runs after the monitor is released.
        synchronized (this) {
            if (!consentChanged(mConsentMode)) {
                Log.d(TAG, "setConsent No need to set consent - consent has not changed.")
                return
            }
            mConsentMode = if (consentData.gotConsent()) ConsentGiven.YES else ConsentGiven.NO
        }

        if (consentData.isUA) {
            Log.v(TAG, "addExtrasToRequest tag_for_under_age_of_consent - YES")
        }
        Log.v(TAG, "addExtrasToRequest tagForChildDirectedTreatment " + if (consentData.tagForChildDirectedTreatment()) "YES" else "NO")

        mForwardConsent.setConsent(context, consentData);
    }

    /**
     * Returns true for UNKNOWN, or when the given mode differs from mConsentData.gotConsent(). A
     * null argument returns false.
     */
    private fun consentChanged(consentGiven: ConsentGiven?): Boolean {
        return (consentGiven == ConsentGiven.UNKNOWN
                || (consentGiven == ConsentGiven.YES && !mConsentData.gotConsent())
                || (consentGiven == ConsentGiven.NO && mConsentData.gotConsent()))
    }

    private fun setMobileAdsConfig(tagForChildDirectedTreatment: Boolean, isUA: Boolean, testDevices: List<String>) {
        mMediationProvider.setMobileAsConfig(tagForChildDirectedTreatment, isUA, testDevices)
    }

    /**
     * Builds the adRequest payload from adType, session number and request id, then copies every
     * key from the shared event params, which overwrite earlier keys of the same name. adUnitId is
     * added only when it is non-empty. On a JSON error the event is logged and dropped.
     */
    override fun sendAdRequestEvent(adType: TTPAdType, adUnitId: String?, adRequestId: String) {
        try {
            val jsonObject = JSONObject()
            jsonObject.put("adType", adShowAdType(adType))
            jsonObject.put("sessionNumber", sessionMgr.sessionNumber)
            jsonObject.put("adRequestId", adRequestId)
            val paramsForEvent = getEventParamsJsonObject(mAdsManager)
            if (paramsForEvent != null) {
                paramsForEvent.keys().forEach { key ->
                    jsonObject.put(key, paramsForEvent.get(key))
                }
            }
            if (!adUnitId.isNullOrEmpty()) {
                jsonObject.put("adUnitId", adUnitId)
            }
            mAnalytics?.logEvent(4L, "adRequest", jsonObject, false, true)
        } catch (e: JSONException) {
            Log.e(TAG, "failed to sendAdRequestEvent to log rewarded video. exception -$e")
            e.printStackTrace()

        }
    }

    override fun logAnalytics(type: String, additionalInfo : JSONObject?) {
        try {
            // The input is copied through its string form, so adding location never changes the
            // caller's object.
            val jsonObject = if (additionalInfo != null) JSONObject(additionalInfo.toString()) else JSONObject()
            // Every type except Banner Ad Request gets the location NA.
            if (type != "Banner Ad Request") {
                jsonObject.put("location", "NA")
            }
            mAnalytics?.logEvent(1L, type, jsonObject, false, true)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    override fun sendAdReadyEvent(
        isReady: Boolean,
        adNetwork: String,
        adType: TTPAdType,
        ad: TTPAd,
        adRevenue: Double?,
        cacheErrorMessage: String?,
        adUnitId: String?
    ) {
        // Runs before the payload is built, so the first-load timing event is sent even if
        // building this payload fails.
        sendEventAtFirstSuccessLoadTiming(adType)
        try {
            val jsonObject = TTPAdProviderUtils.createParamsForEvent(ad)
            // adProvider is taken from the ad itself rather than from the adNetwork argument.
            jsonObject.put("adProvider", ad.getAdNetwork())
            jsonObject.put("adType", adShowAdType(adType))
            jsonObject.put("isReady", isReady)
            jsonObject.put("adRequestId", ad.getAdRequestId() ?: "NA")
            if (cacheErrorMessage != null) {
                jsonObject.put("cacheErrorMessage", cacheErrorMessage)
            }
            // Revenue is left out when it is null or NaN.
            if (adRevenue != null && !adRevenue.isNaN()) {
                jsonObject.put("revenue", adRevenue)
            }
            if (!adUnitId.isNullOrEmpty()) jsonObject.put("adUnitId", adUnitId)
            mAnalytics?.logEvent(4L, "adIsReady", jsonObject, false, true)

        } catch (e: JSONException) {
            Log.e(TAG, "failed to create sendAdReadyEvent. exception -$e")
            e.printStackTrace()
        }
    }

    /**
     * For interstitials and rewarded ads, sends a timing event only when the stored flag for that
     * type is still unset. The flag is set on every call, so later calls skip the event. Without
     * local storage the event is never sent. Missing stopwatch readings are reported as -1.
     */
    private fun sendEventAtFirstSuccessLoadTiming(adType: TTPAdType) {

        if (adType == TTPAdType.INTERSTITIALS) {
            val firstInter = localStorage != null && !localStorage.getBoolean("inter_first_load_timing_event_flag", false)
            localStorage?.setBoolean("inter_first_load_timing_event_flag", true)
            if (firstInter) {
                // MediationInit is only read here. The per-type stopwatch is stopped, which ends
                // its measured span at this first load.
                val timeElapsedToMediationInit = Stopwatch.getStopwatchInstance().getFinished("MediationInit")?.inMillis() ?: -1
                val timeElapsedToFirstLoadOfInterstitialStopwatch =
                    Stopwatch.getStopwatchInstance().stop("TTPSetupToFirstInter")?.inMillis() ?: -1

                try {
                    val jObj = JSONObject()
                    jObj.put("mediationInitTime", timeElapsedToMediationInit)
                    jObj.put("ttpSetupTimeToFirstLoadAdOfThisType", timeElapsedToFirstLoadOfInterstitialStopwatch)
                    mAnalytics?.logEvent(4L, "interstitialAdTiming", jObj, false, true)
                } catch (e: Exception) {
                    Log.e(TAG, e.message ?: "")
                }
            }
        }
        // Follows the same flow as interstitials, with its own flag and stopwatch. Other ad types
        // send nothing.
        if (adType == TTPAdType.REWARDED_ADS) {
            val firstRv = localStorage != null && !localStorage.getBoolean("rv_first_load_timing_event_flag", false)
            localStorage?.setBoolean("rv_first_load_timing_event_flag", true)
            if (firstRv) {
                val timeElapsedToMediationInit = Stopwatch.getStopwatchInstance().getFinished("MediationInit")?.inMillis() ?: -1
                val timeElapsedToFirstRvStartStopwatch =
                     Stopwatch.getStopwatchInstance().stop("TTPSetupToFirstRv")?.inMillis() ?: -1

                try {
                    val jObj = JSONObject()
                    jObj.put("mediationInitTime", timeElapsedToMediationInit)
                    jObj.put("ttpSetupTimeToFirstLoadAdOfThisType", timeElapsedToFirstRvStartStopwatch)
                    mAnalytics?.logEvent(4L, "rvAdTiming", jObj, false, true)
                } catch (e: Exception) {
                    Log.e(TAG, e.message ?: "")
                }
            }
        }
    }

    override fun sendAdLoadedInfo(adType: TTPAdType, adapterResponseInfoList: List<Pair<String, Long>>?, adUnitId: String?) {
        // A null list sends the empty variant. An empty list that is not null still goes through
        // sendAdLoadedInfo.
        if (adapterResponseInfoList == null) {
            TTPUtils.sendEmptyAdLoadedInfo(adShowAdType(adType), mAnalytics, adUnitId)
        } else {
            TTPUtils.sendAdLoadedInfo(adShowAdType(adType), adapterResponseInfoList, mAnalytics, adUnitId)
        }
    }

    private fun setGlobalConsentFlags() {
        // The privacy map is wrapped without a copy, as TTPAdmobBaseAd.getConsentData does.
        val consentData = TTPConsentData(mPrivacySettings?.privacyMap ?: HashMap())

        // Consent is rebuilt from the current privacy map on each call, and the activity from app
        // info is used as the context.
        setConsent(mAppInfo.activity, consentData, mTestDevices)
    }

    enum class ConsentGiven {
        UNKNOWN,
        YES,
        NO
    }

    /**
     * Read without locking. It stays false until the mediation callback runs.
     */
    override fun isMediationInitiated(): Boolean {
        return mMediationInitiated
    }

    override fun shouldCacheOnShow(): Boolean {
        return mAdsManager.shouldCacheOnShow()
    }

    override fun canCacheWithoutInternet(): Boolean {
        return mAdsManager.canCacheWithoutInternet()
    }

    override fun register(mediationListener: TTPMediationListener) {
        // Uses an equality check, so a listener registered twice is notified only once.
        if (!mMediationInitListeners.contains(mediationListener)) {
            mMediationInitListeners.add(mediationListener)
        }
    }

    /**
     * This getter and the four below return the instances built in init, which are never null
     * despite the nullable return types.
     */
    override fun getInterstitialAdsProvider(): TTPInterstitialsProvider? {
        return interstitialAdsProvider
    }

    override fun getAppOpenProvider(): TTPAppOpenProvider? {
        return mAppOpenProvider
    }

    override fun getBannersAdProvider(): TTPBannersAdProvider? {
        return mBannersProvider
    }

    override fun getRewardedAdsProvider(): TTPRewardedAdsProvider? {
        return rewardedAdsProvider
    }

    override fun getRewardedInterstitialsProvider(): TTPRewardedInterstitialsProvider? {
        return mRewardedInterstitialsProvider
    }

    override fun getServiceVersion(): String {
        // The version comes from the build config and is passed through parseServiceVersion.
        return TTPUtils.parseServiceVersion(BuildConfig.VERSION_NAME_ADPROVIDERS)
    }

}
