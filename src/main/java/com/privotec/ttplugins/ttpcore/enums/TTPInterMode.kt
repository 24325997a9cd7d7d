/*
 * Interstitial ad setups: a waterfall list, a single cached key, several preloaded ads under a
 * key, or off.
 */
package com.privotec.ttplugins.ttpcore.enums

sealed class TTPInterMode {
    data class Waterfall(val waterfallArray: List<String>): TTPInterMode()

    data class SingleCaching(val key: String): TTPInterMode()

    data class PreloadCaching(val numOfAds: Int, val key: String): TTPInterMode()

    data object Disabled: TTPInterMode()
}
