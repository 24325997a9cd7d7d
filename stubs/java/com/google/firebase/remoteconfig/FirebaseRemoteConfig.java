// Stand-in for Firebase Remote Config: defaults, fetch (honouring the minimum fetch interval),
// activate, custom signals. Its "server" is the JSON object file named by the system property
// "firebase.remoteconfig.file" (key -> value; a non-string value is kept as its JSON text).
// Without the property or the file, the fetch task fails.
package com.google.firebase.remoteconfig;

import android.os.SystemClock;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONObject;

public class FirebaseRemoteConfig {
    public static final int VALUE_SOURCE_STATIC = 0;
    public static final int VALUE_SOURCE_DEFAULT = 1;
    public static final int VALUE_SOURCE_REMOTE = 2;
    public static final String FILE_PROPERTY = "firebase.remoteconfig.file";

    private static FirebaseRemoteConfig instance;

    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();
    private Map<String, String> defaults = new HashMap<>();
    private Map<String, String> fetched;
    private Map<String, String> active = new HashMap<>();
    private boolean fetchedActivated;
    private long lastFetchAt = -1;
    private final Map<String, String> customSignals = new LinkedHashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    // Stub-only, for tests: the next getInstance() starts from nothing.
    public static synchronized void reset() {
        instance = null;
    }

    public synchronized Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return Tasks.forResult(null);
    }

    // Replaces every earlier default.
    public synchronized Task<Void> setDefaultsAsync(Map<String, Object> defaults) {
        Map<String, String> values = new HashMap<>();
        for (Map.Entry<String, Object> entry : defaults.entrySet()) {
            values.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        this.defaults = values;
        return Tasks.forResult(null);
    }

    // Within the minimum interval of the last successful fetch, the fetched values are kept.
    public synchronized Task<Void> fetch() {
        long now = SystemClock.elapsedRealtime();
        if (lastFetchAt >= 0 && now >= lastFetchAt
                && now - lastFetchAt < settings.minimumFetchIntervalInSeconds * 1000) {
            return Tasks.forResult(null);
        }
        String path = System.getProperty(FILE_PROPERTY);
        if (path == null) {
            return Tasks.forException(new IllegalStateException("No remote config file: " + FILE_PROPERTY + " is not set"));
        }
        try {
            // Read on the calling thread, so this blocks; Firebase fetches in the background.
            JSONObject json = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
            Map<String, String> values = new HashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                values.put(key, json.get(key).toString());
            }
            fetched = values;
            fetchedActivated = false;
            lastFetchAt = now;
            return Tasks.forResult(null);
        } catch (IOException | org.json.JSONException e) {
            return Tasks.forException(e);
        }
    }

    // Result: true when newly fetched values became active.
    public synchronized Task<Boolean> activate() {
        if (fetched == null || fetchedActivated) {
            return Tasks.forResult(false);
        }
        active = fetched;
        fetchedActivated = true;
        return Tasks.forResult(true);
    }

    public synchronized FirebaseRemoteConfigValue getValue(String key) {
        if (active.containsKey(key)) {
            return new FirebaseRemoteConfigValue(active.get(key), VALUE_SOURCE_REMOTE);
        }
        if (defaults.containsKey(key)) {
            return new FirebaseRemoteConfigValue(defaults.get(key), VALUE_SOURCE_DEFAULT);
        }
        return new FirebaseRemoteConfigValue("", VALUE_SOURCE_STATIC);
    }

    // Every key that has an active or a default value.
    public synchronized Map<String, FirebaseRemoteConfigValue> getAll() {
        Map<String, FirebaseRemoteConfigValue> all = new HashMap<>();
        for (String key : defaults.keySet()) {
            all.put(key, getValue(key));
        }
        for (String key : active.keySet()) {
            all.put(key, getValue(key));
        }
        return all;
    }

    // Later signals with the same key replace earlier ones.
    public synchronized Task<Void> setCustomSignals(CustomSignals signals) {
        customSignals.putAll(signals.signals);
        return Tasks.forResult(null);
    }

    // Stub-only, for tests: the signals recorded so far.
    public synchronized Map<String, String> getCustomSignals() {
        return new LinkedHashMap<>(customSignals);
    }
}
