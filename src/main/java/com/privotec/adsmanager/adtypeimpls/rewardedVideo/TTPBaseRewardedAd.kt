/*
 * Wraps one MaxRewardedAd and forwards its load, display, click, reward, revenue and close events
 * to a TTPRewardedAdsListener. Subclasses start a request through loadAdWithKey and decide in
 * processAdLoadFailed and onAdClosed what follows. A failed load can be retried through
 * cacheAdWithDelay, and a pending retry runs at once when connectivity returns after being lost.
 * show stores the dismiss and reward callbacks that the SDK listener later invokes. killObject
 * blocks new requests through loadAdWithKey, and disable also detaches the listeners and drops the
 * stored callbacks.
 */
package com.privotec.adsmanager.adtypeimpls.rewardedVideo

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.privotec.adsmanager.TTPAdmobBaseAd
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPBreadCrumbs
import com.privotec.ttplugins.ttpcore.common.TTPConnectivityManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPEarnedRewardListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAdsListener
import java.util.UUID
import kotlin.math.min
import kotlin.math.pow

internal abstract class TTPBaseRewardedAd(
    serviceMap: TTPServiceManager.ServiceMap,
    var location: String,
    protected val rewardedAdsListener: TTPRewardedAdsListener,
    private val amazonExtras: Pair<String, Any>?,
    protected val adSpendListener: AdSpendListener?
) : TTPAdmobBaseAd(serviceMap) {
    /**
     * Last known connectivity state, so only an offline-to-online change triggers the pending
     * retry.
     */
    private var connected = false
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set by a subclass before loading and run through onAdLoadingFinished once the load succeeds
     * or fails.
     */
    protected var currentLoadingCallback: (() -> Unit)? = null
    /**
     * Set by show and invoked when the ad is hidden or fails to display.
     */
    protected var currentOnDismiss: (() -> Unit)? = null
    /**
     * Assigned by show before showAd is called; disable replaces it with a no-op.
     */
    protected lateinit var earnedRewardListener: TTPEarnedRewardListener
    private var shouldBeKilled = false
    private var waterfallEnabled = false
    private var disabled = false
    /**
     * Counts consecutive delayed retries to drive the backoff; a successful load or a reconnect
     * resets it to 0.
     */
    private var cachingRetryAttempt = 0
    /**
     * The pending retry, kept so cancelCachingDelay can unschedule it and run it early.
     */
    private var cacheLocationRunnable: Runnable? = null
    protected var maxNetworkName: String? = null

    protected open var isWaterfall: Boolean
        get() = waterfallEnabled
        set(value) {
            waterfallEnabled = value
        }
    private lateinit var rewardedAd: MaxRewardedAd

    /**
     * Builds ILRD data tagged with this ad unit, reports the paid revenue, then passes the ad to
     * mintegralROASDataPostback.
     */
    private val maxAdRevenueListener = MaxAdRevenueListener { ad ->
        val ilrdData = createILRDData(ad)
        ilrdData.setAdUnitId(adUnitId)
        rewardedAdsListener.onAdRevenuePaid(this, ilrdData)
        mintegralROASDataPostback(ad)
    }

    private val maxRewardedAdListener = object: MaxRewardedAdListener {
        override fun onAdLoaded(ad: MaxAd) {
            processAdLoaded(ad)
        }

        override fun onAdDisplayed(ad: MaxAd) {
            val ilrdData = createILRDData(ad)
            ilrdData.setAdUnitId(adUnitId)
            // Captured on display so maxNetworkName() reports the network of the ad that was
            // shown.
            maxNetworkName = ad.networkName
            rewardedAdsListener.onILRDDataReceived(this@TTPBaseRewardedAd, ilrdData, adUnitId)
            rewardedAdsListener.onShown(this@TTPBaseRewardedAd)
        }

        override fun onAdHidden(ad: MaxAd) {
            TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.RV_CACHED, "false")
            // The dismiss callback runs before the listener hears onClosed, and the subclass hook
            // runs last so it can start the next load.
            currentOnDismiss?.invoke()
            rewardedAdsListener.onClosed(this@TTPBaseRewardedAd)
            onAdClosed()
        }

        override fun onAdClicked(ad: MaxAd) {
            rewardedAdsListener.onClick(this@TTPBaseRewardedAd)
        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.RV_CACHED, "false")
            processAdLoadFailed(error)
        }

        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
            TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.RV_CACHED, "false")
            // A display failure is handled like a close: the listener is told, the dismiss
            // callback runs, and the subclass close hook runs.
            rewardedAdsListener.onShowFailed(this@TTPBaseRewardedAd, error.message, null)
            currentOnDismiss?.invoke()
            onAdClosed()
        }

        override fun onUserRewarded(ad:MaxAd, reward:MaxReward) {
            earnedRewardListener.onUserEarnedReward(reward.amount, reward.label, adNetwork)
        }
    }

    private lateinit var connectivityManager: TTPConnectivityManager
    // Removed again once the ad is killed or disabled.
    private val connectivityListener = TTPConnectivityManager.Listener { hasConnectivity ->
        if (hasConnectivity && !connected) {
            Log.d(getTag(), "reachabilityChangedRV")
            cancelCachingDelay()
        }
        connected = hasConnectivity
    }

    init {
        initializeConnectivity(serviceMap)
    }

    private fun initializeConnectivity(serviceMap: TTPServiceManager.ServiceMap) {
        connectivityManager = serviceMap.getService(TTPConnectivityManager::class.java)
        // Seeded with the current state so the first listener callback compares against the real
        // state.
        connected = connectivityManager.isConnectedToTheInternet()
        connectivityManager.addListener(connectivityListener)
    }

    /**
     * Clearing the callback after invoking it makes it run at most once per loading request.
     */
    protected fun onAdLoadingFinished() {
        currentLoadingCallback?.invoke()
        currentLoadingCallback = null
    }

    /**
     * Resets the backoff and runs the pending retry now instead of waiting. removeCallbacks comes
     * first so the handler does not run the same runnable a second time.
     */
    private fun cancelCachingDelay() {
        cachingRetryAttempt = 0
        val runnable = cacheLocationRunnable
        if (runnable != null) {
            handler.removeCallbacks(runnable)
            runnable.run()
        }
        cacheLocationRunnable = null
    }

    protected fun cacheAdWithDelay(loadClosure: (() -> Unit)) {
        cachingRetryAttempt++
        // Exponential backoff, capped at 64 seconds
        val delay = 2.0.pow(min(6, cachingRetryAttempt).toDouble()).toLong()
        cacheLocationRunnable = Runnable {
            // Once run, a reconnect has no retry left to run again.
            cacheLocationRunnable = null
            if (!disabled) {
                loadClosure.invoke()
            }
        }
        // The delay is in seconds, so it is converted to milliseconds; the handler runs the retry
        // on the main looper.
        handler.postDelayed(cacheLocationRunnable!!, delay * 1000)
    }

    protected fun loadAdWithKey(key: String, disableAutoRetries: Boolean) {
        // Returning here means no request id is generated and no request is reported.
        if (shouldBeKilled || disabled) {
            Log.d(
                getTag(),
                "loadAdWithKey: ad loading is disabled, returning shouldBeKilled=$shouldBeKilled, disabled=$disabled"
            )
            return
        }

        Log.d(getTag(), "loadAdWithKey: key=$key")
        TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.RV_CACHED, false)
        // Each attempt gets a fresh request id, stored in adRequestId and reported before the load
        // starts.
        val requestId = UUID.randomUUID().toString()
        adRequestId = requestId
        rewardedAdsListener.sendAdRequest(adUnitId, requestId)
        rewardedAd = MaxRewardedAd.getInstance(key, mAppInfo.activity)
        // The listeners are attached again on every load, because the instance comes from
        // getInstance for this key.
        rewardedAd.setListener(maxRewardedAdListener)
        rewardedAd.setRevenueListener(maxAdRevenueListener)
        amazonExtras?.let {
            rewardedAd.setLocalExtraParameter(it.first, it.second)
        }

        // When true, asks the SDK not to retry by itself; TTPRewardedAdImpl always passes false.
        if (disableAutoRetries) {
            Log.d(getTag(), "loadAdWithKey: disabling auto retries")
            rewardedAd.setExtraParameter("disable_auto_retries", "true")
        }

        rewardedAd.loadAd()
    }

    protected abstract val adUnitId: String

    protected open fun processAdLoaded(ad: MaxAd) {
        TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.RV_CACHED, "true")
        // A success resets the backoff, so the next failure waits 2 s again.
        cachingRetryAttempt = 0
        mAdNetwork = extractAdNetwork(ad)
        maxWaterfall = ad.waterfall
        rewardedAdsListener.onLoaded(this, ad.revenue, location, adUnitId, isWaterfall)
        rewardedAdsListener.onAdIsReady(adNetwork, location)
        rewardedAdsListener.onAdRevenueReceived(ad.revenue)
        onAdLoadingFinished()
    }

    protected abstract fun processAdLoadFailed(error: MaxError)

    abstract fun startCaching(onLoadingFinished: () -> Unit)

    /**
     * The generic loadAd entry point is rejected; loading goes through startCaching instead.
     */
    override fun loadAd(key: String?) {
        throw IllegalStateException("loadAd(key: String?) is not supported for ${this.javaClass.simpleName}")
    }

    override fun isLoaded(): Boolean {
        // Checking isInitialized makes a call before the first load return false instead of
        // throwing.
        return this::rewardedAd.isInitialized && rewardedAd.isReady
    }

    /**
     * If the ad is not ready, or was never loaded, the dismiss callback runs at once so the caller
     * is never left waiting.
     */
    fun show(location: String, listener: TTPEarnedRewardListener, onDismiss: () -> Unit) {
        // The show location replaces the constructor location, so the "default" location checks
        // made on a later close or failure use this value.
        this.location = location
        currentOnDismiss = onDismiss
        earnedRewardListener = listener
        if (isLoaded()) {
            rewardedAd.showAd()
        } else {
            Log.d(getTag(), "show: ad is not ready")
            onDismiss.invoke()
        }
    }

    protected abstract fun onAdClosed()

    protected fun getLoadingTimeInSeconds(startTime: Long): Double {
        // For example, a load that started 2500 ms ago gives 2.5.
        return (System.currentTimeMillis() - startTime) / 1000.0
    }

    override fun maxAdFormat(): String {
        return MaxAdFormat.REWARDED.label
    }

    override fun maxAdUnitId(): String {
        return rewardedAd.adUnitId
    }

    override fun maxNetworkName(): String? {
        return maxNetworkName
    }

    fun killObject() {
        // The kill flag makes loadAdWithKey return early, and removing the listener stops
        // reconnects from triggering retries.
        shouldBeKilled = true
        connectivityManager.removeListener(connectivityListener)
    }

    fun disable() {
        rewardedAdsListener.disableAd(location)
        currentLoadingCallback = null
        currentOnDismiss = null
        earnedRewardListener = object: TTPEarnedRewardListener {
            override fun onUserEarnedReward(amount:Int, label:String?, adNetwork:String) {}
        }
        // disabled is set before cancelCachingDelay, so the pending retry, which that call runs at
        // once, skips its load.
        disabled = true
        connectivityManager.removeListener(connectivityListener)
        cancelCachingDelay()
        // Detaching the listeners means later SDK events no longer reach this object.
        rewardedAd.setListener(null)
        rewardedAd.setRevenueListener(null)
    }
}
