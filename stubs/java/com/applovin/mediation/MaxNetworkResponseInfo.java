// Stand-in for one network's response in an AppLovin MAX waterfall.
package com.applovin.mediation;

/**
 * Pairs a mediated network with a load latency in milliseconds.
 */
public class MaxNetworkResponseInfo {
    private final MaxMediatedNetworkInfo mediatedNetwork;
    private final long latencyMillis;

    public MaxNetworkResponseInfo(MaxMediatedNetworkInfo mediatedNetwork, long latencyMillis) {
        this.mediatedNetwork = mediatedNetwork;
        this.latencyMillis = latencyMillis;
    }

    public MaxMediatedNetworkInfo getMediatedNetwork() {
        return mediatedNetwork;
    }

    public long getLatencyMillis() {
        return latencyMillis;
    }
}
