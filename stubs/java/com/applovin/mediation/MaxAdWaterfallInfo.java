// Stand-in for an AppLovin MAX waterfall: the responses of the networks asked for an ad.
package com.applovin.mediation;

import java.util.List;

public class MaxAdWaterfallInfo {
    private final List<MaxNetworkResponseInfo> networkResponses;

    public MaxAdWaterfallInfo(List<MaxNetworkResponseInfo> networkResponses) {
        this.networkResponses = networkResponses;
    }

    public List<MaxNetworkResponseInfo> getNetworkResponses() {
        return networkResponses;
    }

    @Override
    public String toString() {
        return "MaxAdWaterfallInfo{networkResponses=" + networkResponses.size() + "}";
    }
}
