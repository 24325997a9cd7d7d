// Stand-in for Firebase Remote Config (custom signals): key/value pairs sent with fetches.
package com.google.firebase.remoteconfig;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * build copies the builder's ordered pairs, so later puts leave built signals unchanged.
 */
public class CustomSignals {
    final Map<String, String> signals;

    CustomSignals(Map<String, String> signals) {
        this.signals = signals;
    }

    public static class Builder {
        private final Map<String, String> signals = new LinkedHashMap<>();

        public Builder put(String key, String value) {
            signals.put(key, value);
            return this;
        }

        public CustomSignals build() {
            return new CustomSignals(new LinkedHashMap<>(signals));
        }
    }
}
