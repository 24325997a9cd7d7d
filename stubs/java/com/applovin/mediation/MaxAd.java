// Stand-in for a filled AppLovin MAX ad: its ad unit, format, network, revenue and waterfall.
package com.applovin.mediation;

import java.util.Collections;

/**
 * Every ad here has fixed data: network AppLovin, revenue 0.01 with exact precision, and a
 * one-entry waterfall, unlike the SDK, which reports the served ad's own values.
 */
public class MaxAd {
    private final String adUnitId;
    private final MaxAdFormat format;
    private final MaxAdWaterfallInfo waterfall;

    public MaxAd(String adUnitId, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.format = format;
        this.waterfall = new MaxAdWaterfallInfo(Collections.singletonList(
                new MaxNetworkResponseInfo(new MaxMediatedNetworkInfo("AppLovinAdapter"), 100)));
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getNetworkName() {
        return "AppLovin";
    }

    public double getRevenue() {
        return 0.01;
    }

    public String getRevenuePrecision() {
        return "exact";
    }

    public String getCreativeId() {
        return "creative-1";
    }

    public String getNetworkPlacement() {
        return adUnitId;
    }

    public String getPlacement() {
        return "";
    }

    public MaxAdWaterfallInfo getWaterfall() {
        return waterfall;
    }

    @Override
    public String toString() {
        return "MaxAd{adUnitId=" + adUnitId + ", format=" + format.getLabel() + ", network=" + getNetworkName()
                + ", revenue=" + getRevenue() + "}";
    }
}
