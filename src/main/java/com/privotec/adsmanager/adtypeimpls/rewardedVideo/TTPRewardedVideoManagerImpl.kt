/*
 * Manages rewarded video ads for named locations: each location maps to an ad key, and all
 * locations that share a key share one ad instance. Keys wait in keyQueue with the default
 * location's key first; startCaching may first make one Amazon ad request and keep its result in
 * amazonExtras, then cacheNextKey creates each key's ad and caches keys one at a time, each ad's
 * caching callback starting the next. Before any remote configuration, setConfiguration applies
 * the default key and waterfall at once. After it, they are stored as pending values that
 * onDefaultLocationAdSpent applies later. show and isLoaded resolve a location to its key, falling
 * back to the default key for unknown locations.
 */
package com.privotec.adsmanager.adtypeimpls.rewardedVideo

import android.util.Log

import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdResponse
import com.privotec.adsmanager.adtypeimpls.amazonAds.TTPAmazonFullScreenAdLoader
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration
import com.privotec.ttplugins.ttpcore.common.TTPConsentData
import com.privotec.ttplugins.ttpcore.enums.TTPRvMode
import com.privotec.ttplugins.ttpcore.interfaces.PrivacySettings
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPEarnedRewardListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAdsListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedVideoManager

import java.util.concurrent.LinkedBlockingDeque

import org.json.JSONArray
import org.json.JSONObject

