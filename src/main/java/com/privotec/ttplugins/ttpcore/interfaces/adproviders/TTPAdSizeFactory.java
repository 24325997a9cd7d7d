package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Pair;

/**
 * Creates banner sizes: the generic one of the device and orientation, or the adaptive one.
 */
public final class TTPAdSizeFactory {
    private TTPAdSizeFactory() {
    }

    /** Leaderboard (728x90) on a tablet whose width in that orientation holds it, else banner (320x50). */
    public static TTPAdSize createGenericAdSize(Context context, boolean landscape) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
        int longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        // A tablet has a short side of at least 600 dp, the same in either orientation.
        boolean tablet = shortSide / metrics.density >= 600;
        float widthDp = (landscape ? longSide : shortSide) / metrics.density;
        // 1200x1920 px at density 2 is 600x960 dp, which is a tablet. Portrait is 600 < 728, so
        // 320x50. Landscape is 960, so 728x90.
        if (tablet && widthDp >= 728) {
            return new TTPAdSize(728, 90);
        }
        return new TTPAdSize(320, 50);
    }

    public static TTPAdSize createAdaptiveBannersAdSize(TTPBannerAd bannerAd) {
        Pair<Integer, Integer> size = bannerAd.getAdaptiveBannerSize();
        // first is the width and second the height, both in dp.
        return new TTPAdSize(size.first, size.second);
    }
}
