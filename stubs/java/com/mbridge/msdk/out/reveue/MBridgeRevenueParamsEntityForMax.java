// Stand-in for Mintegral's ROAS postback parameters for MAX.
package com.mbridge.msdk.out.reveue;

public class MBridgeRevenueParamsEntityForMax {
    public MBridgeRevenueParamsEntityForMax(String attributionPlatform, String attributionPlatformId) {
    }

    public void setMaxAdInfo(String adInfo, String waterfallInfo) {
    }

    public void setMaxRevenueInfo(String precision, double revenue) {
    }
}
