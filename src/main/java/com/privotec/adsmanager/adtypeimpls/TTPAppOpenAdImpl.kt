/*
 * Wraps a MAX app-open ad and forwards each MAX load, display, click, close and revenue callback
 * to a single TTPAppOpenAdListener. loadAd builds a fresh MaxAppOpenAd per load and attaches the
 * shared listeners, and show displays whatever was last loaded. Load callbacks record network and
 * waterfall data in fields inherited from TTPAdmobBaseAd. Display callbacks record the network
 * name returned by maxNetworkName.
 */
package com.privotec.adsmanager.adtypeimpls

import android.app.Activity
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAppOpenAd
import com.privotec.adsmanager.TTPAdmobBaseAd
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAppOpenAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAppOpenAdListener
import java.util.UUID

class TTPAppOpenAdImpl(serviceMap: TTPServiceManager.ServiceMap) : TTPAdmobBaseAd(serviceMap), TTPAppOpenAd {

    private val appInfo: TTPAppInfo = serviceMap.getService(TTPAppInfo::class.java)
    private var appOpenAd: MaxAppOpenAd? = null
    private var appOpenAdListener: TTPAppOpenAdListener? = null
    private var maxNetworkName: String? = null

    /**
     * Builds ILRD data for the listener and also passes the ad to mintegralROASDataPostback. The
     * postback runs even when no listener is set.
     */
    private val maxAdRevenueListener = MaxAdRevenueListener { ad ->
        val ilrdData = createILRDData(ad)
        appOpenAdListener?.onAdRevenuePaid(this, ilrdData)
        mintegralROASDataPostback(ad)
    }

    private val maxAdListener: MaxAdListener = object : MaxAdListener {
        override fun onAdLoaded(ad: MaxAd) {
            mAdNetwork = extractAdNetwork(ad)
            maxWaterfall = ad.waterfall
            // The load revenue goes out twice: once with onLoaded and once through
            // onAdRevenueReceived.
            appOpenAdListener?.onLoaded(this@TTPAppOpenAdImpl, ad.revenue)
            appOpenAdListener?.onAdRevenueReceived(ad.revenue)
        }

        override fun onAdDisplayed(ad: MaxAd) {
            val ilrdData = createILRDData(ad)
            // Only a displayed ad updates the network name, so maxNetworkName stays null until the
            // first display.
            maxNetworkName = ad.networkName
            appOpenAdListener?.onILRDDataReceived(this@TTPAppOpenAdImpl, ilrdData)
            appOpenAdListener?.onShown(this@TTPAppOpenAdImpl)
        }

        override fun onAdHidden(ad: MaxAd) {
            appOpenAdListener?.onClosed(this@TTPAppOpenAdImpl)
        }

        override fun onAdClicked(ad: MaxAd) {
            appOpenAdListener?.onClick(this@TTPAppOpenAdImpl)
        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            // On failure the network is recorded as "max-unknown", and the waterfall comes from
            // the error.
            maxWaterfall = error.waterfall
            mAdNetwork = "max-unknown"
            appOpenAdListener?.onFailedToLoad(this@TTPAppOpenAdImpl, error.message)
        }

        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
            appOpenAdListener?.onShowFailed(error.message)
        }
    }

    override fun loadAd(activity: Activity, key: String) {
        // Each load gets a new random request ID before the ad object is created.
        setAdRequestId(UUID.randomUUID().toString())
        // A new MaxAppOpenAd replaces, and destroys, the previous one on every load. It is built
        // with appInfo.activity, not with the activity passed in.
        appOpenAd?.destroy()
        appOpenAd = MaxAppOpenAd(key, appInfo.activity)
        appOpenAd?.setListener(maxAdListener)
        appOpenAd?.setRevenueListener(maxAdRevenueListener)
        appOpenAd?.loadAd()
    }

    /**
     * Only the Activity overload can load. This one always throws.
     */
    override fun loadAd(key: String?) {
        throw IllegalStateException("loadAd(key: String?) is not supported for TTPAppOpenAdImpl")
    }

    override fun setAdListener(listener: TTPAppOpenAdListener?) {
        appOpenAdListener = listener
    }

    /**
     * False when no load has been started yet, and otherwise whatever the current ad reports as
     * ready.
     */
    override fun isLoaded(): Boolean {
        return appOpenAd?.isReady ?: false
    }

    override fun maxAdFormat() : String {
        return MaxAdFormat.APP_OPEN.label
    }

    override fun maxAdUnitId() : String? {
        return appOpenAd?.adUnitId
    }

    override fun maxNetworkName() : String? {
        return maxNetworkName
    }

    override fun setPreloadNumOfAds(preloadNumOfAds: Int) {
    }

    /**
     * The activity argument is ignored. Nothing happens if loadAd has never run.
     */
    override fun show(activity: Activity) {
        appOpenAd?.showAd()
    }

    companion object {
        private val TAG = "TTPAppOpenAdImpl"
    }

    override fun getTag() : String {
        return "TTPAppOpenAdImpl"
    }
}
