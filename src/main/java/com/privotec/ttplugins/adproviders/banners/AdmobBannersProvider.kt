/*
 * Wraps the shared banner ad object from the ads manager, sets it up once on the UI thread, and
 * passes its load, failure, open, close, click and revenue callbacks on to a banners listener
 * while logging analytics. The needed call order is setAdKey, then calculateBannerSizes, then
 * initBanners, then requestBanner, because the setup step reads the key and the real banner size.
 * Impression logging depends on two flags: a load while visible logs at once, and a load while
 * hidden leaves a pending impression that notifyShow logs later. Either way, each load logs one
 * impression at most.
 */
package com.privotec.ttplugins.adproviders.banners

import android.text.TextUtils
import android.util.Log
import android.util.Pair
import android.view.View
import com.privotec.ttplugins.adproviders.TTPAdProviderInternal
import com.privotec.ttplugins.adproviders.TTPImpressionHandler
import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.common.TTPBreadCrumbs
import com.privotec.ttplugins.ttpcore.interfaces.Analytics
import com.privotec.ttplugins.ttpcore.interfaces.TTPIHealthEventsManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdSize
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdSizeFactory
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdsManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPBannerAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPBannerAdListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPBannersAdProvider
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPBannersListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPILRDData
import java.util.UUID
import org.json.JSONObject

/**
 * Takes all its collaborators from the service map at construction, including the banner ad
 * itself, so every provider built from the same map drives the same banner object.
 */
