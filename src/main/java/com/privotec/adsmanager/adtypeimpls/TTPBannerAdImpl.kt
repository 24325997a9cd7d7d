/*
 * Wraps an AppLovin MAX banner view behind the plugin's banner interface. The first loadAd call
 * may fetch an Amazon bid for a slot chosen by device class and attach the result to the view
 * before the first MAX request; later calls request directly. The mShouldRequest flag lets only
 * one request out until a load failure or an ad unit change re-arms it. Auto-refresh starts
 * stopped and follows notifyShow and notifyHide, while load, failure, click, collapse and revenue
 * events go to the registered listener.
 */
package com.privotec.adsmanager.adtypeimpls

import android.graphics.Color
import android.util.Log
import android.util.Pair
import android.view.View
import android.widget.FrameLayout

import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdResponse
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdkUtils
import com.privotec.adsmanager.TTPAdmobBaseAd
import com.privotec.adsmanager.adtypeimpls.amazonAds.TTPAmazonBannerLoaderImpl
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPBreadCrumbs
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdSize
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPBannerAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPBannerAdListener

import org.json.JSONObject

class TTPBannerAdImpl(serviceMap: TTPServiceManager.ServiceMap) : TTPAdmobBaseAd(serviceMap), TTPBannerAd {

	private var maxNetworkName: String? = null
	private var mBannerAdsListener: TTPBannerAdListener? = null
	private var mAdView: MaxAdView? = null
	private var mLoaded = false
	private var isFirstLoad = true
	/**
	 * Cleared when a request is issued and set again only by onAdLoadFailed or setAdUnitId, so
	 * repeated loadAd calls after a success send no new request.
	 */
	private var mShouldRequest = true

	private val amazonBannerSlotIdKey = "amazonBannerSlotId"
	private val amazonLeaderSlotIdKey = "amazonLeaderSlotId"

	private lateinit var adFormat: MaxAdFormat
	private lateinit var amazonSlotId: String

	private val additionalConfig: JSONObject =
		serviceMap.getService(TTPConfiguration::class.java).getConfiguration("additionalConfig")

	companion object {
		const val TAG = "TTPBannerAdImpl"
	}

	override fun getTag() = "TTPBannerAdImpl"

	/**
	 * On the first call the MAX request is sent from the Amazon path, possibly only after its
	 * callback returns; the key is used only when no view exists yet.
	 */
	override fun loadAd(key: String?) {
		Log.d(TAG,"loadAd:: ${key ?: "null"} mShouldRequest = ${mShouldRequest}")
		if (isFirstLoad) {
			createMaxBannerView(key)
			loadAmazonAd()
			isFirstLoad = false
		}  else {
			createMaxBannerView(key)
			startRequestingBanners()
		}
	}

	/**
	 * With forceCreate the old view is destroyed and replaced; every new view has auto-refresh
	 * stopped until notifyShow starts it.
	 */
	private fun createMaxBannerView(key: String?, forceCreate: Boolean = false) {
		if (mAdView == null || forceCreate) {
			mAdView?.destroy()
			mAdView = MaxAdView(key, mAppInfo.activity)
			val adaptiveBannerSizePixels = getAdaptiveBannerSizePixels()
			mAdView?.layoutParams = FrameLayout.LayoutParams(adaptiveBannerSizePixels.first, adaptiveBannerSizePixels.second)
			mAdView?.setExtraParameter("adaptive_banner", "true")
			mAdView?.setBackgroundColor(Color.BLACK)
			mAdView?.setListener(mAdListener)
			mAdView?.setRevenueListener(mRevenueListener)
			stopAutoRefresh()
		}
	}

	/**
	 * Tablets use LEADER with the leader slot key, other devices BANNER. A missing key yields an
	 * empty slot id, which skips Amazon. Success and failure both continue to the MAX request, so
	 * the banner request waits for the Amazon result.
	 */
	private fun loadAmazonAd() {
		if (AppLovinSdkUtils.isTablet(mAppInfo.activity.applicationContext)) {
			adFormat = MaxAdFormat.LEADER
			amazonSlotId = additionalConfig.optString(amazonLeaderSlotIdKey, "")
		} else {
			adFormat = MaxAdFormat.BANNER
			amazonSlotId = additionalConfig.optString(amazonBannerSlotIdKey, "")
		}

		if (amazonSlotId.isNotEmpty()) {
			Log.d(TAG,"loadAmazonAd:: slotId = $amazonSlotId")
			TTPAmazonBannerLoaderImpl().loadAd(mAppInfo.activity.getApplicationContext(),
				amazonSlotId,
				adFormat,
				getConsentData(),
				object : DTBAdCallback {
					override fun onSuccess(dtbAdResponse: DTBAdResponse) {
						Log.d(TAG,"loadAmazonAd: onSuccess")
						// Attached to whichever view is current when the callback runs.
						mAdView?.setLocalExtraParameter("amazon_ad_response", dtbAdResponse)
						startRequestingBanners()
					}

					override fun onFailure(adError: AdError) {
						Log.d(TAG,"loadAmazonAd: onFailure" + adError.message)

						mAdView?.setLocalExtraParameter("amazon_ad_error", adError)
						startRequestingBanners()
					}
				})
		} else {
			Log.d(TAG,"loadAmazonAd:: amazonSlotId is empty")
			startRequestingBanners()
		}
	}

