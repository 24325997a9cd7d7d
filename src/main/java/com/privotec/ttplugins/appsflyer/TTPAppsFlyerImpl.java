package com.privotec.ttplugins.appsflyer;

import com.privotec.ttplugins.ttpcore.interfaces.AppsFlyer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The MMP service without an MMP SDK: reads the attribution events the attribution server returns
 * (AppsFlyer's conversion data fields) and has no AppsFlyer id.
 */
public class TTPAppsFlyerImpl implements AppsFlyer {

    /** "media_source", "campaign", "campaign_id" as mediaSource, campaign, campaignId; absent ones are left out. */
    @Override
    public JSONObject parseAttributionData(JSONObject attributionData) {
        JSONObject parsed = new JSONObject();
        try {
            // putOpt skips null values, so keys missing from attributionData are left out.
            parsed.putOpt("mediaSource", attributionData.opt("media_source"));
            parsed.putOpt("campaign", attributionData.opt("campaign"));
            parsed.putOpt("campaignId", attributionData.opt("campaign_id"));
        } catch (JSONException e) {
            // putOpt throws only for a non-finite number; it is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        return parsed;
    }

    @Override
    public boolean isAdjustIncluded() {
        return false;
    }

    @Override
    public String getAppsflyerId() {
        // There is no AppsFlyer SDK, so there is no id and callers get null.
        return null;
    }
}
