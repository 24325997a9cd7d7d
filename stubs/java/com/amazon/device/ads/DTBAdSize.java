// Stand-in for an Amazon APS ad size: keeps the slot id.
package com.amazon.device.ads;

public class DTBAdSize {
    public final String slotUUID;

    /**
     * Width and height are dropped here; the APS class keeps them.
     */
    public DTBAdSize(int width, int height, String slotUUID) {
        this.slotUUID = slotUUID;
    }

    /** Full-screen size of an interstitial slot. */
    public static class DTBInterstitialAdSize extends DTBAdSize {
        public DTBInterstitialAdSize(String slotUUID) {
            super(0, 0, slotUUID);
        }
    }
}
