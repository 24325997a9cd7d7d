/*
 * One banner view whose ad unit and size are set by the caller; show, hide and the activity's
 * resume and pause are forwarded to it.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

import android.util.Pair;
import android.view.View;

/**
 * One banner ad view.
 */
public interface TTPBannerAd extends TTPAd {
    View getAdView();

    void setListener(TTPBannerAdListener listener);

    /** Width and height in dp. */
    Pair<Integer, Integer> getAdaptiveBannerSize();

    void setAdUnitId(String adUnitId, boolean hadPriorRemoteConfig, boolean isShown);

    void setAdSize(TTPAdSize ttpAdSize, boolean hadPriorRemoteConfig);

    void notifyHide();

    void notifyShow();

    void onResume();

    void onPause();
}
