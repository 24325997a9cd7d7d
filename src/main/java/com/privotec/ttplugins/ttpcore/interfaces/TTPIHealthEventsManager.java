/*
 * Setter-only sink: ad services push their ad keys, the inter and RV waterfall lists,
 * remote-config timing flags and the pop-up manager config into it, and this contract reads none
 * of them back.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

import org.json.JSONObject;

import java.util.List;

/**
 * Collects the values reported in the health events.
 */
public interface TTPIHealthEventsManager {
    void setInterKey(String key);

    void setRvKey(String key);

    void setBannersKey(String key);

    void setAppOpenKey(String key);

    void setInterWaterfall(List<String> waterfall);

    void setRVWaterfall(List<String> waterfall);

    void setClokTimeoutReached(boolean clokTimeoutReached);

    void setClokRemoteConfigReceived(String clokRemoteConfigReceived);

    void setHasMidSessionConfig(boolean hasMidSessionConfig);

    void setPopUpMgrConfig(JSONObject config);
}
