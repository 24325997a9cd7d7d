/*
 * Keeps at most one interstitial ad object alive and runs its caching lifecycle. startCaching can
 * first request an Amazon bid for the slot id in additionalConfig. Success and failure both store
 * the result in amazonExtras, set readyToCache and call cacheNextAd, which builds a waterfall or
 * single-key ad from the current interMode and loads it. A failed load clears the ad and schedules
 * a retry with exponential backoff on a Timer whose task posts back to the main looper. A
 * dismissal after show, or a return of connectivity, also starts the next cache, and
 * setConfiguration must install a non-Disabled mode before any of this loads.
 */
package com.privotec.adsmanager.adtypeimpls.interstitial

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdResponse
import com.privotec.adsmanager.adtypeimpls.amazonAds.TTPAmazonFullScreenAdLoader
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration
import com.privotec.ttplugins.ttpcore.common.TTPConnectivityManager
import com.privotec.ttplugins.ttpcore.common.TTPConsentData
import com.privotec.ttplugins.ttpcore.enums.TTPInterMode
import com.privotec.ttplugins.ttpcore.interfaces.PrivacySettings
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialAdListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialManager
import org.json.JSONObject
import java.util.Timer
import java.util.TimerTask
import kotlin.math.min
import kotlin.math.pow

