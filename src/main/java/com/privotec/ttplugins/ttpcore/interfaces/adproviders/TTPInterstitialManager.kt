package com.privotec.ttplugins.ttpcore.interfaces.adproviders

import com.privotec.ttplugins.ttpcore.enums.TTPInterMode

/**
 * Caches and shows interstitial ads in the configured mode.
 */
interface TTPInterstitialManager {
    fun setConfiguration(mode: TTPInterMode)

    fun startCaching()

    /**
     * Readiness is asked for the whole manager; there is no location, unlike the rewarded manager.
     */
    fun isLoaded(): Boolean

    /** The ad being shown, or null. */
    val shownInterstitial: TTPAd?

    fun show()
}
