/*
 * Provider-side interstitial contract: set the TTPInterMode, start caching, ask loaded(), set the
 * events listener, and show at a location, optionally with a TTPInterstitialRvMode.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

import com.privotec.ttplugins.ttpcore.enums.TTPInterMode;
import com.privotec.ttplugins.ttpcore.interfaces.TTPInterstitialRvMode;

/**
 * Interstitials of the ad provider.
 */
public interface TTPInterstitialsProvider {
    void setConfiguration(TTPInterMode mode);

    void show(String location);

    void show(String location, TTPInterstitialRvMode interRvMode);

    void startCaching();

    void setListener(TTPInterstitialEventsListener listener);

    boolean loaded();
}
