/*
 * Rewarded-ad setups: waterfall, single caching, preload caching or disabled, where every case,
 * including Disabled, carries a key readable through the base class.
 */
package com.privotec.ttplugins.ttpcore.enums

sealed class TTPRvMode(open val key: String) {
    data class Waterfall(val waterfallArray: List<String>, override val key: String): TTPRvMode(key)

    data class SingleCaching(override val key: String): TTPRvMode(key)

    data class PreloadCaching(val numOfAds: Int, override val key: String): TTPRvMode(key)

    data class Disabled(override val key: String): TTPRvMode(key)
}
