/*
 * The provider's banner slot: it is initialized, given an ad key and a listener, asked to request
 * a banner, and told when shown or hidden. calculateBannerSizes takes the orientation; the
 * house-ad and real sizes come back as width-height pairs.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

import android.util.Pair;
import android.view.View;

import org.json.JSONObject;

/**
 * Banners of the ad provider.
 */
public interface TTPBannersAdProvider {
    boolean isInitialized();

    void initBanners(boolean hadPriorRemoteConfig);

    void setAdKey(String adKey);

    void setListener(TTPBannersListener listener);

    void requestBanner();

    View getAdView();

    void notifyShow();

    void notifyHide();

    void calculateBannerSizes(boolean landscape);

    int getHeightInPixels();

    Pair<Integer, Integer> getHouseAdsBannerSize();

    Pair<Integer, Integer> getRealBannerSize();

    JSONObject getAdShowEventParameters();

    JSONObject createFirebaseAdImpressionEvent();
}
