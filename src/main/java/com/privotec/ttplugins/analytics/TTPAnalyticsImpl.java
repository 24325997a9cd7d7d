package com.privotec.ttplugins.analytics;

import android.util.Log;

import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;

import org.json.JSONObject;

import java.util.Map;

/**
 * Analytics service: writes each event's name and parameters to the log.
 */
public class TTPAnalyticsImpl implements Analytics {
    public static final String TAG = "TTPAnalytics";

    public TTPAnalyticsImpl(TTPServiceManager.ServiceMap serviceMap) {
    }

    @Override
    public void logEvent(long targets, String eventName, JSONObject eventParams, boolean timed, boolean ttpInternal) {
        Log.i(TAG, eventName + " " + eventParams);
    }

    @Override
    public void setUserProperties(Map<String, String> userProperties) {
        Log.i(TAG, "userProperties " + userProperties);
    }

    @Override
    public void triggerMidSessionConfigFetch(MidSessionFetchTriggerReason reason) {
    }

    @Override
    public boolean isDebugEvents() {
        return false;
    }
}
