/*
 * Declares the callbacks that the per-format ad providers use to report ad request, ready and
 * loaded events and free-form analytics back to the ad-provider service, which implements it.
 */
package com.privotec.ttplugins.adproviders

import android.util.Pair

import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType

import org.json.JSONObject

interface TTPAdProviderInternal {
    fun sendAdRequestEvent(
        adType: TTPAdType,
        adUnitId: String? = null,
        adRequestId: String
    )

    fun logAnalytics(
        type: String,
        additionalInfo: JSONObject?
    )

    /**
     * Callers may leave out the cache error message and the ad unit id, both of which default to
     * null.
     */
    fun sendAdReadyEvent(
        isReady: Boolean,
        adNetwork: String,
        adType: TTPAdType,
        ad: TTPAd,
        adRevenue: Double?,
        cacheErrorMessage: String? = null,
        adUnitId: String? = null,
    )

    fun sendAdLoadedInfo(
        adType: TTPAdType,
        adapterResponseInfoList: List<Pair<String, Long>>?,
        adUnitId: String? = null,
    )
}
