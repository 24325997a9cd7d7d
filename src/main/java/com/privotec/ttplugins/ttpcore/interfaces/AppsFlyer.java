/*
 * Attribution service contract; one method maps raw attribution JSON to a parsed JSON object.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

import org.json.JSONObject;

/**
 * Attribution (MMP) service.
 */
public interface AppsFlyer {
    JSONObject parseAttributionData(JSONObject attributionData);

    boolean isAdjustIncluded();

    String getAppsflyerId();
}
