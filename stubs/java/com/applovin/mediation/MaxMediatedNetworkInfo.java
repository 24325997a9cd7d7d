// Stand-in for an AppLovin MAX mediated network: its adapter class name.
package com.applovin.mediation;

public class MaxMediatedNetworkInfo {
    private final String adapterClassName;

    public MaxMediatedNetworkInfo(String adapterClassName) {
        this.adapterClassName = adapterClassName;
    }

    public String getAdapterClassName() {
        return adapterClassName;
    }
}
