/*
 * Concrete rewarded ad that uses its fixed key as the ad unit and keeps an ad loading. After each
 * close it reloads at once. After each failed load it reports the failure, ends the pending
 * loading callback and schedules a backoff retry through the base class. At the "default"
 * location, both a failed load and a close also notify the AdSpendListener.
 */
package com.privotec.adsmanager.adtypeimpls.rewardedVideo

import android.util.Log
import com.applovin.mediation.MaxError
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAdsListener

internal class TTPRewardedAdImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    private val key: String,
    location: String,
    rewardedAdsListener: TTPRewardedAdsListener,
    amazonExtras: Pair<String, Any>?,
    adSpendListener: AdSpendListener?
): TTPBaseRewardedAd(serviceMap, location, rewardedAdsListener, amazonExtras, adSpendListener) {
    companion object {
        private const val TAG = "TTPRewardedAdImpl"
    }

    override fun startCaching( onLoadingFinished: () -> Unit) {
        Log.d(TAG, "startCaching: ")
        currentLoadingCallback = onLoadingFinished
        // Passing false keeps the SDK's own retries enabled alongside the delayed retry scheduled
        // on failure.
        loadAdWithKey(adUnitId, false)
    }

    override fun processAdLoadFailed(error: MaxError) {
        if (location == "default") {
            adSpendListener?.onDefaultLocationAdSpent()
        }
        // No ad was loaded, so the network is reported as unknown.
        mAdNetwork = "max-unknown"
        rewardedAdsListener.onFailedToLoad(this, error.message, location, adUnitId, true, isWaterfall)
        rewardedAdsListener.onAdIsNotReady(error.message, mAdNetwork, location)
        onAdLoadingFinished()
        // The retry reloads the same key; a reconnect can run it before the backoff delay ends.
        cacheAdWithDelay { loadAdWithKey(adUnitId, false) }
    }

    override fun onAdClosed() {
        if (location == "default") {
            adSpendListener?.onDefaultLocationAdSpent()
        }
        // The reload starts right away with no backoff, so a new ad is loading as soon as the
        // previous one closes.
        loadAdWithKey(adUnitId, false)
    }

    override val adUnitId: String
        get() = key

    override fun getTag():String {
        return TAG
    }
}
