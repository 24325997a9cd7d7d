/*
 * Contract the plug-ins use for analytics: events with JSON parameters, user properties as string
 * pairs, and a mid-session config fetch requested with a reason from the nested enum.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

import org.json.JSONObject;

import java.util.Map;

/**
 * Analytics service: events, user properties and remote config fetches.
 */
public interface Analytics {
    void logEvent(long targets, String eventName, JSONObject eventParams, boolean timed, boolean ttpInternal);

    void setUserProperties(Map<String, String> userProperties);

    void triggerMidSessionConfigFetch(MidSessionFetchTriggerReason reason);

    boolean isDebugEvents();

    enum RemoteConfigError {
        RC_FETCH_ACTIVATION,
        RC_PARSE_DOWNLOAD
    }

    enum MidSessionFetchTriggerReason {
        MSFTR_ATTRIBUTION
    }
}
