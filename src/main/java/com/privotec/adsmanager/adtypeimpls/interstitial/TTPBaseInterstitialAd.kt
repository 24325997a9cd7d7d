/*
 * Wraps an AppLovin MAX interstitial and forwards its lifecycle events to a
 * TTPInterstitialAdListener. loadAdWithKey builds a fresh MaxInterstitialAd and attaches the
 * shared ad and revenue listeners. The SDK's load callbacks then reach processAdLoaded or the
 * subclass's processAdLoadFailed, which end a load by invoking the stored loading callback. show
 * stores a dismiss callback, which runs when the ad is hidden or fails to display, or at once if
 * nothing is ready.
 */
package com.privotec.adsmanager.adtypeimpls.interstitial

import android.util.Log
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.privotec.adsmanager.TTPAdmobBaseAd
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPBreadCrumbs
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialAdListener
import java.util.UUID

abstract class TTPBaseInterstitialAd(
    serviceMap: TTPServiceManager.ServiceMap,
    protected val interstitialListener: TTPInterstitialAdListener,
    private val amazonExtras: Pair<String, Any>?
): TTPAdmobBaseAd(serviceMap) {

    /**
     * Passed to onLoaded on every successful load; subclasses may override the default false.
     */
    protected open var isWaterfall = false

    /**
     * Null until the first display, then it holds the MAX network of the last ad shown;
     * maxNetworkName() returns it.
     */
    protected var maxNetworkName: String? = null

    /**
     * Set by subclasses before they load and called with true in processAdLoaded; the base never
     * clears it, so it stays set until a subclass replaces it.
     */
    private var currentLoadingCallback: ((Boolean) -> Unit)? = null
    /**
     * Set on each show call and never cleared; run from onAdHidden and onAdDisplayFailed.
     */
    protected var currentOnDismiss: (() -> Unit)? = null
    /**
     * Assigned only by loadAdWithKey, so isLoaded and show check isInitialized; maxAdUnitId reads
     * it unchecked and throws if no load was ever started.
     */
    private lateinit var interstitialAd: MaxInterstitialAd

    /**
     * The ILRD data takes its ad unit id from getAdUnitId(), not from the MAX ad; the revenue
     * event is forwarded before the Mintegral postback.
     */
    private val maxAdRevenueListener = MaxAdRevenueListener { ad ->
        val ilrdData = createILRDData(ad)
        ilrdData.adUnitId = getAdUnitId()
        interstitialListener.onAdRevenuePaid(this@TTPBaseInterstitialAd, ilrdData)
        mintegralROASDataPostback(ad)
    }

    private val maxInterstitialAdListener = object: MaxAdListener {
        override fun onAdLoaded(ad: MaxAd) {
            processAdLoaded(ad)
        }

        override fun onAdDisplayed(ad: MaxAd) {
            val ilrdData = createILRDData(ad)
            ilrdData.adUnitId = getAdUnitId()
            maxNetworkName = ad.networkName
            interstitialListener.onILRDDataReceived(this@TTPBaseInterstitialAd, ilrdData, getEventsAdUnitId())
            interstitialListener.onShown(this@TTPBaseInterstitialAd)
        }

        override fun onAdHidden(ad: MaxAd) {
            // INTER_CACHED is set to "true" only in processAdLoaded; hide, display failure and
            // load failure all reset it.
            TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.INTER_CACHED, "false");
            // The dismiss callback runs before onClosed here, but after onShowFailed in
            // onAdDisplayFailed.
            currentOnDismiss?.invoke()
            interstitialListener.onClosed(this@TTPBaseInterstitialAd)
        }

        override fun onAdClicked(ad: MaxAd) {
            interstitialListener.onClick(this@TTPBaseInterstitialAd)
        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.INTER_CACHED, "false");
            processAdLoadFailed(error)
        }

        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
            TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.INTER_CACHED, "false");
            interstitialListener.onShowFailed(
                this@TTPBaseInterstitialAd,
                error.message,
                null
            )
            currentOnDismiss?.invoke()
        }
    }

    protected abstract fun processAdLoadFailed(error: MaxError)

    protected abstract fun getAdUnitId(): String

    open fun getEventsAdUnitId(): String? {
        return null
    }

    protected fun getCurrentLoadingCallback(): ((Boolean) -> Unit)? {
        return currentLoadingCallback;
    }

    protected fun setCurrentLoadingCallback(value: ((Boolean) -> Unit)?) {
        currentLoadingCallback = value;
    }

    protected fun loadAdWithKey(key: String, disableAutoRetries: Boolean) {
        Log.d(getTag(), "loadAdWithKey: key=$key")
        // The cached flag is cleared as soon as a new load begins, before the SDK answers.
        TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.INTER_CACHED, false);
        // Each load gets a new request id, which is kept in adRequestId and reported with the
        // events unit id before the SDK request is made.
        val requestId = UUID.randomUUID().toString()
        adRequestId = requestId
        interstitialListener.sendAdRequest(getEventsAdUnitId(), requestId)
        // Each load builds a new MaxInterstitialAd and destroys the one it replaces, so listeners
        // and extras are attached again on every call.
        if (::interstitialAd.isInitialized) {
            interstitialAd.destroy()
        }
        // The replacement ad is bound to the current activity from mAppInfo.
        interstitialAd = MaxInterstitialAd(key, mAppInfo.activity)
        interstitialAd.setListener(maxInterstitialAdListener)
        interstitialAd.setRevenueListener(maxAdRevenueListener)

        // With no amazonExtras, no local extra parameter is set.
        amazonExtras?.let {
            interstitialAd.setLocalExtraParameter(it.first, it.second)
        }

        if (disableAutoRetries) {
            // Only added when asked; otherwise the SDK's default retry behaviour applies.
            interstitialAd.setExtraParameter("disable_auto_retries", "true")
        }
        interstitialAd.loadAd()
    }

    /**
     * The state is recorded before any listener call, and the loading callback fires last with
     * true.
     */
    protected open fun processAdLoaded(ad: MaxAd) {
        TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.INTER_CACHED, "true");
        mAdNetwork = extractAdNetwork(ad)
        maxWaterfall = ad.waterfall
        interstitialListener.onLoaded(this, ad.revenue, getEventsAdUnitId(), isWaterfall)
        interstitialListener.onAdIsReady(adNetwork)
        interstitialListener.onAdRevenueReceived(ad.revenue)
        getCurrentLoadingCallback()?.invoke(true)
    }

    override fun loadAd(key: String?) {
        // Callers must use the callback form of loadAd instead.
        throw IllegalStateException("loadAd(key: String?) is not supported for ${this.javaClass.simpleName}")
    }

    abstract fun loadAd(onLoadingFinished: (isSuccess : Boolean) -> Unit)

    override fun isLoaded(): Boolean {
        // This is false before the first load and whenever the SDK ad is not ready.
        return ::interstitialAd.isInitialized && interstitialAd.isReady
    }

    /**
     * When nothing is ready, onDismiss runs synchronously and the listener receives no show or
     * fail event.
     */
    fun show(onDismiss: () -> Unit) {
        currentOnDismiss = onDismiss;
        if (isLoaded()) {
            interstitialAd.showAd()
        } else {
            Log.d(getTag(), "show: ad is not ready")
            onDismiss()
        }
    }

    override fun maxAdFormat(): String {
        return MaxAdFormat.INTERSTITIAL.label;
    }

    override fun maxAdUnitId(): String? {
        return interstitialAd.adUnitId
    }

    override fun maxNetworkName(): String? {
        return maxNetworkName
    }

    fun disable() {
        interstitialListener.disableAd()
    }
}
