// Stand-in for the AppLovin MAX full-screen ads (their shared base): loads fill on the main looper unless the SDK is
// not initialised or a test listed the ad unit in AppLovinSdk.failingAdUnitIds; showAd gives displayed,
// revenue, reward (rewarded ads) and hidden.
package com.applovin.mediation.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.sdk.AppLovinSdk;

public abstract class MaxFullscreenAd {
    static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final String adUnitId;
    private final MaxAdFormat format;
    private final Context context;
    MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAd loadedAd;

    MaxFullscreenAd(String adUnitId, MaxAdFormat format, Context context) {
        this.adUnitId = adUnitId;
        this.format = format;
        this.context = context;
    }

    /** Why a load of this ad unit fails, or null when it fills. */
    static String loadError(Context context, String adUnitId) {
        if (!AppLovinSdk.getInstance(context).isInitialized()) {
            return "AppLovin SDK is not initialized";
        }
        return AppLovinSdk.failingAdUnitIds.contains(adUnitId) ? "No fill" : null;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    /**
     * Ignored here, as is setExtraParameter; MAX hands both to the request.
     */
    public void setLocalExtraParameter(String key, Object value) {
    }

    public void setExtraParameter(String key, String value) {
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public boolean isReady() {
        return loadedAd != null;
    }

    /** Drops the listeners and the loaded ad: a load still on its way reports nothing. */
    public void destroy() {
        listener = null;
        revenueListener = null;
        loadedAd = null;
    }

    public void loadAd() {
        MAIN.post(() -> {
            String error = loadError(context, adUnitId);
            loadedAd = error == null ? new MaxAd(adUnitId, format) : null;
            if (listener == null) {
                return;
            }
            if (error == null) {
                listener.onAdLoaded(loadedAd);
            } else {
                listener.onAdLoadFailed(adUnitId, new MaxError(error));
            }
        });
    }

    public void showAd() {
        MaxAd ad = loadedAd;
        loadedAd = null;
        MAIN.post(() -> {
            if (listener == null) {
                return;
            }
            if (ad == null) {
                listener.onAdDisplayFailed(new MaxAd(adUnitId, format), new MaxError("Ad is not ready"));
                return;
            }
            // Displayed to hidden all run in one main-looper task; MAX shows a full-screen ad in
            // between.
            listener.onAdDisplayed(ad);
            if (revenueListener != null) {
                revenueListener.onAdRevenuePaid(ad);
            }
            if (listener instanceof MaxRewardedAdListener) {
                ((MaxRewardedAdListener) listener).onUserRewarded(ad, new MaxReward(1, "reward"));
            }
            listener.onAdHidden(ad);
        });
    }
}
