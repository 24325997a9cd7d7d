package com.privotec.ttplugins.ttpcore.interfaces;

import com.privotec.ttplugins.ttpcore.enums.ConsentType;

import java.util.HashMap;

/**
 * Privacy service: the user's consent and the privacy map read by TTPConsentData.
 */
public interface PrivacySettings {
    ConsentType getConsent();

    /**
     * Keys are TTPConsentData's KEY_ constants. Wrap the map in TTPConsentData to read it.
     */
    HashMap<String, Object> getPrivacyMap();

    String getConsentTCFStringFromSharedPreferences();

    void addListener(Listener listener);

    /** Told each time the consent is updated. */
    interface Listener {
        void onConsentUpdate();
    }
}
