/*
 * An app open ad that loads and shows against a given Activity and reports its events to the
 * listener set with setAdListener.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

import android.app.Activity;

/**
 * One app open ad.
 */
public interface TTPAppOpenAd extends TTPAd {
    void loadAd(Activity activity, String key);

    void setAdListener(TTPAppOpenAdListener listener);

    void setPreloadNumOfAds(int preloadNumOfAds);

    void show(Activity activity);
}
