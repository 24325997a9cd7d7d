/*
 * Turns the static "interstitials" and "additionalConfig" configuration sections, plus later
 * remote config parameters, into a TTPInterMode together with the AdMob key and waterfall list it
 * uses. The constructor sets single caching only when a key exists, then lets the additional
 * config upgrade it to waterfall or preload caching. onRemoteConfigUpdate recomputes everything,
 * giving remote parameters priority over the additional config, and that over plain single
 * caching. Each mode assignment also resets waterfall, so the list is non-empty only while the
 * mode is Waterfall.
 */
package com.privotec.ttplugins.tt_plugins_interstitials

import android.util.Log
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration
import com.privotec.ttplugins.ttpcore.enums.TTPInterMode
import org.json.JSONObject

class TTPInterstitialsConfigParser(private val serviceMap: TTPServiceManager.ServiceMap) {
    companion object {
        private const val TAG = "TTPInterstitialsConfigParser"
        private const val INTER_CONFIG = "interstitials"
        private const val ADDITIONAL_CONFIG = "additionalConfig"
        private const val INTER_MODE = "interMode"
        private const val INTER_MODE_WATERFALL = "waterfall"
        private const val INTER_MODE_PRELOAD_CACHING = "preloadCaching"
        private const val INTER_WATERFALL = "interstitialWaterfall"
        private const val INTER_PRELOAD_NUM_OF_ADS = "admobInterPreloadNumOfAds"
    }


    /**
     * Both sections are fetched once here and reused by every later remote update as the fallback
     * source.
     */
    private val config = serviceMap.getService(TTPConfiguration::class.java).getConfiguration(INTER_CONFIG)
    val additionalConfig = serviceMap.getService(TTPConfiguration::class.java).getConfiguration(ADDITIONAL_CONFIG)

    var key = ""
        private set
    var waterfall = listOf<String>()
        private set

    private var interMode: TTPInterMode = TTPInterMode.Disabled

    val configuration: TTPInterMode
        get() = interMode

    init {
        // With no key the mode stays Disabled and the additional config is not consulted at all.
        val key = config.optString("interstitialsAdMobKey", "")
        if(key.isNotEmpty()) {
            this.key = key
            this.interMode = TTPInterMode.SingleCaching(key)
            this.waterfall = listOf<String>()
        }

        if(interMode is TTPInterMode.SingleCaching) {
            handleInterModeFromAdditionalConfig()
        }
    }

    fun onRemoteConfigUpdate(parameters: JSONObject?) {
        if (parameters != null) {
            // A remote key wins when present; once a later update omits it, the key reverts to the
            // static configuration value rather than keeping the previous remote one.
            this.key = if (parameters.has("interstitialsAdMobKey")) parameters.optString("interstitialsAdMobKey", this.key) else config.optString("interstitialsAdMobKey", "")
        } else {
            this.key = config.optString("interstitialsAdMobKey", "")
        }

        // Either an empty key, the literal "disable" key or a remote disableAds flag turns
        // interstitials off, regardless of any interMode setting.
        val interstitialsEnabled = key.isNotEmpty() && key != "disable"
        val rcDisableAds = parameters?.optBoolean("disableAds", false) ?: false
        if (!interstitialsEnabled || rcDisableAds) {
            this.interMode = TTPInterMode.Disabled
            this.waterfall = listOf<String>()
            return
        }

        if (parameters != null && parameters.has(INTER_MODE)) {
            val interMode = parameters.optString(INTER_MODE)
            if (interMode == INTER_MODE_WATERFALL) {
                var waterfallArray = getWaterfall(parameters)
                // Waterfall sources are tried in order: the remote list, then the additional
                // config list, then single caching with the current key.
                waterfallArray = if (waterfallArray?.isEmpty() == true) null else waterfallArray
                if(waterfallArray != null) {
                    onRemoteConfigUpdateHandleWaterfall(waterfallArray) // sets interMode and waterfall
                    return
                }

                val waterfallArrayFromAdditionalConfig = getWaterfallFromAdditionalConfig()?.let { waterfallArray ->
                    if(waterfallArray.isEmpty()) null else waterfallArray
                }
                if (waterfallArrayFromAdditionalConfig != null) {
                    onRemoteConfigUpdateHandleWaterfall(waterfallArrayFromAdditionalConfig)
                    return
                }

                this.interMode = TTPInterMode.SingleCaching(key)
                this.waterfall = listOf<String>()
                return

            } else if (interMode == INTER_MODE_PRELOAD_CACHING) {
                // A missing count defaults to 3 and is then clamped, so 0 becomes 1 and 8 becomes
                // 5.
                val numOfAdsFromRemoteConfig = normalizePreloadingNumOfAds(parameters.optInt(INTER_PRELOAD_NUM_OF_ADS, 3))
                this.interMode = TTPInterMode.PreloadCaching(numOfAdsFromRemoteConfig, key)
                this.waterfall = listOf<String>()
                return
            } else {
                // any other interMode falls back to single caching
                this.interMode = TTPInterMode.SingleCaching(key)
                this.waterfall = listOf<String>()
                return
            }

        }

        // Without a remote interMode the additional config decides, exactly as at construction,
        // but now with the possibly updated key.
        handleInterModeFromAdditionalConfig()
    }

