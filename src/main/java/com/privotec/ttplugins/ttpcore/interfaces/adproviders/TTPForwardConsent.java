package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

import android.content.Context;

import com.privotec.ttplugins.ttpcore.common.TTPConsentData;

/**
 * Forwards the user's consent to the ad networks.
 */
public interface TTPForwardConsent {
    /**
     * consentData.shouldSetProvidersConsent says whether GDPR consent is to be forwarded at all.
     */
    void setConsent(Context context, TTPConsentData consentData);
}
