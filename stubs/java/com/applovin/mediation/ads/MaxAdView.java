// Stand-in for the AppLovin MAX banner view: a load fills on the main looper (loaded, then the
// impression's revenue) unless MaxFullscreenAd.loadError says otherwise; auto refresh is a flag;
// a tap (performClick) on a loaded banner is its click.
package com.applovin.mediation.ads;

import android.content.Context;
import android.widget.FrameLayout;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import java.util.HashMap;
import java.util.Map;

public class MaxAdView extends FrameLayout {
    private final String adUnitId;
    private MaxAdViewAdListener listener;
    private MaxAdRevenueListener revenueListener;
    public final Map<String, Object> localExtraParameters = new HashMap<>();
    public boolean autoRefresh = true;
    private MaxAd loadedAd;

    public MaxAdView(String adUnitId, Context context) {
        super(context);
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void setLocalExtraParameter(String key, Object value) {
        localExtraParameters.put(key, value);
    }

    /**
     * Ignored here; MAX passes extra parameters on with the ad request.
     */
    public void setExtraParameter(String key, String value) {
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    /**
     * Only a flag here; MAX also reloads the banner on a timer.
     */
    public void startAutoRefresh() {
        autoRefresh = true;
    }

    public void stopAutoRefresh() {
        autoRefresh = false;
    }

    @Override
    public boolean performClick() {
        if (loadedAd != null) {
            listener.onAdClicked(loadedAd);
        }
        return super.performClick();
    }

    /** Drops the listeners and the loaded ad: a load still on its way reports nothing. */
    public void destroy() {
        listener = null;
        revenueListener = null;
        loadedAd = null;
    }

    public void loadAd() {
        MaxFullscreenAd.MAIN.post(() -> {
            if (listener == null) {
                return;
            }
            String error = MaxFullscreenAd.loadError(getContext(), adUnitId);
            if (error != null) {
                listener.onAdLoadFailed(adUnitId, new MaxError(error));
                return;
            }
            MaxAd ad = new MaxAd(adUnitId, MaxAdFormat.BANNER);
            loadedAd = ad;
            listener.onAdLoaded(ad);
            revenueListener.onAdRevenuePaid(ad);
        });
    }
}
