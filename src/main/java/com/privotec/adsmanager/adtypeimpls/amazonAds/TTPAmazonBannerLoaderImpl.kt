/*
 * Builds a single-size Amazon bid request for a banner slot, choosing the size from the MAX ad
 * format, and passes the outcome to the caller's callback.
 */
package com.privotec.adsmanager.adtypeimpls.amazonAds

import android.content.Context
import android.util.Log
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdSize
import com.applovin.mediation.MaxAdFormat
import com.privotec.ttplugins.ttpcore.common.TTPConsentData

/**
 * Requests an Amazon bid for a banner slot: 728x90 for the leaderboard format, else 320x50.
 */
class TTPAmazonBannerLoaderImpl {

    fun loadAd(context: Context, slotId: String, adFormat: MaxAdFormat, consentData: TTPConsentData, callback: DTBAdCallback) {
        Log.d(TAG, "loadAd: slotId=$slotId adFormat=${adFormat.label} gotConsent=${consentData.gotConsent()}")
        // Only MaxAdFormat.LEADER gets 728x90; every other format falls back to 320x50.
        val size = if (adFormat == MaxAdFormat.LEADER) DTBAdSize(728, 90, slotId) else DTBAdSize(320, 50, slotId)
        val request = DTBAdRequest()
        request.setSizes(size)
        // The result goes to the callback instead of being returned.
        request.loadAd(callback)
    }

    companion object {
        private const val TAG = "TTPAmazonBannerLoader"
    }
}
