package com.privotec.ttplugins.adproviders

import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdsManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRequestKeywords
import org.json.JSONObject

/**
 * Parameters shared by the ad events of every ad type.
 */
object TTPAdProviderUtils {

    /**
     * The "adType" value of the ad events.
     */
    @JvmStatic
    fun adShowAdType(adType: TTPAdType): String {
        // A when used as a value must cover every enum constant, so a new TTPAdType fails to
        // compile until it gets a branch here.
        return when (adType) {
            TTPAdType.INTERSTITIALS -> "interstitial"
            TTPAdType.REWARDED_ADS -> "rewardedVideo"
            TTPAdType.BANNERS -> "banner"
            TTPAdType.APP_OPEN -> "appOpen"
            TTPAdType.REWARDED_INTERSTITIAL -> "rewardedInterstitial"
        }
    }

    /**
     * The request keywords of the ads manager; null when it has none.
     */
    @JvmStatic
    fun getEventParamsJsonObject(adsManager: TTPAdsManager): JSONObject? {
        // Null both when the manager does not implement TTPRequestKeywords and when it returns no
        // list; ["a:1","b:2"] becomes "a:1,b:2".
        val keywords = (adsManager as? TTPRequestKeywords)?.getKeywordsKeyValueList() ?: return null
        return JSONObject().put("keywords", keywords.joinToString(","))
    }

    /**
     * The mediation details of an ad; "NA" where the mediation has none.
     */
    @JvmStatic
    fun createParamsForEvent(ad: TTPAd): JSONObject {
        val params = JSONObject()
        params.put("adFormat", ad.maxAdFormat())
        // Only networkName gets "NA"; other null values are left out, since JSONObject.put with
        // null removes the key.
        params.put("networkName", ad.maxNetworkName() ?: "NA")
        params.put("adSourceInstanceId", ad.getAdSourceInstanceId())
        params.put("mediationGroupName", ad.getMediationGroupName())
        params.put("mediationAbTestName", ad.getMediationAbTestName())
        params.put("abTestVariantName", ad.getAbTestVariantName())
        return params
    }
}
