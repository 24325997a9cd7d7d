// Stand-in for Mintegral's ROAS postback parameters for MAX: keeps what it is given.
package com.mbridge.msdk.out.reveue;

public class MBridgeRevenueParamsEntityForMax {
    public final String attributionPlatform;
    public final String attributionPlatformId;
    public String maxAdInfo;
    public String maxWaterfallInfo;
    public String revenuePrecision;
    public double revenue;

    public MBridgeRevenueParamsEntityForMax(String attributionPlatform, String attributionPlatformId) {
        this.attributionPlatform = attributionPlatform;
        this.attributionPlatformId = attributionPlatformId;
    }

    public void setMaxAdInfo(String adInfo, String waterfallInfo) {
        this.maxAdInfo = adInfo;
        this.maxWaterfallInfo = waterfallInfo;
    }

    public void setMaxRevenueInfo(String precision, double revenue) {
        this.revenuePrecision = precision;
        this.revenue = revenue;
    }
}
