// Stand-in for the AppLovin MAX rewarded ad: one instance per ad unit id (behaviour in MaxFullscreenAd).
package com.applovin.mediation.ads;

import android.content.Context;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxRewardedAdListener;
import java.util.HashMap;
import java.util.Map;

public class MaxRewardedAd extends MaxFullscreenAd {
    private static final Map<String, MaxRewardedAd> instances = new HashMap<>();

    private MaxRewardedAd(String adUnitId, Context context) {
        super(adUnitId, MaxAdFormat.REWARDED, context);
    }

    public static synchronized MaxRewardedAd getInstance(String adUnitId, Context context) {
        return instances.computeIfAbsent(adUnitId, id -> new MaxRewardedAd(id, context));
    }

    public void setListener(MaxRewardedAdListener listener) {
        this.listener = listener;
    }
}
