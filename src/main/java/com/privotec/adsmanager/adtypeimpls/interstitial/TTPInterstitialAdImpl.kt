/*
 * Binds the base interstitial to one fixed key, which serves as both the ad unit id and the events
 * unit id. loadAd stores the caller's callback and loads with SDK auto-retries left on. On
 * failure, the network is set to "max-unknown", both failure events are sent, and the callback
 * gets false.
 */
package com.privotec.adsmanager.adtypeimpls.interstitial

import android.util.Log
import com.applovin.mediation.MaxError
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialAdListener

class TTPInterstitialAdImpl(serviceMap: TTPServiceManager.ServiceMap, private val key: String, interstitialListener: TTPInterstitialAdListener, amazonExtras: Pair<String, Any>?)
    : TTPBaseInterstitialAd(serviceMap, interstitialListener, amazonExtras) {

    override fun loadAd(onLoadingFinished: (isSuccess : Boolean) -> Unit) {
        Log.d(TAG, "loadAd: ")
        setCurrentLoadingCallback(onLoadingFinished)
        loadAdWithKey(getAdUnitId(), false);
    }

    /**
     * The listener events come first, and the loading callback is invoked last.
     */
    override fun processAdLoadFailed(error: MaxError) {
        mAdNetwork = "max-unknown"
        interstitialListener.onFailedToLoad(this, error.message, null, true)
        interstitialListener.onAdIsNotReady(error.message, mAdNetwork)
        getCurrentLoadingCallback()?.invoke(false)
    }

    override fun getEventsAdUnitId(): String? {
        return key
    }

    override fun getAdUnitId(): String {
        return key
    }

    override fun getTag(): String = TAG

    companion object {
        private const val TAG: String = "TTPInterstitialAdImpl"
    }
}
