package com.privotec.ttplugins.ttpcore.interfaces;

/**
 * Interstitials service, as used for rewarded video backfill.
 */
public interface Interstitials {
    /**
     * Readiness for use as rewarded video backfill, apart from a normal interstitial show.
     */
    boolean isReadyAsRVBackfill();

    boolean showAsRVBackfill(String location, TTPInterstitialRvMode mode);
}
