package com.privotec.ttplugins.ttpcore.common;

import android.util.Log;
import android.util.Pair;

import com.privotec.ttplugins.ttpcore.interfaces.Analytics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Static helpers shared by the plug-ins.
 */
public class TTPUtils {
    private static final String TAG = "TTPUtils";
    private static final String ZERO_ADVERTISING_ID = "00000000-0000-0000-0000-000000000000";

    public static long nowInMillis() {
        return System.currentTimeMillis();
    }

    /** Debug mode is switched on with the system property ttp.debugMode=true. */
    public static boolean isDebugMode() {
        // Reads a JVM system property, not the build type. False when it is unset or is anything
        // but "true" in any case.
        return Boolean.getBoolean("ttp.debugMode");
    }

    /** No advertising-id service is part of this code: the zeroed id of a limited-tracking device. */
    public static String getAdvertisingId() {
        return ZERO_ADVERTISING_ID;
    }

    /** MAX network name as reported in events: lower case, no spaces, "max-" prefix. */
    public static String convertMaxMedName(String networkName) {
        // "Google Ad Manager" gives "max-googleadmanager". A name that already starts with "max-"
        // is kept as is. Locale.US keeps the lower-casing independent of the device language.
        String name = networkName.toLowerCase(Locale.US).replace(" ", "");
        return name.startsWith("max-") ? name : "max-" + name;
    }

    /** The version without a "-suffix" (e.g. "1.2.3-beta" gives "1.2.3"). */
    public static String parseServiceVersion(String version) {
        // Cuts at the first dash: "1.2.3-rc-1" gives "1.2.3", and "-x" gives an empty string.
        int dash = version.indexOf('-');
        return dash < 0 ? version : version.substring(0, dash);
    }

    /** Top-level keys to values; nested objects and arrays become their JSON text. */
    public static Map<String, Object> jsonKeyValueToMap(JSONObject json) throws JSONException {
        Map<String, Object> map = new LinkedHashMap<>();
        // LinkedHashMap keeps JSONObject's key iteration order.
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // JSONObject.NULL values are kept as they are, not turned into null.
            Object value = json.get(key);
            if (value instanceof JSONObject || value instanceof JSONArray) {
                value = value.toString();
            }
            map.put(key, value);
        }
        return map;
    }

    /** "adLoadedInfo" event: each adapter's class name with its latency in milliseconds. */
    public static void sendAdLoadedInfo(String adType, List<Pair<String, Long>> adapterResponseInfoList, Analytics analytics, String adUnitId) {
        JSONArray adapters = new JSONArray();
        try {
            // A JSONException ends the loop, but the event is still sent with the adapters added
            // so far.
            for (Pair<String, Long> info : adapterResponseInfoList) {
                JSONObject adapter = new JSONObject();
                adapter.put("adapter", info.first);
                adapter.put("latencyMillis", info.second);
                adapters.put(adapter);
            }
        } catch (JSONException e) {
            Log.e(TAG, "sendAdLoadedInfo: " + e.getMessage());
        }
        logAdLoadedInfo(adType, adapters, analytics, adUnitId);
    }

    /** "adLoadedInfo" event with an empty adapter list. */
    public static void sendEmptyAdLoadedInfo(String adType, Analytics analytics, String adUnitId) {
        logAdLoadedInfo(adType, new JSONArray(), analytics, adUnitId);
    }

    private static void logAdLoadedInfo(String adType, JSONArray adapters, Analytics analytics, String adUnitId) {
        // Without an analytics service nothing is sent.
        if (analytics == null) {
            return;
        }
        try {
            JSONObject params = new JSONObject();
            params.put("adType", adType);
            params.put("adapterResponseInfo", adapters);
            // The key is left out when adUnitId is null or empty.
            if (adUnitId != null && !adUnitId.isEmpty()) {
                params.put("adUnitId", adUnitId);
            }
            // Sent untimed and marked as internal.
            analytics.logEvent(4L, "adLoadedInfo", params, false, true);
        } catch (JSONException e) {
            Log.e(TAG, "adLoadedInfo: " + e.getMessage());
        }
    }
}
