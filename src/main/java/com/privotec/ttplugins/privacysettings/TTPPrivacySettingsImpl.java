package com.privotec.ttplugins.privacysettings;

import android.content.Context;
import android.preference.PreferenceManager;

import com.privotec.ttplugins.ttpcore.common.TTPConsentData;
import com.privotec.ttplugins.ttpcore.enums.ConsentType;
import com.privotec.ttplugins.ttpcore.interfaces.PrivacySettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Privacy service: the consent stays UNKNOWN until the game records the user's answer with
 * setConsent, which fills the privacy map read by TTPConsentData and tells the listeners.
 */
public class TTPPrivacySettingsImpl implements PrivacySettings {
    // Key of the IAB TCF consent string in the default shared preferences
    private static final String IAB_TCF_TC_STRING = "IABTCF_TCString";

    private final Context mContext;
    /**
     * getPrivacyMap hands out this map itself. It stays empty until the first setConsent.
     */
    private final HashMap<String, Object> mPrivacyMap = new HashMap<>();
    private final List<Listener> mListeners = new ArrayList<>();
    private ConsentType mConsent = ConsentType.UNKNOWN;

    public TTPPrivacySettingsImpl(Context context) {
        mContext = context;
    }

    /** Records the user's answer and tells the listeners. */
    public void setConsent(boolean consentGiven, boolean isUnderAge, boolean isInEU, boolean isCcpaJurisdiction,
                           String version, boolean childDirected) {
        // Each call overwrites all six keys.
        mPrivacyMap.put(TTPConsentData.KEY_CONSENT_GIVEN, consentGiven);
        mPrivacyMap.put(TTPConsentData.KEY_UNDER_AGE, isUnderAge);
        mPrivacyMap.put(TTPConsentData.KEY_IN_EU, isInEU);
        mPrivacyMap.put(TTPConsentData.KEY_CCPA_JURISDICTION, isCcpaJurisdiction);
        mPrivacyMap.put(TTPConsentData.KEY_CONSENT_VERSION, version);
        mPrivacyMap.put(TTPConsentData.KEY_CHILD_DIRECTED, childDirected);
        // Once set, the consent never goes back to UNKNOWN.
        mConsent = consentGiven ? ConsentType.GIVEN : ConsentType.NOT_GIVEN;
        // Iterating a copy lets a listener add listeners during the callback. Those new listeners
        // are not called in this pass.
        for (Listener listener : new ArrayList<>(mListeners)) {
            listener.onConsentUpdate();
        }
    }

    @Override
    public ConsentType getConsent() {
        return mConsent;
    }

    @Override
    public HashMap<String, Object> getPrivacyMap() {
        return mPrivacyMap;
    }

    @Override
    public String getConsentTCFStringFromSharedPreferences() {
        // Null when no TCF string is stored in the default shared preferences.
        return PreferenceManager.getDefaultSharedPreferences(mContext).getString(IAB_TCF_TC_STRING, null);
    }

    @Override
    public void addListener(Listener listener) {
        mListeners.add(listener);
    }
}
