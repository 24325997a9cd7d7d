package com.privotec.ttplugins.ttpcore.common;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class TTPFileUtils {
    private static final String TAG = "TTPFileUtils";

    /**
     * Reads a JSON object from the app's assets; null when the file is missing or not a JSON
     * object.
     */
    public JSONObject getConfiguration(String path, TTPAppInfo appInfo) {
        try (InputStream in = appInfo.getActivity().getAssets().open(path)) {
            // A top-level JSON array also ends in a JSONException and gives null. Bytes are
            // decoded as UTF-8.
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            // Failures are only logged, and the caller gets null.
            Log.w(TAG, "getConfiguration:: cannot read " + path + ": " + e);
            return null;
        }
    }
}
