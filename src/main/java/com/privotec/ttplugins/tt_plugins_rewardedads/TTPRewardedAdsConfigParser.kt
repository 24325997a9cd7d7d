/*
 * Builds a TTPRvMode from the rewardedAds and additionalConfig configuration sections and from
 * remote config updates; callers read it through configuration. The constructor enables single
 * caching only when a rewarded key is configured, then lets additionalConfig switch it to
 * waterfall or preload caching. Without a key, the mode stays Disabled. Each onRemoteConfigUpdate
 * resolves the key again and chooses the mode from the remote rvMode first, falling back to
 * additionalConfig. key and waterfall are public to read but change only inside this class.
 */
package com.privotec.ttplugins.tt_plugins_rewardedads

import android.util.Log

import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration
import com.privotec.ttplugins.ttpcore.enums.TTPRvMode

import org.json.JSONObject

class TTPRewardedAdsConfigParser(serviceMap: TTPServiceManager.ServiceMap) {
    companion object {
        private const val TAG = "TTPRewardedAdsConfigParser"
        private const val RV_CONFIG = "rewardedAds"
        private const val ADDITIONAL_CONFIG = "additionalConfig"
        private const val RV_MODE = "rvMode"
        private const val RV_MODE_WATERFALL = "waterfall"
        private const val RV_MODE_PRELOAD_CACHING = "preloadCaching"
        private const val RV_WATERFALL = "rewardedAdsWaterfall"
        private const val RV_PRELOAD_NUM_OF_ADS = "admobRvPreloadNumOfAds"
    }
    var key: String = ""
        private set
    var waterfall: List<String> = emptyList()
        private set
    /**
     * Starts Disabled with an empty key. Only the constructor and onRemoteConfigUpdate replace it.
     */
    private var rvMode: TTPRvMode = TTPRvMode.Disabled("")
    private val config: JSONObject
    val additionalConfig: JSONObject

    init {
        config = serviceMap.getService(TTPConfiguration::class.java).getConfiguration(
            RV_CONFIG
        )
        additionalConfig = serviceMap.getService(TTPConfiguration::class.java).getConfiguration(
            ADDITIONAL_CONFIG
        )
        val rv = config.optString("rewardedAdsAdMobKey", "")
        // Only a non-empty key enables rewarded ads at construction, and the additionalConfig mode
        // is applied only in that case.
        if (rv.isNotEmpty()) {
            key = rv
            rvMode = TTPRvMode.SingleCaching(key)
            waterfall = emptyList()
        }
        if (rvMode is TTPRvMode.SingleCaching) {
            handleRvModeFromAdditionalConfig()
        }
    }

    /**
     * A remote rewardedAdsAdMobKey overrides the local one. Otherwise the key is reloaded from the
     * rewardedAds section, so a key from an earlier update does not survive an update that lacks
     * it.
     */
    fun onRemoteConfigUpdate(parameters: JSONObject?) {
        parameters?.let {
            if (it.has("rewardedAdsAdMobKey")) {
                key = it.optString("rewardedAdsAdMobKey", key)
            } else {
                key = config.optString("rewardedAdsAdMobKey", "")
            }
        } ?: run {
            key = config.optString("rewardedAdsAdMobKey", "")
        }

        // The key value "disable", an empty key, or a remote disableAds flag each force Disabled
        // and clear the waterfall, whatever rvMode says.
        val rewardedEnabled = key.isNotEmpty() && key != "disable"
        val disableAds = parameters?.optBoolean("disableAds", false) ?: false

        if (!rewardedEnabled || disableAds) {
            rvMode = TTPRvMode.Disabled(key)
            waterfall = emptyList()
            return
        }

        // Every branch below returns, so the additionalConfig fallback at the end runs only when
        // the update carries no rvMode.
        if (parameters?.has(RV_MODE) == true) {
            val rewardedMode = parameters.optString(RV_MODE)
            when (rewardedMode) {
                RV_MODE_WATERFALL -> {
                    // If the remote list is missing or has no non-empty entries,
                    // additionalConfig's waterfall is tried next. If that is unusable too, the
                    // mode becomes SingleCaching.
                    val waterfallArray = getWaterfall(parameters)?.ifEmpty { null }
                    if (waterfallArray != null) {
                        Log.d("TTPRewardedAdsServiceImpl", "onRemoteConfigUpdate: onRemoteConfigUpdateHandleWaterfall")
                        Log.d(TAG, "onRemoteConfigUpdate: waterfallArray = ${waterfallArray.joinToString(",")}")
                        waterfall = waterfallArray
                        rvMode = TTPRvMode.Waterfall(waterfall, key)
                        return
                    } else {
                        getWaterfallFromAdditionalConfig()?.ifEmpty { null }?.let { localWaterfallArray ->
                            Log.d("TTPRewardedAdsServiceImpl", "onRemoteConfigUpdate: onRemoteConfigUpdateHandleWaterfall")
                            Log.d(TAG, "onRemoteConfigUpdate: waterfallArray = ${localWaterfallArray.joinToString(",")}")
                            waterfall = localWaterfallArray
                            rvMode = TTPRvMode.Waterfall(waterfall, key)
                            return
                        }
                        rvMode = TTPRvMode.SingleCaching(key)
                        waterfall = emptyList()
                        return
                    }
                }

                RV_MODE_PRELOAD_CACHING -> {
                    // A missing remote count defaults to 3 and is then clamped exactly like the
                    // additionalConfig count.
                    val numOfAds = normalizePreloadingNumOfAds(
                        parameters.optInt(RV_PRELOAD_NUM_OF_ADS, 3)
                    )
                    rvMode = TTPRvMode.PreloadCaching(numOfAds, key)
                    waterfall = emptyList()
                    return
                }

                else -> {
                    // An unrecognized remote mode string means single caching, and
                    // additionalConfig is not consulted.
                    rvMode = TTPRvMode.SingleCaching(key)
                    waterfall = emptyList()
                    return
                }
            }
        }

        handleRvModeFromAdditionalConfig()
    }

