package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

import android.util.Pair;

import java.util.List;

/**
 * One mediated ad and what is reported about it.
 */
public interface TTPAd {
    /**
     * getAdapterResponseInfo gives the list form that TTPUtils.sendAdLoadedInfo takes, so it can
     * be passed straight through.
     */
    String getAdSourceInstanceId();

    String getMediationAbTestName();

    String getMediationGroupName();

    String getAbTestVariantName();

    /** Adapter class name and latency in milliseconds, per network response. */
    List<Pair<String, Long>> getAdapterResponseInfo();

    String getAdNetwork();

    String getAdRequestId();

    void setAdRequestId(String adRequestId);

    String maxAdFormat();

    String maxAdUnitId();

    String maxNetworkName();

    boolean isLoaded();

    void loadAd(String key);
}
