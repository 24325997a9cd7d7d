// Stand-in for Firebase Remote Config (a value): a string with its source and typed reads.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigValue {
    private final String value;
    private final int source;

    FirebaseRemoteConfigValue(String value, int source) {
        this.value = value;
        this.source = source;
    }

    public int getSource() {
        return source;
    }

    public String asString() {
        return value;
    }

    // A static value reads as false; otherwise only "true" or "false" in any case.
    public boolean asBoolean() {
        if (source == FirebaseRemoteConfig.VALUE_SOURCE_STATIC || value.equalsIgnoreCase("false")) {
            return false;
        }
        // Firebase also accepts 1, t, yes, y, on and 0, f, no, n, off; this stub does not.
        if (value.equalsIgnoreCase("true")) {
            return true;
        }
        throw new IllegalArgumentException("[Value: " + value + "] cannot be converted to a boolean.");
    }

    // Numbers throw NumberFormatException when the string is not one; a static value reads as 0.
    public long asLong() {
        return source == FirebaseRemoteConfig.VALUE_SOURCE_STATIC ? 0L : Long.parseLong(value.trim());
    }

    public double asDouble() {
        return source == FirebaseRemoteConfig.VALUE_SOURCE_STATIC ? 0.0 : Double.parseDouble(value.trim());
    }
}