    val configuration: TTPRvMode
        get() = rvMode

    fun configurationTypeString(): String {
        return when (val rv = rvMode) {
            is TTPRvMode.Disabled -> "disabled"
            is TTPRvMode.SingleCaching -> "singleCaching with key: ${rv.key}"
            is TTPRvMode.Waterfall -> "waterfall with: ${rv.waterfallArray}"
            is TTPRvMode.PreloadCaching -> "preloadCaching with key: ${rv.key} and numOfAds: ${rv.numOfAds}"
        }
    }

    /**
     * Chooses the mode from additionalConfig alone, using the key already resolved. Waterfall
     * needs a non-empty list. Preload caching always succeeds with a clamped count. Any other
     * case, including waterfall mode without a usable list, becomes SingleCaching.
     */
    private fun handleRvModeFromAdditionalConfig() {
        val rewardedMode = additionalConfig.optString(RV_MODE)
        val waterfallArray = if (rewardedMode == RV_MODE_WATERFALL) {
            getWaterfall(additionalConfig)
        } else {
            null
        }
        val preloadNumOfAds = if (rewardedMode == RV_MODE_PRELOAD_CACHING) {
            getPreloadNumOfAdsFromAdditionalConfig()
        } else {
            null
        }

        // the current waterfall is kept when waterfall mode has no usable list
        if (waterfallArray != null) {
            waterfall = waterfallArray
        } else if (rewardedMode != RV_MODE_WATERFALL && rewardedMode != RV_MODE_PRELOAD_CACHING) {
            waterfall = emptyList()
        }

        rvMode = when {
            waterfallArray != null -> TTPRvMode.Waterfall(waterfallArray, key)
            // Preload caching clears the waterfall here because the step above leaves it untouched
            // in this mode.
            preloadNumOfAds != null -> {
                waterfall = emptyList()
                TTPRvMode.PreloadCaching(preloadNumOfAds, key)
            }
            else -> TTPRvMode.SingleCaching(key)
        }
    }

    private fun getWaterfallFromAdditionalConfig(): List<String>? {
        val rewardedMode = additionalConfig.optString(RV_MODE)
        return if (rewardedMode == RV_MODE_WATERFALL) {
            getWaterfall(additionalConfig)
        } else {
            null
        }
    }

    private fun getPreloadNumOfAdsFromAdditionalConfig(): Int? {
        val rewardedMode = additionalConfig.optString(RV_MODE)
        return if (rewardedMode == RV_MODE_PRELOAD_CACHING) {
            normalizePreloadingNumOfAds(additionalConfig.optInt(RV_PRELOAD_NUM_OF_ADS, 3))
        } else {
            null
        }
    }

    /**
     * Returns null rather than an empty list, so callers can test for null alone. Both a missing
     * key and a value that is not an array give null.
     */
    private fun getWaterfall(dict: JSONObject): List<String>? {
        if (!dict.has(RV_WATERFALL)) {
            Log.d(TAG, "getWaterfall: waterfallArray is not present")
            return null
        }

        val jsonWaterfallArray = dict.optJSONArray(RV_WATERFALL) ?: return null
        val waterfallArray = buildList {
            for (i in 0 until jsonWaterfallArray.length()) {
                val item: String? = jsonWaterfallArray.optString(i, null)
                // Missing and empty entries are dropped. If every entry is dropped, the method
                // returns null.
                if (!item.isNullOrEmpty()) {
                    add(item)
                }
            }
        }

        Log.d("TTPRewardedAdsServiceImpl", "getWaterfall: waterfallArray = ${waterfallArray.joinToString(",")}")

        return if (waterfallArray.isNotEmpty()) waterfallArray else null
    }

    /**
     * Clamps into 1..5: 0 or -2 become 1, 9 becomes 5, and 3 stays 3.
     */
    private fun normalizePreloadingNumOfAds(numOfAds: Int): Int {
        return when {
            numOfAds <= 0 -> 1
            numOfAds > 5 -> 5
            else -> numOfAds
        }
    }
}
