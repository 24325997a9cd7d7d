// Stand-in for AppLovin MAX ad formats: a label and, for banners, a fixed height in dp.
package com.applovin.mediation;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Size;

public enum MaxAdFormat {
    BANNER("BANNER", 50),
    LEADER("LEADER", 90),
    INTERSTITIAL("INTER", 0),
    REWARDED("REWARDED", 0),
    APP_OPEN("APPOPEN", 0);

    private final String label;
    private final int heightDp;

    MaxAdFormat(String label, int heightDp) {
        this.label = label;
        this.heightDp = heightDp;
    }

    public String getLabel() {
        return label;
    }

    /** Screen width by this format's height, in dp. */
    public Size getAdaptiveSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Fixed height here; MAX derives the adaptive height from the width.
        return new Size((int) (metrics.widthPixels / metrics.density), heightDp);
    }
}
