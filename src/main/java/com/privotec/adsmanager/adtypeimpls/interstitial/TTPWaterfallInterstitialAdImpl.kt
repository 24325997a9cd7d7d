/*
 * Loads an interstitial by trying the ad unit keys of a waterfall one at a time, in order. loadAd
 * stores the completion callback and starts again from the first key on a fresh copy of the list.
 * Each failure that arrives through processAdLoadFailed reports a non-final failure, takes the
 * next key and reloads. The pass ends when a load succeeds or the last key fails, and only then is
 * the stored callback invoked. cachingKey holds the key in flight and doubles as the ad unit id.
 */
package com.privotec.adsmanager.adtypeimpls.interstitial

import android.util.Log
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPErrorCenter
import com.privotec.ttplugins.ttpcore.common.TTPErrorCode
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialAdListener

class TTPWaterfallInterstitialAdImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    private val waterfall: List<String>,
    interstitialListener: TTPInterstitialAdListener,
    amazonExtras: Pair<String, Any>?
) : TTPBaseInterstitialAd(
    serviceMap, interstitialListener, amazonExtras
) {
    /**
     * A null cachingKey becomes an empty ad unit id here, while the events id stays null.
     */
    override fun getAdUnitId(): String = cachingKey ?: ""
    override fun getEventsAdUnitId(): String? = cachingKey

    override fun getTag(): String = TAG

    /**
     * initialLoadStartTime marks the start of the whole pass for the total time, and loadStartTime
     * marks the start of the current key.
     */
    private var initialLoadStartTime: Long = 0
    private var loadStartTime: Long = 0
    /**
     * Keys not yet tried; the key in flight has already been removed.
     */
    private var iteratingWaterfallArray: MutableList<String> = ArrayList()
    private var _isWaterfall = true
    override var isWaterfall: Boolean
        get() {
            return _isWaterfall
        }
        set(isWaterfall) {
            _isWaterfall = isWaterfall
        }

    private var cachingKey: String? = ""

    override fun loadAd(onLoadingFinished: (success: Boolean) -> Unit) {
        Log.d(TAG, "loadAd: ")

        setCurrentLoadingCallback(onLoadingFinished)
        startCachingFromBeginning()
    }

    private fun startCachingFromBeginning() {
        Log.d(TAG, "startCaching: start of the interstitialWaterfall count=" + waterfall.size)
        // An empty waterfall records an error code and reports failure at once, without calling
        // onFailedToLoad.
        if (waterfall.isEmpty()) {
            Log.d(TAG, "startCaching called with empty waterfall")

            TTPErrorCenter.sharedInstance().recordErrorCode(TTPErrorCode.Monetization_Inter_Waterfall_Empty)

            getCurrentLoadingCallback()?.invoke(false)
            return
        }

        initialLoadStartTime = System.currentTimeMillis()
        loadStartTime = System.currentTimeMillis()
        // Copied on each loadAd so a repeated load starts from the first key again; for example,
        // [A, B, C] gives cachingKey A and remaining [B, C].
        iteratingWaterfallArray = ArrayList(waterfall)
        cachingKey = iteratingWaterfallArray.removeAt(0)
        loadAdWithKey(getAdUnitId(), true)
    }


    override fun processAdLoaded(ad: MaxAd) {
        val loadingTime = getLoadingTimeInSeconds(loadStartTime)
        val totalLoadingTime = getLoadingTimeInSeconds(initialLoadStartTime)
        Log.d(getTag(), "onAdLoaded from key = ${getAdUnitId()} and loading time of $loadingTime seconds")
        Log.d(
            getTag(), "onAdLoaded adNetwork = ${ad.networkName}, total loading time = $totalLoadingTime seconds"
        )

        // Timings are only logged here; the base class handles the loaded ad.
        super.processAdLoaded(ad)
    }

    override fun processAdLoadFailed(error: MaxError) {
        val loadingTime = getLoadingTimeInSeconds(loadStartTime)

        Log.d(getTag(), "onAdFailedToLoad from key = ${getAdUnitId()} and loading time of $loadingTime seconds")
        Log.d(getTag(), "onAdFailedToLoad interstitialWaterfall count = " + iteratingWaterfallArray.size)

        // The last key failed: the network is set to "max-unknown", the failure is marked final,
        // and the callback gets false, after which the manager schedules a backoff retry.
        if (iteratingWaterfallArray.isEmpty()) {
            mAdNetwork = "max-unknown"
            interstitialListener.onFailedToLoad(this, error.message, getAdUnitId(), true)
            interstitialListener.onAdIsNotReady(
                error.message,
                mAdNetwork
            )
            getCurrentLoadingCallback()?.invoke(false)
        } else {
            // An intermediate failure is marked non-final. With [A, B, C], A failing moves to B
            // with [C] left, and B failing moves to C with nothing left.
            interstitialListener.onFailedToLoad(this, error.message, getAdUnitId(), false)
            cachingKey = iteratingWaterfallArray.removeAt(0)
            loadStartTime = System.currentTimeMillis()
            loadAdWithKey(getAdUnitId(), true)
        }
    }

    /**
     * Elapsed milliseconds as fractional seconds, e.g. 1500 ms gives 1.5.
     */
    private fun getLoadingTimeInSeconds(startTime: Long): Double =
        (System.currentTimeMillis() - startTime) / 1000.0

    companion object {
        private const val TAG = "TTPWaterfallInterstitialAdImpl"
    }
}