class TTPInterstitialManagerImpl(
    private val serviceMap: TTPServiceManager.ServiceMap,
    private val interstitialListener: TTPInterstitialAdListener
) : TTPInterstitialManager {

    /**
     * Read once at construction and passed to the Amazon loader.
     */
    private var globalConfig =
        serviceMap.getService(TTPConfiguration::class.java).getConfiguration(
            "global"
        )

    /**
     * Read once at construction; only the Amazon slot id is taken from it.
     */
    private var additionalConfig: JSONObject = serviceMap.getService(TTPConfiguration::class.java).getConfiguration(
        "additionalConfig"
    )

    /**
     * Nullable; when absent, getConsentData sends an empty privacy map.
     */
    private val privacySettings: PrivacySettings? =
        serviceMap.getService(PrivacySettings::class.java)

    private val appInfo: TTPAppInfo = serviceMap.getService(TTPAppInfo::class.java)
    /**
     * Starts as Disabled, so no caching happens until setConfiguration installs another mode.
     */
    private var interMode: TTPInterMode = TTPInterMode.Disabled

    /**
     * The single ad that is loading, loaded or showing; while it is non-null, cacheNextAd will not
     * start another load.
     */
    private var interstitialAd: TTPBaseInterstitialAd? = null

    private var cachingTimer: Timer? = null

    /**
     * Holds the Amazon response or AdError under "amazon_ad_response" and is passed to every ad
     * created after it; stays null when no slot id is configured.
     */
    private var amazonExtras: Pair<String, Any>? = null
    /**
     * Set only after the Amazon step finishes or is skipped, so a reconnect or retry before
     * startCaching cannot load an ad.
     */
    private var readyToCache = false

    /**
     * Counts consecutive failed loads for the backoff delay; reset to 0 on a successful load.
     */
    private var cachingRetryAttempt = 0

    /**
     * Last reported connectivity, kept to detect offline-to-online transitions.
     */
    private var connected: Boolean

    init {
        val connectivityManager =
            serviceMap.getService(TTPConnectivityManager::class.java)
        connected = connectivityManager.isConnectedToTheInternet()
        // Only a false-to-true change reacts: the pending retry is dropped and caching is tried at
        // once instead of waiting out the backoff. connected is updated on every report, so
        // repeated true reports do not trigger again.
        connectivityManager.addListener { connectedStatus ->
            if (connectedStatus && !connected) {
                Log.d(
                    TAG,
                    "reachabilityChangedInter connectedStatus=$connectedStatus connected=$connected"
                )

                cancelCachingTimer()

                if (!isDisabled()) {
                    cacheNextAd()
                }
            }

            connected = connectedStatus
        }
    }

    override fun setConfiguration(mode: TTPInterMode) {
        interMode = mode
        // PreloadCaching is downgraded to SingleCaching with the same key, so createInterstitialAd
        // builds a single-key ad for it.
        if (interMode is TTPInterMode.PreloadCaching) {
            Log.d(TAG, "preloadCaching not supported for Max, will use singleCaching")
            interMode = TTPInterMode.SingleCaching((interMode as TTPInterMode.PreloadCaching).key)
        }

        // Disabling tears down the current ad and any pending retry; switching back to an enabled
        // mode does not start a load by itself.
        if (isDisabled()) {
            Log.d(TAG, "disable: interstitial ads disabled")
            interstitialAd?.disable()
            interstitialAd = null
            cancelCachingTimer()
        }
    }

    override fun startCaching() {
        Log.d(TAG, "startCaching: ")

        val amazonSlotId = additionalConfig.optString(AMAZON_INTERSTITIAL_SLOT_ID_KEY, "")
        // Returns before any Amazon request while the mode is Disabled.
        if (isDisabled()) {
            Log.d(TAG, "interstitial will not start caching,the key is empty")
            return
        }
        // With a slot id, caching waits for the Amazon callback; without one, it proceeds
        // immediately and amazonExtras keeps its current value.
        if (amazonSlotId.isNotEmpty()) {
            loadAmazonAd(amazonKey = amazonSlotId)
        } else {
            Log.d(TAG, "loadAmazonAd:: amazonSlotId is empty")
            readyToCache = true
            if (!isDisabled()) {
                cacheNextAd()
            }
        }
    }

    private fun loadAmazonAd(amazonKey: String) {
        Log.d(TAG, "loadAmazonAd::amazonKey=$amazonKey")

        TTPAmazonFullScreenAdLoader(
            appInfo.activity.applicationContext,
            amazonKey,
            globalConfig,
            getConsentData()
        ).loadAd(object : DTBAdCallback {
            override fun onSuccess(dtbAdResponse: DTBAdResponse) {
                Log.d(TAG, "loadAmazonAd::onSuccess")
                amazonExtras = Pair("amazon_ad_response", dtbAdResponse)
                readyToCache = true
                if (!isDisabled()) {
                    cacheNextAd()
                }
            }

            // A failed bid does not block caching: the error is stored as the extras and loading
            // continues just as on success.
            override fun onFailure(adError: AdError) {
                Log.d(TAG, "loadAmazonAd::onFailure:error=$adError")
                amazonExtras = Pair("amazon_ad_response", adError)
                readyToCache = true
                if (!isDisabled()) {
                    cacheNextAd()
                }
            }
        })
    }

    private fun createInterstitialAd(): TTPBaseInterstitialAd? {
        // A local copy lets the mode be smart-cast. Any mode other than Waterfall or SingleCaching
        // yields null, and cacheNextAd then leaves interstitialAd null.
        val interMode = interMode

        return if (interMode is TTPInterMode.Waterfall) {
            Log.d(
                TAG,
                "createInterstitialAd::interstitialWaterfall count=" + interMode.waterfallArray.size
            )
            TTPWaterfallInterstitialAdImpl(
                serviceMap,
                ArrayList(interMode.waterfallArray),
                interstitialListener,
                amazonExtras
            )
        } else if (interMode is TTPInterMode.SingleCaching) {
            Log.d(TAG, "createInterstitialAd::key=" + interMode.key)
            TTPInterstitialAdImpl(serviceMap, interMode.key, interstitialListener, amazonExtras)
        } else null
    }

    private fun cacheNextAd() {
        Log.d(TAG, "cacheNextAd: ")

        // Guard order: wait for the Amazon step, never replace an existing ad, and skip while
        // Disabled.
        if (!readyToCache) {
            Log.d(TAG, "cacheNextAd: not ready to cache yet")
            return
        }

        interstitialAd?.let {
            Log.d(TAG, "cacheNextAd: interstitialAd already cached or caching")
            return
        }

        if (isDisabled()) {
            Log.d(TAG, "cacheNextAd: interstitial ads are disabled, not caching")
            return
        }

        // The ad is stored before loadAd, so a second cacheNextAd during the load hits the
        // existing-ad guard.
        interstitialAd = createInterstitialAd()
        interstitialAd?.loadAd { success ->
            if (isDisabled()) {
                Log.d(
                    TAG,
                    "cacheNextAd: interstitial ads are disabled, not processing load result"
                )
                return@loadAd
            }
            if (success) {
                cachingRetryAttempt = 0
            } else {
                // Clearing the failed ad lets the delayed cacheNextAd pass its existing-ad guard.
                interstitialAd = null
                cacheNextAdWithDelay()
            }
        }
    }

    private fun cacheNextAdWithDelay() {
        // Exponential backoff in seconds, capped at 2^6
        val retryDelay = 2.0.pow(min(6, ++cachingRetryAttempt).toDouble()).toLong()

        // Only one retry timer is pending at a time.
        cancelCachingTimer()
        cachingTimer = Timer()
        cachingTimer!!.schedule(object : TimerTask() {
            override fun run() {
                // The ad and the retry state belong to the main thread, where the load starts too.
                Handler(Looper.getMainLooper()).post {
                    // Checked again because the mode can change during the delay.
                    if (!isDisabled()) {
                        cacheNextAd()
                    }
                }
            }
        }, retryDelay * 1000)
    }

    private fun cancelCachingTimer() {
        // purge drops the cancelled task, and clearing the field makes a later cancel a no-op.
        cachingTimer?.apply {
            cancel()
            purge()
            cachingTimer = null
        }
    }

    override fun isLoaded(): Boolean {
        // False when no ad exists yet or the current one is still loading.
        return interstitialAd?.isLoaded() ?: false
    }

    override val shownInterstitial: TTPAd?
        get() = interstitialAd

    override fun show() {
        // Does nothing when no ad exists; the lambda runs when the ad reports it has finished
        // showing.
        interstitialAd?.show {
            handleDismissAd()
        }
    }

    private fun handleDismissAd() {
        // Clearing the shown ad lets cacheNextAd load a fresh one.
        interstitialAd = null

        if (!isDisabled()) {
            cacheNextAd()
        }
    }

    private fun isDisabled(): Boolean {
        return interMode is TTPInterMode.Disabled
    }

    private fun getConsentData(): TTPConsentData {
        return TTPConsentData(privacySettings?.privacyMap ?: HashMap())
    }

    companion object {
        private const val AMAZON_INTERSTITIAL_SLOT_ID_KEY = "amazonInterstitialSlotId"
        private const val TAG = "TTPInterstitialManagerImpl"
    }
}
