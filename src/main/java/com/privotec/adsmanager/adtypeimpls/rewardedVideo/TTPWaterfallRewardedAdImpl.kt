/*
 * Loads a rewarded ad by walking an ordered list of ad unit keys, trying one key at a time until
 * one loads. Each pass copies the list and pops keys from the front. The current key is exposed as
 * adUnitId. A failure moves on to the next key; when none remain, it reports the failure and
 * schedules a new pass after a delay. Closing an ad also starts a new pass from the first key.
 */
package com.privotec.adsmanager.adtypeimpls.rewardedVideo

import android.util.Log
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPErrorCenter
import com.privotec.ttplugins.ttpcore.common.TTPErrorCode
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAdsListener

internal class TTPWaterfallRewardedAdImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    private val waterfall: MutableList<String>,
    location: String,
    rewardedAdsListener: TTPRewardedAdsListener,
    amazonExtras: Pair<String, Any>?,
    adSpendListener: AdSpendListener?
) : TTPBaseRewardedAd(serviceMap, location, rewardedAdsListener, amazonExtras, adSpendListener) {

    /**
     * Set once per pass, so the time logged on load spans every key tried; loadStartTime is reset
     * for each key.
     */
    private var initialLoadStartTime = 0L
    private var loadStartTime = 0L

    /**
     * Working copy consumed from the front, so the shared waterfall list itself is never shortened
     * by loading.
     */
    private var iteratingWaterfallArray: MutableList<String> = mutableListOf()
    private var cachingKey: String = ""

    override var isWaterfall = true

    override fun startCaching(onLoadingFinished: () -> Unit) {
        Log.d(getTag(), "startCaching: ")
        currentLoadingCallback = onLoadingFinished
        startCachingFromBeginning()
    }

    private fun startCachingFromBeginning() {
        adSpendListener?.onDefaultLocationAdSpent()

        Log.d(getTag(), "loadAd: start of the rewardedAdWaterfall count=${waterfall.size}")

        // An empty list records an error and finishes loading without scheduling a retry, so
        // caching stops until something calls it again.
        if (waterfall.isEmpty()) {
            Log.d(getTag(), "startCaching called with empty waterfall")
            TTPErrorCenter.sharedInstance()
                .recordErrorCode(TTPErrorCode.Monetization_RV_Waterfall_Empty)
            onAdLoadingFinished()
            return
        }
        initialLoadStartTime = System.currentTimeMillis()
        loadStartTime = System.currentTimeMillis()
        iteratingWaterfallArray = waterfall.toMutableList()
        // Example: waterfall [A, B, C] makes A the current key and leaves [B, C] for later
        // failures.
        cachingKey = iteratingWaterfallArray.removeAt(0)

        loadAdWithKey(adUnitId, true)
    }

    override fun processAdLoadFailed(error: MaxError) {
        val loadingTime = getLoadingTimeInSeconds(loadStartTime)
        Log.d(getTag(), "onAdFailedToLoad from key = ${adUnitId} and loading time of $loadingTime seconds")
        Log.d(getTag(), "onAdFailedToLoad rewardedAdsWaterfall count = ${iteratingWaterfallArray.size}")
        // An empty copy means the key that just failed was the last one.
        if (iteratingWaterfallArray.isEmpty()) {
            // Every key in the waterfall failed: report it and restart the waterfall after a delay
            mAdNetwork = "max-unknown"
            rewardedAdsListener.onFailedToLoad(this, error.message, location, adUnitId, true, isWaterfall)
            rewardedAdsListener.onAdIsNotReady(error.message, mAdNetwork, location)
            onAdLoadingFinished()
            cacheAdWithDelay({
                startCachingFromBeginning()
            })
        } else {
            // Keys remain, so the failure is reported with false instead of true and the next key
            // is loaded.
            rewardedAdsListener.onFailedToLoad(this, error.message, location, adUnitId, false, isWaterfall)
            cachingKey = iteratingWaterfallArray.removeAt(0)
            loadStartTime = System.currentTimeMillis()
            loadAdWithKey(adUnitId, true)
        }
    }

    override fun processAdLoaded(ad: MaxAd) {
        val loadingTime = getLoadingTimeInSeconds(loadStartTime)
        val totalLoadingTime = getLoadingTimeInSeconds(initialLoadStartTime)
        Log.d(getTag(), "onAdLoaded from key = ${adUnitId} and loading time of $loadingTime seconds")
        Log.d(getTag(), "onAdLoaded adNetwork = ${ad.networkName}, total loading time = $totalLoadingTime seconds")
        super.processAdLoaded(ad)
    }

    override fun onAdClosed() {
        // Restarts at the first key rather than resuming after the key that last loaded.
        startCachingFromBeginning()
    }

    override val adUnitId: String
        get() {
            return cachingKey
        }

    override fun getTag(): String {
        return TAG
    }

    /**
     * Edits the shared list in place; a pass already running keeps its own copy, so the new order
     * applies from the next restart.
     */
    fun changeWaterfall(newWaterfall: List<String>) {
        waterfall.clear()
        waterfall.addAll(newWaterfall)
    }

    companion object {
        private const val TAG = "TTPWaterfallRewardedAdImpl"
    }
}
