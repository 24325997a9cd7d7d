/*
 * Impression revenue record: revenue, currency, precision and creative id are fixed at
 * construction, while network placement, placement and ad unit id are mutable and stay null until
 * their setters run. Getters return fields as stored, with no checks.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

/**
 * Impression-level revenue data of one ad impression.
 */
public class TTPILRDData {
    /**
     * A float, so amounts lose digits beyond about seven significant figures.
     */
    private final float revenue;
    private final String currency;
    private final String precision;
    private final String creativeId;
    private String networkPlacement;
    private String placement;
    private String adUnitId;

    public TTPILRDData(float revenue, String currency, String precision, String creativeId) {
        this.revenue = revenue;
        this.currency = currency;
        this.precision = precision;
        this.creativeId = creativeId;
    }

    /**
     * Sets both placements at once; passing null for one clears it.
     */
    public void setAdditionalILRDData(String networkPlacement, String placement) {
        this.networkPlacement = networkPlacement;
        this.placement = placement;
    }

    public float getRevenue() {
        return revenue;
    }

    public String getCurrency() {
        return currency;
    }

    public String getPrecision() {
        return precision;
    }

    public String getCreativeId() {
        return creativeId;
    }

    public String getNetworkPlacement() {
        return networkPlacement;
    }

    public String getPlacement() {
        return placement;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }
}