class AdmobBannersProvider(serviceMap: TTPServiceManager.ServiceMap,
                           adProvider: TTPAdProviderInternal
) : TTPBannersAdProvider {

    /**
     * Set only by initBanners once a non-empty key is present, and never cleared here.
     */
    private var mInitialized = false
    private var mAdKey: String? = null
    internal var mBannersListener: TTPBannersListener? = null
    /**
     * Lateinit, assigned only by calculateBannerSizes. Reading it earlier, in the setup runnable,
     * getHeightInPixels or getRealBannerSize, throws UninitializedPropertyAccessException.
     */
    private lateinit var realBannerAdSize: TTPAdSize
    private lateinit var houseAdSize: TTPAdSize
    internal var mBannerAd: TTPBannerAd
    /**
     * Stays null until the first load, then is rebuilt on each load. Click and impression
     * analytics attach it as their extra data.
     */
    private var mAdditionalInfo: JSONObject? = null
    /**
     * Marks a loaded banner whose impression has not been logged yet. onLoaded sets it, and the
     * first impression log clears it.
     */
    private var mShouldLogImpression = false
    /**
     * Switched by notifyShow and notifyHide. It decides whether onLoaded logs the impression at
     * once or defers it.
     */
    private var mShowing = false
    private val mAppInfo: TTPAppInfo
    private val mAppLifeCycleMgr: TTPAppLifeCycleMgr
    private var healthManager: TTPIHealthEventsManager? = null
    internal var mAdProvider: TTPAdProviderInternal
    private val mAdType : TTPAdType = TTPAdType.BANNERS
    private val mImpressionHandler: TTPImpressionHandler
    private var mAnalytics: Analytics? = null
    private var mAdsManager: TTPAdsManager

    init {
        mAppInfo = serviceMap.getService(TTPAppInfo::class.java)
        mAppLifeCycleMgr = serviceMap.getService(TTPAppLifeCycleMgr::class.java)
        healthManager = serviceMap.getService(TTPIHealthEventsManager::class.java)
        mAdProvider = adProvider
        mImpressionHandler = TTPImpressionHandler(serviceMap, mAdType)
        mAnalytics = serviceMap.getService(Analytics::class.java)
        mAdsManager = serviceMap.getService(TTPAdsManager::class.java)
        mBannerAd = mAdsManager.bannerAd

    }

    override fun isInitialized(): Boolean {
        return mInitialized
    }

    override fun initBanners(hadPriorRemoteConfig: Boolean) {
        Log.v(TAG, "initBannersService:key=" + mAdKey)
        // A null or empty key returns early, and the provider stays uninitialized. Calling again
        // after setAdKey retries the setup.
        if (TextUtils.isEmpty(mAdKey)) {
            Log.v(TAG, "initBannersService: already initialized or empty key")
            return
        }
        // Set before the queued runnable runs, so isInitialized can return true while the
        // UI-thread setup is still pending.
        mInitialized = true

        val runnable = Runnable {
            mAppLifeCycleMgr.register(LifeCycleListener(this))

            mBannerAd.setAdSize(realBannerAdSize, hadPriorRemoteConfig)
            mBannerAd.setAdUnitId(mAdKey ?: "", hadPriorRemoteConfig, mShowing)

            mBannerAd.setListener(object: TTPBannerAdListener{

                override fun onLoaded(ad: TTPAd, revenue: Double?) {
                    // Set up front so the impression stays pending when the banner is hidden. The
                    // branch below clears it only when the impression gets logged here.
                    mShouldLogImpression = true
                    Log.d(TAG, "AdListener:: onAdLoaded:adNetwork=" + ad.adNetwork)
                    TTPBreadCrumbs.writeBreadCrumb("AdmobBannersProvider:onAdLoaded:adNetwork=" + ad.adNetwork)
                    mAdditionalInfo = JSONObject()
                    // Reads the network through the adNetwork property, which comes from the
                    // shared banner object rather than from the callback's ad argument.
                    mAdditionalInfo?.put("adProvider", adNetwork)
                    if (mShowing) {
                        Log.d(TAG, "local log - adShow , params - " + mImpressionHandler.getAdShowEventParameters(ad))
                        Log.d(TAG, "local log - custom_ad_impression , params - " + mImpressionHandler.createFirebaseCustomAdImpressionEvent(null, ad))
                        mAdProvider.logAnalytics("Banner Ad Impression", mAdditionalInfo)

                        mShouldLogImpression = false
                    } else {
                        Log.d(TAG, "AdListener:: onAdLoaded. did not log impression to analytics since state is not showing")
                    }
                    // Debug events go out only when the analytics service reports debug mode. A
                    // missing analytics service counts as false.
                    if (debugEvents) {
                        mAdProvider.sendAdLoadedInfo(mAdType, ad.adapterResponseInfo)
                        mAdProvider.sendAdReadyEvent(true, adNetwork, mAdType, ad, revenue)
                    }
                    mBannersListener?.onAdLoaded(ad.adNetwork)
                }

                override fun onFailedToLoad(ad: TTPAd, errorMessage: String?) {
                    Log.d(TAG, "AdListener:: onAdFailedToLoad - $errorMessage")
                    TTPBreadCrumbs.writeBreadCrumb("AdmobBannersProvider:onAdFailedToLoad:adNetwork=" + ad.adNetwork)
                    if (debugEvents) {
                        mAdProvider.sendAdLoadedInfo(mAdType, ad.adapterResponseInfo)
                        mAdProvider.sendAdReadyEvent(false, adNetwork, mAdType, ad, null, errorMessage)
                    }
                    // Substitutes a fixed text for a null error so the listener always gets a
                    // non-null message.
                    mBannersListener?.onAdFailedToLoad(errorMessage ?: "no message")
                }

                // Passed to the listener as an opened event.
                override fun onShown(ad: TTPAd) {
                    Log.v(TAG, "AdListener:: onAdClosed")
                    TTPBreadCrumbs.writeBreadCrumb("AdmobBannersProvider:onAdClosed:adNetwork=" + ad.adNetwork)
                    mBannersListener?.onAdOpened()
                }

                override fun onClosed(ad: TTPAd) {
                    Log.v(TAG, "AdListener:: onAdClosed")
                    TTPBreadCrumbs.writeBreadCrumb("AdmobBannersProvider:onAdClosed:adNetwork=" + ad.adNetwork)
                    mBannersListener?.onAdClosed()
                }

                override fun onClick(ad: TTPAd) {
                    Log.v(TAG, "AdListener:: onAdClicked")
                    TTPBreadCrumbs.writeBreadCrumb("AdmobBannersProvider:onAdClicked:adNetwork=" + ad.adNetwork)
                    logClick()
                    mBannersListener?.onAdClicked()
                }

                override fun onILRDDataReceived(ad: TTPAd, ilrdData: TTPILRDData) {
                    Log.d(TAG, "OnPaidEventListenerOnPaidEventListener::adValue=" + ilrdData.revenue)
                    // The impression handler gets the raw revenue data first, and then the same
                    // data is turned into parameters for the listener's onILRD call.
                    mImpressionHandler.handleImpression(ad, ilrdData)
                    mBannersListener?.onILRD(mImpressionHandler.createILRDParametersForUnity(ilrdData, ad.adNetwork))
                }

                override fun disablePendingResponse() {
                    mBannersListener?.disablePendingResponse()
                }
            })
        }
        // Posted to the activity's UI thread, so initBanners returns before the lifecycle
        // listener, size, unit id and ad listener are in place.
        mAppInfo.activity.runOnUiThread(runnable)
    }

    /**
     * Also sends the key to the health manager, with null passed as an empty string.
     */
    override fun setAdKey(adKey: String?) {
        mAdKey = adKey
        healthManager?.setBannersKey(adKey ?: "")
    }

    override fun setListener(listener: TTPBannersListener?) {
        mBannersListener = listener
    }

    override fun requestBanner() {
        // A fresh id for each request. It is sent in the debug request event and set on the
        // banner, so later events from this load can be matched to it.
        val adRequestId = UUID.randomUUID().toString()
        if (debugEvents) {
            mAdProvider.sendAdRequestEvent(mAdType, null, adRequestId)
        }
        mBannerAd.setAdRequestId(adRequestId)
        // Passes the stored key as it is, which may be null if setAdKey was never called.
        mBannerAd.loadAd(mAdKey)
    }

    private val debugEvents: Boolean
        get() = mAnalytics?.isDebugEvents ?: false

    private val adNetwork: String
        get() = mBannerAd.adNetwork

    private fun logClick() {
        mAdProvider.logAnalytics("Banner Ad Click", mAdditionalInfo)
    }

    override fun getAdView(): View {
        return mBannerAd.getAdView()
    }

    /**
     * Marks the banner as showing and tells the ad object. It logs a pending impression from a
     * load that finished while hidden; if onLoaded already logged while visible, nothing is logged
     * here.
     */
    override fun notifyShow() {
        Log.v(TAG, "notifyShow:: mShouldLogImpression = $mShouldLogImpression")
        mShowing = true
        mBannerAd.notifyShow()
        // Resets the impression handler's inter mode to null before any banner impression
        // parameters are built.
        mImpressionHandler.setInterMode(null)
        if (mShouldLogImpression) {
            Log.d(TAG, "local log - adShow , params - " + mImpressionHandler.getAdShowEventParameters(mBannerAd))
            Log.d(TAG, "local log - custom_ad_impression , params - " + mImpressionHandler.createFirebaseCustomAdImpressionEvent(null, mBannerAd))
            mAdProvider.logAnalytics("Banner Ad Impression", mAdditionalInfo)
            mShouldLogImpression = false
        }
    }

    override fun notifyHide() {
        Log.v(TAG, "notifyHide::")
        // The ad object is told before the flag is cleared, the reverse of the order in
        // notifyShow.
        mBannerAd.notifyHide()
        mShowing = false
    }

    /**
     * The house-ad size always uses the generic size for the given orientation. The real size uses
     * that same generic size only in landscape and the adaptive size from the banner otherwise.
     * For example, landscape=false gives a generic portrait house size and an adaptive real size.
     */
    override fun calculateBannerSizes(landscape: Boolean) {
        Log.d(TAG, "calculateBannerSizes:landscape=$landscape")
        houseAdSize = TTPAdSizeFactory.createGenericAdSize(mAppInfo.activity, landscape)
        realBannerAdSize = if (landscape) {
            TTPAdSizeFactory.createGenericAdSize(mAppInfo.activity, true)
        } else {
            TTPAdSizeFactory.createAdaptiveBannersAdSize(mBannerAd)
        }
    }

    /**
     * The pixel height comes from the real banner size, measured against the current activity.
     */
    override fun getHeightInPixels(): Int {
        return realBannerAdSize.getHeightInPixels(mAppInfo.activity)
    }

    override fun getHouseAdsBannerSize(): Pair<Int, Int>? {
        return calculateAdSize(houseAdSize)
    }

    override fun getRealBannerSize(): Pair<Int, Int>? {
        return calculateAdSize(realBannerAdSize)
    }

    /**
     * Always returns a non-null pair of the size's width and height, despite the nullable return
     * type.
     */
    private fun calculateAdSize(adSize: TTPAdSize): Pair<Int, Int>? {
        return Pair(adSize.getWidth(), adSize.getHeight())
    }

    /**
     * Built from the shared banner object's current state, not from a stored snapshot of the last
     * load.
     */
    override fun getAdShowEventParameters(): JSONObject {
        return mImpressionHandler.getAdShowEventParameters(mBannerAd)
    }

    override fun createFirebaseAdImpressionEvent(): JSONObject {
        return mImpressionHandler.createFirebaseCustomAdImpressionEvent(null, mBannerAd)
    }

    companion object {
        const val TAG = "AdmobBannersProvider"
    }
}