internal class TTPRewardedVideoManagerImpl(
    private val serviceMap: TTPServiceManager.ServiceMap,
    private val rewardedAdsListener: TTPRewardedAdsListener
) : TTPRewardedVideoManager, AdSpendListener {
    companion object {
        private const val TAG: String = "TTPRewardedVideoManagerImpl"
        private const val AMAZON_REWARDED_VIDEO_SLOT_ID_KEY = "amazonRewardedVideoSlotId"
        private const val ENABLE_RV_LOCATIONS = "enableRvLocations"
    }

    /**
     * Empty until a configuration sets it; getKeyForLocation falls back to it, and
     * addDefaultLocation refuses to register it while empty.
     */
    private var defaultKey: String = ""
    /**
     * When non-empty, the ad for the "default" location is built as a waterfall ad over a copy of
     * this list instead of a single-key ad.
     */
    private var waterfall: List<String> = listOf()

    /**
     * Keys waiting to be cached; cacheNextKey polls them, so after a caching pass the queue holds
     * only keys added since.
     */
    private val keyQueue: LinkedBlockingDeque<String> = LinkedBlockingDeque()
    /**
     * Set before the first Amazon request, so at most one request is made per instance.
     */
    private var skipAmazonLoading = false
    /**
     * One ad per key, shared by every location mapped to that key.
     */
    private val keyToAdInstanceMap = HashMap<String, TTPBaseRewardedAd>()
    private val locationToKeyMap = HashMap<String, String>()
    /**
     * When "default" is in a list it is kept at index 0, so cacheNextKey gives a shared key's ad
     * the "default" location.
     */
    private val keyToLocationsMap = HashMap<String, MutableList<String>>()
    /**
     * Once true, setConfiguration stores key and waterfall changes as pending instead of applying
     * them, unless the manager is disabled.
     */
    private var hadPriorRemoteConfig = false
    /**
     * Set by the Disabled mode and cleared by startCaching; while true, setConfiguration applies
     * changes directly and the unchanged-value early returns in updateLocationsConfiguration and
     * setDefaultLocationKey are skipped.
     */
    private var disabled = false
    private var enableLocations = false

    private val appInfo: TTPAppInfo = serviceMap.getService(TTPAppInfo::class.java)
    private val privacySettings: PrivacySettings? = serviceMap.getService(PrivacySettings::class.java)
    /**
     * Both configurations are read once at construction; later location updates still read
     * rvLocations from this stored additionalConfig.
     */
    private var additionalConfig = serviceMap.getService(TTPConfiguration::class.java).getConfiguration("additionalConfig")
    private var globalConfig = serviceMap.getService(TTPConfiguration::class.java).getConfiguration("global")

    /**
     * Null until the Amazon request succeeds or fails; each ad created afterwards receives it.
     */
    private var amazonExtras: Pair<String, Any>? = null
    private var pendingKey: String? = null
    private var pendingWaterfall: List<String>? = null

    /**
     * Set just before show and cleared by the ad's completion callback; getLocation and
     * getShownRewardedAd read it.
     */
    private var showingRewardedVideo: TTPBaseRewardedAd? = null

    /**
     * At construction enableLocations is false, so this only registers rvLocations when the
     * configuration enables them; defaultKey is still empty then, so no default location is added
     * here.
     */
    init {
        additionalConfig?.also(this::updateLocationsConfiguration)
    }

    /**
     * Nothing in this class resets the flag, so every later configuration is deferred.
     */
    override fun defaultRemoteConfigurationPassed() {
        hadPriorRemoteConfig = true
    }

    /**
     * The Disabled mode clears every map and the queue, then falls through so its key still
     * becomes the default key, applied immediately because disabled is now true.
     */
    override fun setConfiguration(mode: TTPRvMode) {
        if (mode is TTPRvMode.Disabled) {
            Log.d(TAG, "disable")
            this.keyQueue.clear()
            this.keyToAdInstanceMap.forEach { (_, ad: TTPBaseRewardedAd) ->
                ad.disable()
            }
            this.keyToAdInstanceMap.clear()
            this.locationToKeyMap.clear()
            this.keyToLocationsMap.clear()
            showingRewardedVideo = null
            disabled = true
        }

        if (mode is TTPRvMode.PreloadCaching) {
            Log.d(TAG, "setConfiguration configuration = preloadCaching will use singleCaching since this feature is not supported for max")
        }

        // After a remote configuration the new key waits in pendingKey, as switching the default
        // ad mid-use is left to onDefaultLocationAdSpent.
        if (hadPriorRemoteConfig && !disabled) {
            this.pendingKey = mode.key
        } else {
            this.setDefaultLocationKey(mode.key)
        }

        // Every mode other than Waterfall means no waterfall.
        val waterfallArray = if (mode is TTPRvMode.Waterfall) {
            mode.waterfallArray
        } else listOf()
        if (hadPriorRemoteConfig && !disabled) {
            if (this.waterfall == waterfallArray) {
                // With an unchanged waterfall the pending key is dropped when it matches the
                // current default key or when the waterfall is non-empty; example: waterfall [a,
                // b] unchanged and key "X" new leaves pendingKey null.
                if (this.pendingKey == this.defaultKey || this.waterfall.isNotEmpty()) {
                    this.pendingKey = null
                }
                this.pendingWaterfall = null
            } else {
                this.pendingWaterfall = waterfallArray
            }
        } else {
            this.waterfall = waterfallArray
        }
    }

    /**
     * A null configuration or a missing flag keeps the current enableLocations value.
     */
    override fun updateLocationsConfiguration(configuration: JSONObject?) {
        val enableLocations = configuration?.optBoolean(ENABLE_RV_LOCATIONS, this.enableLocations) ?: this.enableLocations

        // While disabled the update runs even when the flag is unchanged, so locations can be
        // rebuilt after clearing.
        if ((this.enableLocations == enableLocations) && !this.disabled) {
            Log.d(TAG, "updateLocationsConfiguration::enableLocations status unchanged")
            return
        }

        this.enableLocations = enableLocations

        Log.d(TAG, "updateLocationsConfiguration::enableLocations=${this.enableLocations}")
        if (this.enableLocations) {
            this.additionalConfig?.optJSONArray("rvLocations")?.also {
                this.setListOfLocations(it)
            } ?: Log.d(TAG, "updateLocationsConfiguration::rvLocations not available - initial configuration was null or missing rvLocations")
        } else {
            // Turning locations off clears the queue and maps without disabling existing ads, then
            // re-adds only the default location.
            this.disableLocations()
        }
    }

    private fun disableLocations() {
        Log.d(TAG, "disableLocations")
        keyQueue.clear()
        keyToAdInstanceMap.clear()
        locationToKeyMap.clear()
        keyToLocationsMap.clear()

        addDefaultLocation()
    }

    /**
     * Maps "default" to defaultKey, which puts that key at the front of the queue if it is not
     * already registered.
     */
    private fun addDefaultLocation() {
        if (defaultKey.isEmpty()) {
            Log.e(TAG, "addDefaultLocation::defaultKey is empty")
            return
        }

        this.addLocationWithKey("default", defaultKey)
    }

    private fun addLocationWithKey(location: String, key: String) {
        Log.d(TAG, "addLocationWithKey::location=$location key=$key")
        locationToKeyMap[location] = key

        // Only the first location using a key queues it, so each key is cached once; the default
        // location's key goes to the front, others to the back.
        if (!this.keyToLocationsMap.containsKey(key)) {
            this.keyToLocationsMap[key] = ArrayList()
            if (location == "default") {
                this.keyQueue.addFirst(key)
            } else {
                this.keyQueue.addLast(key)
            }
        }
        // Example: adding "shop" then "default" for key K gives K's list ["default", "shop"].
        if (location == "default") {
            this.keyToLocationsMap[key]?.add(0, location)
        } else {
            this.keyToLocationsMap[key]?.add(location)
        }
    }

    /**
     * The waterfall ad ignores the key; only the default location uses the waterfall, other
     * locations get a single-key ad.
     */
    private fun createRewardedAd(key: String, location: String): TTPBaseRewardedAd {
        return if (this.waterfall.isNotEmpty() && location == "default") {
            Log.d(TAG, "createRewardedAd::location=$location")
            TTPWaterfallRewardedAdImpl(
                serviceMap,
                ArrayList(waterfall),
                location,
                this.rewardedAdsListener,
                this.amazonExtras,
                this
            )
        } else {
            Log.d(TAG, "createRewardedAd::location=$location key=$key")
            TTPRewardedAdImpl(
                serviceMap,
                key,
                location,
                this.rewardedAdsListener,
                this.amazonExtras,
                this
            )
        }
    }

    /**
     * The old default key is removed from the maps and the queue only when no other location still
     * uses it; its ad is dropped from the map without calling disable.
     */
    private fun setDefaultLocationKey(key: String) {
        val oldDefault = this.defaultKey
        Log.d(TAG, "setDefaultLocationKey::$key")
        this.defaultKey = key
        // Returns early on an unchanged key only while enabled; after Disabled the maps are empty,
        // so the key must be registered again.
        if ((oldDefault == key) && !this.disabled) return

        if (this.locationToKeyMap.containsKey("default")) {
            this.keyToLocationsMap[oldDefault]?.remove("default")
            if (this.keyToLocationsMap[oldDefault]?.isEmpty() == true) {
                this.keyToLocationsMap.remove(oldDefault)
                this.keyToAdInstanceMap.remove(oldDefault)
                this.keyQueue.remove(oldDefault)
            }
        }
        // A key that other locations already use keeps their entries and its single queue place.
        if (this.keyToLocationsMap.containsKey(key)) {
            this.locationToKeyMap["default"] = key
            this.keyToLocationsMap[key]?.add(0, "default")
        } else {
            this.locationToKeyMap["default"] = key
            this.keyToLocationsMap[key] = mutableListOf("default")
            // The queue is rebuilt with the new key first so the default location is cached before
            // all other keys.
            val newKeyQueue = this.keyQueue.toMutableList().also {
                it.add(0, key)
            }
            this.keyQueue.clear()
            this.keyQueue.addAll(newKeyQueue)
        }
        // An immediately applied key makes any earlier pending key obsolete.
        this.pendingKey = null
        Log.d("Alex ", "nebitno")
    }

    /**
     * Expects an array of objects, each mapping location names to keys; org.json throws
     * JSONException if an element is not an object or a value is missing. A location seen before
     * keeps its first key.
     */
    private fun setListOfLocations(jsonArray: JSONArray) {
        Log.d(TAG, "setListOfLocations::jsonArray=$jsonArray")
        for (i in 0 until jsonArray.length()) {
            val jsonObject = jsonArray.getJSONObject(i)
            val keys = jsonObject.keys()
            while (keys.hasNext()) {
                val location = keys.next()
                val key = jsonObject.getString(location)
                Log.d(TAG, "setListOfLocations::location=$location key=$key")
                if (locationToKeyMap.containsKey(location)) {
                    Log.w(TAG, "setListOfLocations::location $location already exists")
                } else {
                    addLocationWithKey(location, key)
                }
            }
        }
    }

    /**
     * An unknown location resolves to the default key; the result is a copy, so callers cannot
     * change the map.
     */
    override fun getLocationsWithTheSameKey(location: String): List<String> {
        val key = this.getKeyForLocation(location)
        val locations = this.keyToLocationsMap[key]?.toList() ?: listOf()

        Log.d(TAG, "getLocationsWithTheSameKey::key=$key locations=$locations")
        return locations
    }

    /**
     * Clears disabled first, so later configuration calls go back to deferring changes.
     */
    override fun startCaching() {
        Log.d(TAG, "startCaching: ")
        this.disabled = false
        // With a non-empty Amazon slot id, caching starts from the Amazon callbacks; otherwise the
        // queue starts at once.
        additionalConfig?.optString(AMAZON_REWARDED_VIDEO_SLOT_ID_KEY, "")?.takeIf { it.isNotEmpty() }?.also { amazonSlotId ->
            this.loadAmazonAd(amazonSlotId)
        } ?: run {
            Log.d(TAG, "loadAmazonAd:: amazonSlotId is empty")
            this.cacheNextKey()
        }
    }

    private fun loadAmazonAd(amazonKey: String) {
        if (this.skipAmazonLoading) {
            Log.d(TAG, "loadAmazonAd::skipping amazon ad loading because it was already loaded once")
            return
        }
        this.skipAmazonLoading = true

        Log.d(TAG, "loadAmazonAd::amazonKey=$amazonKey")
        TTPAmazonFullScreenAdLoader(
            appInfo.activity.applicationContext,
            amazonKey,
            this.globalConfig,
            getConsentData()
        ).loadAd(object : DTBAdCallback {
            override fun onFailure(adError: AdError) {
                Log.d(TAG, "loadAmazonAd::onFailure:error=$adError")
                // Failure and success both store the result under the same name and then start the
                // queue, so key caching never waits on Amazon succeeding.
                amazonExtras = Pair("amazon_ad_response", adError)
                cacheNextKey()
            }

            override fun onSuccess(dtbAdResponse: DTBAdResponse) {
                Log.d(TAG, "loadAmazonAd::onSuccess")
                amazonExtras = Pair("amazon_ad_response", dtbAdResponse)
                cacheNextKey()
            }
        })
    }

    /**
     * Caches keys one at a time: each ad's caching callback calls this again until the queue is
     * empty.
     */
    private fun cacheNextKey() {
        Log.d(TAG, "cacheNextLocation::queue=${this.keyQueue.size}")
        this.keyQueue.poll()?.also { key ->
            Log.d(TAG, "cacheNextKey::key=$key")
            // The first location in the key's list names the ad, which is "default" whenever the
            // key serves the default location.
            val location = this.keyToLocationsMap[key]?.firstOrNull() ?: "default"
            this.keyToAdInstanceMap[key] = this.createRewardedAd(key, location)

            this.keyToAdInstanceMap[key]?.startCaching {
                this.cacheNextKey()
            }
        } ?: Log.d(TAG, "cacheNextKey::queue is empty")
    }

    /**
     * A null location means the default location; a key with no ad yet reports not loaded.
     */
    override fun isLoaded(location: String?): Boolean {
        val key = this.getKeyForLocation(location ?: "default")
        return this.keyToAdInstanceMap[key]?.isLoaded() ?: false
    }

    override fun getShownRewardedAd(): TTPAd? {
        return showingRewardedVideo
    }

    private fun getKeyForLocation(location: String): String {
        return locationToKeyMap[location] ?: defaultKey
    }

    /**
     * If no ad exists for the key, showingRewardedVideo becomes null and nothing is shown or
     * reported to the listener here.
     */
    override fun show(location: String, listener: TTPEarnedRewardListener) {
        val key = getKeyForLocation(location)
        showingRewardedVideo = keyToAdInstanceMap[key]
        showingRewardedVideo?.show(location, listener) {
            showingRewardedVideo = null
        }
    }

    /**
     * Without privacy settings an empty privacy map is sent with the Amazon request.
     */
    private fun getConsentData(): TTPConsentData {
        return TTPConsentData(this.privacySettings?.getPrivacyMap() ?: HashMap())
    }

    /**
     * Falls back to "default" when no ad is being shown.
     */
    override fun getLocation(): String {
        return showingRewardedVideo?.location ?: "default"
    }

    /**
     * Applies the key and waterfall deferred by setConfiguration; with no pending key nothing
     * changes, even if a pending waterfall is set.
     */
    override fun onDefaultLocationAdSpent() {
        this.pendingKey?.takeIf { it.isNotEmpty() }?.also { pendingKey ->
            Log.d(TAG, "onAdSpend::updating defaultKey to pendingKey=${this.pendingKey}")

            // Only a freshly created ad needs caching; an existing waterfall ad just swaps its waterfall
            var shouldStartCaching = true
            if (!this.keyToAdInstanceMap.containsKey(pendingKey)) {
                shouldStartCaching = true
                this.createAdAndStartCachingAfterRemoteConfigChange()
            } else {
                // An existing waterfall ad only swaps in the non-empty pending waterfall and keeps
                // its cached state; every other case replaces the ad.
                this.keyToAdInstanceMap[pendingKey]!!.also {
                    if (this.pendingWaterfall?.isNotEmpty() == true)  {
                        if (it is TTPWaterfallRewardedAdImpl) {
                            shouldStartCaching = false
                            this.pendingWaterfall?.let { pendingWaterfall -> it.changeWaterfall(pendingWaterfall) }
                        } else {
                            shouldStartCaching = true
                            this.createAdAndStartCachingAfterRemoteConfigChange()
                        }
                    } else {
                        shouldStartCaching = true
                        this.createAdAndStartCachingAfterRemoteConfigChange()
                    }
                }
            }
            // A pending empty waterfall also applies, so later default ads are single-key ads.
            this.pendingWaterfall?.also { this.waterfall = it }
            // Example: default "A", pending "B": "default" moves to the front of B's list, leaves
            // A's list, and if A is then unused its ad is killed and removed.
            if (pendingKey != this.defaultKey) {
                this.keyToLocationsMap.getOrPut(pendingKey) { ArrayList() }.add(0, "default")
                this.keyToLocationsMap[this.defaultKey]?.removeAll { it == "default" }
                this.locationToKeyMap["default"] = pendingKey

                if (this.keyToLocationsMap[this.defaultKey]?.isEmpty() == true) {
                    this.keyToLocationsMap.remove(this.defaultKey)
                    this.keyToAdInstanceMap[this.defaultKey]?.killObject()
                    this.keyToAdInstanceMap.remove(this.defaultKey)
                }

                this.defaultKey = pendingKey
            }
            this.pendingKey = null
            this.pendingWaterfall = null
            // The new default ad is cached first, and its callback resumes the queue through
            // cacheNextKey.
            if (shouldStartCaching) {
                this.keyToAdInstanceMap[this.defaultKey]?.startCaching {
                    this.cacheNextKey()
                }
            }
        }
    }

    /**
     * Only kills any old instance under the pending key, builds the replacement for the "default"
     * location and stores it; callers start its caching.
     */
    private fun createAdAndStartCachingAfterRemoteConfigChange(): TTPBaseRewardedAd {
        // Requires a non-null pendingKey; onDefaultLocationAdSpent calls this only while one is
        // set.
        val pkey = this.pendingKey!!
        this.keyToAdInstanceMap[pkey]?.killObject()
        this.keyToAdInstanceMap.remove(pkey)
        // A non-empty pending waterfall gives a waterfall ad over a copy of it; otherwise a
        // single-key ad for the pending key.
        return if (this.pendingWaterfall?.isNotEmpty() == true) {
            val waterfall = ArrayList(this.pendingWaterfall!!)
            TTPWaterfallRewardedAdImpl(
                this.serviceMap,
                waterfall,
                "default",
                this.rewardedAdsListener,
                this.amazonExtras,
                this
            ).also {
                this.keyToAdInstanceMap[pkey] = it
            }
        } else {
            TTPRewardedAdImpl(
                this.serviceMap,
                pkey,
                "default",
                this.rewardedAdsListener,
                this.amazonExtras,
                this
            ).also {
                this.keyToAdInstanceMap[pkey] = it
            }
        }
    }
}
