/*
 * Provides the shared base for AppLovin MAX ads. Privacy settings, AppsFlyer and app info are
 * looked up from the service map once, at construction, and are then used by the consent, revenue
 * and attribution helpers. mAdNetwork stays "max-unknown" and maxWaterfall stays null until
 * something assigns them, for example with the result of extractAdNetwork. createILRDData turns a
 * MaxAd into revenue data with the revenue capped, while mintegralROASDataPostback sends the
 * uncapped revenue to Mintegral's revenue manager through the app info's activity.
 */
package com.privotec.adsmanager

import android.util.Log
import android.util.Pair
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdWaterfallInfo
import com.mbridge.msdk.out.reveue.MBridgeRevenueManager
import com.mbridge.msdk.out.reveue.MBridgeRevenueParamsEntityForMax
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.common.TTPConsentData
import com.privotec.ttplugins.ttpcore.common.TTPUtils
import com.privotec.ttplugins.ttpcore.interfaces.AppsFlyer
import com.privotec.ttplugins.ttpcore.interfaces.PrivacySettings
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPILRDData
import java.util.ArrayList
import java.util.HashMap

abstract class TTPAdmobBaseAd(serviceMap: TTPServiceManager.ServiceMap): TTPAd {

    private val mPrivacySettings: PrivacySettings?
    private var adRequestId: String? = null
    /**
     * Set to "max-unknown" in init; getAdNetwork returns whatever value was assigned last.
     */
    var mAdNetwork: String

    /**
     * Optional service; when it is absent, the Mintegral postback reports "AppsFlyer" with a null
     * platform ID.
     */
    private val mAppsFlyer: AppsFlyer? = serviceMap.getService(AppsFlyer::class.java)
    protected val mAppInfo: TTPAppInfo = serviceMap.getService(TTPAppInfo::class.java)


    /**
     * While this is null, getAdapterResponseInfo returns an empty list.
     */
    protected var maxWaterfall: MaxAdWaterfallInfo? = null
    init {
        mPrivacySettings = serviceMap.getService(PrivacySettings::class.java)
        mAdNetwork = "max-unknown"
    }

    /**
     * This getter and the next three return the constant "NA".
     */
    override fun getAdSourceInstanceId(): String {
        return "NA"
    }

    override fun getMediationAbTestName(): String {
        return "NA"
    }

    override fun getMediationGroupName(): String {
        return "NA"
    }

    override fun getAbTestVariantName(): String {
        return "NA"
    }

    override fun getAdapterResponseInfo(): MutableList<Pair<String, Long>> {
        // Builds one (adapter class name, latency in milliseconds) pair per network response, in
        // the waterfall's order; a null waterfall or null response list leaves the list empty.
        var adapterResponseInfo: MutableList<Pair<String, Long>> = ArrayList()
        maxWaterfall?.networkResponses?.forEach {
            adapterResponseInfo.add(Pair( it.mediatedNetwork.adapterClassName, it.latencyMillis))
        }

        return adapterResponseInfo
    }

    protected fun extractAdNetwork(ad: MaxAd, ): String {
        // A null network name becomes "max-unknown" before TTPUtils converts it.
        return TTPUtils.convertMaxMedName(ad.networkName ?: "max-unknown")
    }

    override fun getAdNetwork(): String {
        return mAdNetwork
    }

    fun createILRDData(ad: MaxAd): TTPILRDData {
        // Revenue is capped at 15 before it is stored, the currency is always "USD", and a missing
        // precision or creative ID becomes "NA".
        val ilrdData = TTPILRDData(getNormalizedRevenueValue(ad.revenue.toFloat()), "USD", ad.revenuePrecision ?: "NA", ad.creativeId ?:"NA")
        ilrdData.setAdditionalILRDData(ad.networkPlacement, ad.placement)
        return ilrdData
    }


    fun getConsentData(): TTPConsentData {
        // With no privacy settings service, or a null map, the consent data is built from an empty
        // map.
        return TTPConsentData(mPrivacySettings?.privacyMap ?: HashMap())
    }

    override fun getAdRequestId(): String? {
        return adRequestId
    }

    override fun setAdRequestId(adRequestId: String?) {
        this.adRequestId = adRequestId
    }

    /**
     * Clamps only from above: 20.5 becomes 15.0, while 3.2 or a negative value passes through
     * unchanged.
     */
    private fun getNormalizedRevenueValue(rawRevenue: Float): Float {
        var value = rawRevenue
        if (value > 15.0f) {
            value = 15.0f
        }
        return value
    }

    protected fun mintegralROASDataPostback(ad: MaxAd) {
        Log.d(getTag(), "mintegralROASDataPostback:")

        // Set attribution platform and platform ID
        val useAdjust = mAppsFlyer?.isAdjustIncluded ?: false
        // Without the AppsFlyer service the Adjust flag counts as false; the ID still comes from
        // appsflyerId even when Adjust is named.
        val attributionPlatformString = if (useAdjust) "Adjust" else "AppsFlyer"
        val attributionPlatformId = mAppsFlyer?.appsflyerId

        Log.d(getTag(), "mintegralROASDataPostback: adUnitId=${ad.adUnitId} attributionPlatformString=$attributionPlatformString, attributionPlatformId=$attributionPlatformId")
        // Create MAX ad info and revenue info objects
        val paramsEntityForMax = MBridgeRevenueParamsEntityForMax(attributionPlatformString, attributionPlatformId)
        paramsEntityForMax.setMaxAdInfo(ad.toString(), ad.waterfall.toString())
        // Passes the raw revenue, so values above the 15 cap used in createILRDData are sent
        // unchanged.
        paramsEntityForMax.setMaxRevenueInfo(ad.revenuePrecision, ad.revenue)

        Log.d(getTag(), "mintegralROASDataPostback: precisionType=${ad.revenuePrecision}, revenue=${ad.revenue}, waterfall=${ad.waterfall}")

        // Needs mAppInfo.activity at call time.
        MBridgeRevenueManager.track(mAppInfo.activity, paramsEntityForMax)
    }

    /**
     * Subclasses can override this so the postback logs appear under their own tag.
     */
    open fun getTag(): String {
        return TAG
    }

    companion object {
        private const val TAG = "TTPAdmobBaseAd"
    }

}
