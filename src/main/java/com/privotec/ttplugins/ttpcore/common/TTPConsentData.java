package com.privotec.ttplugins.ttpcore.common;

import java.util.Map;

/**
 * Reads the consent map of PrivacySettings.getPrivacyMap(). Boolean entries that are absent count
 * as false.
 */
public class TTPConsentData {
    // Keys of the privacy map
    public static final String KEY_CONSENT_GIVEN = "consentGiven";
    public static final String KEY_UNDER_AGE = "isUnderAge";
    public static final String KEY_IN_EU = "isInEU";
    public static final String KEY_CCPA_JURISDICTION = "isCcpaJurisdiction";
    public static final String KEY_CONSENT_VERSION = "consentVersion";
    public static final String KEY_CHILD_DIRECTED = "childDirected";

    private final Map<String, Object> mPrivacyMap;

    public TTPConsentData(Map<String, Object> privacyMap) {
        // The map is not copied, so later changes to it show in every getter. A null map makes
        // every getter throw.
        mPrivacyMap = privacyMap;
    }

    public boolean gotConsent() {
        return flag(KEY_CONSENT_GIVEN);
    }

    public boolean isUA() {
        return flag(KEY_UNDER_AGE);
    }

    public boolean isInEU() {
        return flag(KEY_IN_EU);
    }

    public boolean isCcpaJurisdiction() {
        return flag(KEY_CCPA_JURISDICTION);
    }

    /** Empty when absent. */
    public String getVersion() {
        Object version = mPrivacyMap.get(KEY_CONSENT_VERSION);
        // Any non-null value becomes text, so a numeric version 2 gives "2".
        return version == null ? "" : version.toString();
    }

    public boolean tagForChildDirectedTreatment() {
        return flag(KEY_CHILD_DIRECTED);
    }

    /** GDPR consent is forwarded to the providers only where it is required: in the EU. */
    public boolean shouldSetProvidersConsent() {
        return isInEU();
    }

    private boolean flag(String key) {
        // Only a Boolean TRUE counts. The string "true", the number 1 and null all give false.
        return Boolean.TRUE.equals(mPrivacyMap.get(key));
    }
}
