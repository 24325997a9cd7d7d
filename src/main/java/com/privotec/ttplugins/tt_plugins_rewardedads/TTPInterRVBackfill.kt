/*
 * Serves a rewarded-ad request from the rewarded service or from an interstitial used as backfill,
 * as the TTPInterstitialRvMode passed in dictates. isReady and show each ask both services for
 * readiness again on every call. In the max-value modes, show also compares the two revenue values
 * last stored through the setters. Those revenues are the only state kept here. Until both are
 * set, the max-value paths prefer the rewarded ad.
 */
package com.privotec.ttplugins.tt_plugins_rewardedads

import android.util.Log

import com.privotec.ttplugins.ttpcore.common.TTPErrorCenter
import com.privotec.ttplugins.ttpcore.common.TTPErrorCode
import com.privotec.ttplugins.ttpcore.interfaces.Interstitials
import com.privotec.ttplugins.ttpcore.interfaces.TTPInterstitialRvMode

class TTPInterRVBackfill(
    private val rvService: TTPRewardedAdsServiceImpl,
    private val interService: Interstitials
) {
    companion object {
        const val TAG = "TTPInterRVBackfill"
    }

    /**
     * Revenue of the currently loaded rewarded ad, or null when unknown. A null here makes the
     * max-value modes skip the revenue comparison.
     */
    private var loadedRvRevenue: Double? = null
    private var loadedInterRevenue: Double? = null

    /**
     * NORMAL and MAX_VALUE require a loaded rewarded ad, while the two backfill modes accept
     * either source. Any other mode is recorded as a backfill load error and reported as not
     * ready.
     */
    fun isReady(location: String?, mode: TTPInterstitialRvMode): Boolean {
        val isRVReady = rvService.adIsLoaded(location)
        val isInterReady = interService.isReadyAsRVBackfill()
        Log.d(
            TAG,
            "isReady called for mode: $mode; isRVReady: $isRVReady; isInterReady: $isInterReady"
        )
        return when (mode) {
            TTPInterstitialRvMode.TTP_INTER_NORMAL, TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL_MAX_VALUE -> isRVReady
            TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL, TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL_AND_MAX_VALUE -> isRVReady || isInterReady
            else -> {
                TTPErrorCenter.sharedInstance().recordErrorCode(TTPErrorCode.Monetization_Backfill_Load)
                Log.e(TAG, "isReady unknown mode!")
                false
            }
        }
    }

    /**
     * Returns the result of the chosen service's show call, or false when no eligible source is
     * ready. Readiness is read here rather than taken from an earlier isReady call.
     */
    fun show(location: String?, mode: TTPInterstitialRvMode): Boolean {
        Log.d(TAG, "show called for mode: $mode and location: $location")
        val isRVReady = rvService.adIsLoaded(location)
        val isInterReady = interService.isReadyAsRVBackfill()
        Log.d(TAG, "show called; isRVReady: $isRVReady; isInterReady: $isInterReady")
        return when (mode) {
            TTPInterstitialRvMode.TTP_INTER_NORMAL -> {
                if (isRVReady) {
                    rvService.internalShow(location)
                } else {
                    Log.e(TAG, "show: RV is not ready")
                    false
                }
            }

            TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL -> {
                if (isRVReady) {
                    Log.d(TAG, "show: RV is ready")
                    rvService.internalShow(location)
                } else if (isInterReady) {
                    Log.d(TAG, "show: inter is ready")
                    interService.showAsRVBackfill(location, TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL)
                } else {
                    Log.e(TAG, "show: inter and RV not ready")
                    false
                }
            }

            // Example: inter 0.8 and rv 0.5 shows the interstitial if ready, else the rewarded ad.
            // Inter 0.5 and rv 0.8, equal values, or either value null all take the else branch,
            // which shows only the rewarded ad.
            TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL_MAX_VALUE -> {
                // are we using the rv or the inter, based on max value?
                val interRevenue = loadedInterRevenue
                val rvRevenue = loadedRvRevenue
                if (interRevenue != null && rvRevenue != null) {
                    Log.d(TAG, "show: inter revenue: $interRevenue; rv revenue: $rvRevenue")
                }
                if (interRevenue != null && rvRevenue != null && interRevenue > rvRevenue) {
                    Log.d(
            TAG,
                        "show: inter revenue > rv revenue"
                    )
                    if (isInterReady) {
                        Log.d(TAG, "show: showing inter")
                        interService.showAsRVBackfill(location, TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL_MAX_VALUE)
                    } else if (isRVReady) {
                        Log.d(TAG, "show: inter not ready, showing rv")
                        rvService.internalShow(location)
                    } else {
                        false
                    }
                } else {
                    Log.d(
            TAG,
                        "show: rv revenue > inter revenue"
                    )
                    if (isRVReady) {
                        rvService.internalShow(location)
                    } else {
                        false
                    }
                }
            }

            // Revenue decides first, as in MAX_VALUE. When the interstitial does not win on
            // revenue, the rewarded ad is tried and the interstitial still serves as backfill, so
            // a missing revenue value does not rule it out.
            TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL_AND_MAX_VALUE -> {
                // The fields are copied into locals so the null checks smart-cast them to Double
                // for the comparison.
                val interRevenue = loadedInterRevenue
                val rvRevenue = loadedRvRevenue
                if (interRevenue != null && rvRevenue != null && interRevenue > rvRevenue) {
                    if (isInterReady) {
                        // The interstitial is passed MAX_VALUE when revenue picked it, and
                        // RV_BACKFILL in the backfill branch below.
                        interService.showAsRVBackfill(location, TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL_MAX_VALUE)
                    } else if (isRVReady) {
                        rvService.internalShow(location)
                    } else {
                        false
                    }
                } else if (isRVReady) {
                    rvService.internalShow(location)
                } else if (isInterReady) {
                    interService.showAsRVBackfill(location, TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL)
                } else {
                    false
                }
            }
        }
    }

    /**
     * Stores the value as given; passing null clears it and returns the max-value modes to
     * rewarded-first behaviour.
     */
    fun setLoadedInterRevenue(interRevenue: Double?) {
        loadedInterRevenue = interRevenue
    }

    fun setLoadedRvRevenue(rvRevenue: Double?) {
        loadedRvRevenue = rvRevenue
    }

}