    /**
     * Produces a readable summary of the current mode, for example "preloadCaching with key: k and
     * numOfAds: 3".
     */
    fun configurationTypeString(): String {
        return when (interMode) {
            is TTPInterMode.Disabled -> "disabled"
            is TTPInterMode.SingleCaching -> {
                // The explicit casts are needed because interMode is a mutable property, so Kotlin
                // cannot smart-cast it inside the when branches.
                val singleCaching = interMode as TTPInterMode.SingleCaching
                "singleCaching with key: ${singleCaching.key}"
            }
            is TTPInterMode.Waterfall -> {
                val waterfall = interMode as TTPInterMode.Waterfall
                "waterfall with: ${waterfall.waterfallArray}"
            }
            is TTPInterMode.PreloadCaching -> {
                val preload = interMode as TTPInterMode.PreloadCaching
                "preloadCaching with key: ${preload.key} and numOfAds: ${preload.numOfAds}"
            }
        }
    }

    private fun onRemoteConfigUpdateHandleWaterfall(waterfallArray: List<String>) {
        Log.d("TTPInterstitialImpl", "onRemoteConfigUpdate: onRemoteConfigUpdateHandleWaterfall")
        Log.d("TTPInterstitialImpl", "onRemoteConfigUpdate: waterfallArray = ${waterfallArray.joinToString(",")}")
        this.interMode = TTPInterMode.Waterfall(waterfallArray)
        this.waterfall = waterfallArray
        return
    }

    private fun handleInterModeFromAdditionalConfig() {
        // A waterfall mode without usable entries yields null here and so falls back to single
        // caching; an unrecognised or absent mode does the same.
        val mode: TTPInterMode? = when (additionalConfig.optString(INTER_MODE)) {
            INTER_MODE_WATERFALL -> getWaterfall(additionalConfig)?.let { waterfall ->
                this.waterfall = waterfall
                TTPInterMode.Waterfall(waterfall)
            }
            // Preload caching never falls back here, since the count helper returns a value
            // whenever this mode is selected.
            INTER_MODE_PRELOAD_CACHING -> getPreloadNumOfAdsFromAdditionalConfig()?.let { numOfAds ->
                this.waterfall = emptyList()
                TTPInterMode.PreloadCaching(numOfAds, key)
            }
            else -> {
                this.waterfall = emptyList()
                null
            }
        }
        // The key used is whatever is current, so a remote key set just before this call is
        // carried into the fallback single caching mode.
        this.interMode = mode ?: TTPInterMode.SingleCaching(key).also { this.waterfall = emptyList() }
    }

    private fun getWaterfallFromAdditionalConfig(): List<String>? {
        var interMode = additionalConfig.optString("interMode")
        if (interMode == INTER_MODE_WATERFALL) {
            return getWaterfall(additionalConfig)
        }
        return null
    }

    private fun getWaterfall(dict: JSONObject): List<String>? {
        if (!dict.has(INTER_WATERFALL)) {
            Log.d(TAG, "getWaterfall: waterfallArray is not present")
            return null
        }

        // A value that is present but not a JSON array is treated the same as an absent one.
        val waterfallArray = dict.optJSONArray(INTER_WATERFALL) ?: return null
        val waterfall = mutableListOf<String>()
        for (i in 0 until waterfallArray.length()) {
            // optString returns null if there is no value at this index
            val waterfallValue = waterfallArray.optString(i, null)
            // Empty entries are dropped, so ["a", "", "b"] gives [a, b], and an array with no
            // non-empty strings yields null instead of an empty list.
            if (waterfallValue?.isNotEmpty() == true) {
                waterfall.add(waterfallValue)
            }
        }
        Log.d(TAG, "getWaterfall: waterfallArray = ${waterfall.joinToString(",")}")
        return if (waterfall.isEmpty()) null else waterfall
    }


    private fun getPreloadNumOfAdsFromAdditionalConfig(): Int? {
        var interMode = additionalConfig.optString(INTER_MODE)
        if (interMode == INTER_MODE_PRELOAD_CACHING) {
            val count = additionalConfig.optInt(INTER_PRELOAD_NUM_OF_ADS, 3)
            return normalizePreloadingNumOfAds(count)
        }
        return null
    }

    /**
     * Keeps the preload count within 1 to 5; negative values also map to 1.
     */
    private fun normalizePreloadingNumOfAds(numOfAds: Int): Int {
        return when {
            numOfAds <= 0 -> 1
            numOfAds > 5 -> 5
            else -> numOfAds
        }
    }

}
