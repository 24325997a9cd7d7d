/*
 * Immutable banner dimensions in dp, converted to pixels on demand.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

import android.content.Context;

/**
 * Banner size in dp.
 */
public class TTPAdSize {
    private final int width;
    private final int height;

    public TTPAdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getHeightInPixels(Context context) {
        // Scales by display density and rounds, e.g. 50 dp at density 2.75 gives 137.5, rounded to
        // 138 px.
        return Math.round(height * context.getResources().getDisplayMetrics().density);
    }
}