	private fun startRequestingBanners() {
		if (mShouldRequest) {
			Log.d(TAG,"requestBanner")
			mShouldRequest = false
			mAdView?.loadAd()
		}
	}

	private val mAdListener: MaxAdViewAdListener = object: MaxAdViewAdListener {
		override fun onAdLoaded(ad: MaxAd) {
			Log.d(TAG,"onAdLoaded: ${ad.adUnitId} network: ${ad.networkName}")
			mLoaded = true
			// Network and waterfall are refreshed here and again in the revenue listener.
			mAdNetwork = extractAdNetwork(ad)
			maxWaterfall = ad.waterfall

			mBannerAdsListener?.onLoaded(this@TTPBannerAdImpl, ad.revenue)
		}

		override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
			Log.d(TAG,"onAdLoadFailed: $adUnitId error: ${error.message}")
			mLoaded = false
			// Re-arms requests so the next loadAd or setAdUnitId actually retries.
			mShouldRequest = true

			mAdNetwork = "max-unknown"
			mBannerAdsListener?.onFailedToLoad(this@TTPBannerAdImpl, error.message)
		}

		override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
		}

		override fun onAdCollapsed(ad: MaxAd) {
			mBannerAdsListener?.onClosed(this@TTPBannerAdImpl)
		}

		override fun onAdClicked(ad: MaxAd) {
			mBannerAdsListener?.onClick(this@TTPBannerAdImpl)
		}

		override fun onAdDisplayed(ad: MaxAd) {
		}

		override fun onAdExpanded(ad: MaxAd) {
		}

		override fun onAdHidden(ad: MaxAd) {
		}
	}

	/**
	 * Updates the network name and waterfall before building the impression-level data that is
	 * sent to the listener.
	 */
	private val mRevenueListener: MaxAdRevenueListener = MaxAdRevenueListener { ad ->
		maxNetworkName = ad.networkName
		mAdNetwork = extractAdNetwork(ad)
		maxWaterfall = ad.waterfall

		mBannerAdsListener?.onILRDDataReceived(this, createILRDData(ad))

		mintegralROASDataPostback(ad)
    }

	override fun isLoaded(): Boolean {
		return mLoaded
	}

	/**
	 * Reports the BANNER label even when loadAmazonAd chose LEADER on tablets.
	 */
	override fun maxAdFormat(): String {
		return MaxAdFormat.BANNER.label
	}

	override fun maxAdUnitId(): String? {
		return mAdView?.adUnitId
	}

	override fun maxNetworkName(): String? {
		return maxNetworkName
	}

	override fun getAdView(): View? {
		return mAdView
	}

	override fun setListener(listener: TTPBannerAdListener?) {
		mBannerAdsListener = listener
	}

	/**
	 * Returns the width and height in dp. Example: widthPixels 1080 at density 2.75 gives 392 dp
	 * wide. The height is MAX's adaptive banner height.
	 */
	override fun getAdaptiveBannerSize():Pair<Int, Int> {
		val displayMetrics = mAppInfo.activity.resources.displayMetrics
		val dpWidth = (displayMetrics.widthPixels / displayMetrics.density).toInt()
		val adaptiveSize = MaxAdFormat.BANNER.getAdaptiveSize(mAppInfo.activity)
		return Pair(dpWidth, adaptiveSize.height)
	}

	/**
	 * Converts the dp size back to pixels with truncation, so 392 dp at 2.75 becomes 1078 px, a
	 * little under the screen width.
	 */
	private fun getAdaptiveBannerSizePixels(): Pair<Int, Int> {
		val adaptiveBannerSize = getAdaptiveBannerSize()
		val density = mAppInfo.activity.resources.displayMetrics.density
		val pxWidth = (adaptiveBannerSize.first * density).toInt()
		val pxHeight = (adaptiveBannerSize.second * density).toInt()
		return Pair(pxWidth, pxHeight)
	}

	/**
	 * Ignored without prior remote config. Otherwise it rebuilds the view for the new unit,
	 * re-arms requests and tells the listener to drop any pending response. It requests right away
	 * only when the banner is shown.
	 */
	override fun setAdUnitId(adUnitId: String?, hadPriorRemoteConfig : Boolean, isShown: Boolean) {
		if (hadPriorRemoteConfig) {
			mShouldRequest = true
			createMaxBannerView(adUnitId, true)
			mBannerAdsListener?.disablePendingResponse()
			if (isShown)  {
				startRequestingBanners()
			}
		}
	}

	override fun setAdSize(ttpAdSize: TTPAdSize, hadPriorRemoteConfig : Boolean) {
	}

	override fun notifyHide() {
		TTPBreadCrumbs.writeBreadCrumb("bannersHide: ")
		stopAutoRefresh()
	}

	override fun notifyShow() {
		TTPBreadCrumbs.writeBreadCrumb("bannersShow: ")
		startAutoRefresh()
	}

	override fun onResume() {
	}

	override fun onPause() {
	}

	private fun startAutoRefresh() {
		Log.d(TAG,"startAutoRefresh:")
		mAdView?.startAutoRefresh()
	}

	private fun stopAutoRefresh() {
		Log.d(TAG,"stopAutoRefresh:")
		// The parameter is set before stopping, so the stop uses it.
		mAdView?.setExtraParameter("allow_pause_auto_refresh_immediately", true.toString())
		mAdView?.stopAutoRefresh()
	}
}
