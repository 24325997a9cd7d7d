/*
 * Keeps a slot id and consent data per loader. Each loadAd call sends one interstitial-size Amazon
 * bid request and reports through the callback given to that call.
 */
package com.privotec.adsmanager.adtypeimpls.amazonAds

import android.content.Context
import android.util.Log
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdSize
import com.privotec.ttplugins.ttpcore.common.TTPConsentData
import org.json.JSONObject

/**
 * Requests an Amazon bid for a full-screen (interstitial or rewarded) slot.
 */
class TTPAmazonFullScreenAdLoader(
    context: Context,
    private val slotId: String,
    globalConfig: JSONObject?,
    private val consentData: TTPConsentData
) {

    fun loadAd(callback: DTBAdCallback) {
        Log.d(TAG, "loadAd: slotId=$slotId gotConsent=${consentData.gotConsent()}")
        val request = DTBAdRequest()
        // The same interstitial size is requested whether the slot is interstitial or rewarded.
        request.setSizes(DTBAdSize.DTBInterstitialAdSize(slotId))
        request.loadAd(callback)
    }

    companion object {
        private const val TAG = "TTPAmazonFullScreenAdLoader"
    }
}
