// Stand-in for the AppLovin MAX app open ad (behaviour in MaxFullscreenAd).
package com.applovin.mediation.ads;

import android.content.Context;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;

public class MaxAppOpenAd extends MaxFullscreenAd {
    public MaxAppOpenAd(String adUnitId, Context context) {
        super(adUnitId, MaxAdFormat.APP_OPEN, context);
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }
}
