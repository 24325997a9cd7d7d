/*
 * Pushes a user's consent decision into the ad SDKs. setConsent is the entry point and chooses one
 * path. In a CCPA jurisdiction it sets AppLovin's do-not-sell flag and Facebook's data processing
 * options, and logs no analytics event. Otherwise, and only when the consent data asks for
 * providers to be set, it sets AppLovin's user consent and logs two "forwardConsentMode" events,
 * first for "applovin" and then for "max".
 */
package com.privotec.adsmanager

import android.content.Context
import android.util.Log
import com.applovin.sdk.AppLovinPrivacySettings
import com.facebook.ads.AdSettings
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.common.TTPConsentData
import com.privotec.ttplugins.ttpcore.interfaces.Analytics
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPForwardConsent
import org.json.JSONException
import org.json.JSONObject

class TTPForwardConsentImpl(serviceMap: TTPServiceManager.ServiceMap)  : TTPForwardConsent {

    private val mAppInfo: TTPAppInfo = serviceMap.getService(TTPAppInfo::class.java)
    /**
     * Optional; when it is absent, forwardConsentMode builds its JSON but logs nothing.
     */
    private val mAnalytics: Analytics? = serviceMap.getService(Analytics::class.java)
    override fun setConsent(context: Context, consentData: TTPConsentData) {
        Log.d(TAG, "setConsent::")

        // CCPA is checked first, so the GDPR path never runs for a CCPA jurisdiction.
        if (consentData.isCcpaJurisdiction()) {
            setConsentCCPA(context, consentData.gotConsent())
        }
        else {
            // Outside CCPA, if this returns false, no SDK is updated and no event is logged.
            if (consentData.shouldSetProvidersConsent()) {
                setConsentGDPR(context, consentData.gotConsent(), consentData.isUA, consentData.isInEU, consentData.version)
            }
        }
    }


    private fun setConsentGDPR(context: Context, gotConsent: Boolean, isUA: Boolean,
                                 isInEU: Boolean, version: String) {
        Log.d(TAG, "setConsentGDPR:: ")
        // Runs after the AppLovin call, so the "max" event follows the "applovin" event with the
        // same flags.
        setConsentApplovin(context, gotConsent, isUA, isInEU)
        forwardConsentMode("max", gotConsent, isUA, isInEU)
    }

    // Logs the consent forwarded to the given provider as an analytics event
    private fun forwardConsentMode(provider: String, isConsentGiven: Boolean, isUA: Boolean,
                                   isInEU: Boolean){
        try {
            val obtainedConsentOnly = JSONObject()
            obtainedConsentOnly.put("adNetwork", provider)
            // isInEU is reported under the key "isConsentRequired".
            obtainedConsentOnly.put("isConsentRequired", isInEU)
            obtainedConsentOnly.put("isUnderAge", isUA)
            obtainedConsentOnly.put("requestPersonalizedAds", isConsentGiven)
            mAnalytics?.logEvent(1L, "forwardConsentMode", obtainedConsentOnly, false, true)
        } catch (e: JSONException) {
            // Catching JSONException means a failed event build does not interrupt consent
            // forwarding; the AppLovin consent has already been set by then.
            e.printStackTrace()
        }
    }


    private fun setConsentCCPA(context: Context, gotConsent:Boolean){
        Log.d(TAG, "setConsentCCPA:: ")
        setConsentApplovinCCPA(gotConsent)
        setConsentFacebookCCPA(gotConsent)
    }

    private fun setConsentApplovin(context: Context, gotConsent:Boolean, isUA: Boolean,
                                    isInEU:Boolean){
        Log.d(TAG, "setConsentApplovin gotConsent " + (if (gotConsent) "YES" else "NO") + " isUA " + (if (isUA) "YES" else "NO"))
        AppLovinPrivacySettings.setHasUserConsent(gotConsent)
        forwardConsentMode("applovin", gotConsent, isUA, isInEU)
    }

    private fun setConsentApplovinCCPA(gotConsent: Boolean){
        Log.d(TAG, "setConsentApplovinCCPA gotConsent " + if (gotConsent) "YES" else "NO")
        Log.d(TAG, "setConsentAppLovinCCPA:setDoNotSell " + if (gotConsent) "NO" else "YES")
        // Inverted flag: consent given means do-not-sell is false, and no consent means true.
        AppLovinPrivacySettings.setDoNotSell(!gotConsent)
    }

    private fun setConsentFacebookCCPA(gotConsent: Boolean){
        Log.d(TAG, "setConsentFacebookCCPA gotConsent " + if (gotConsent) "YES" else "NO")
        Log.d(TAG, "setConsentFacebookCCPA setDataProcessingLDU " + if (gotConsent) "NO" else "YES")

        if (gotConsent){
            // An empty options array means no data processing restriction is requested.
            AdSettings.setDataProcessingOptions(arrayOf<String>())
        }
        else{
            // Withheld consent requests the "LDU" option, as the log line above reports.
            AdSettings.setDataProcessingOptions(arrayOf("LDU"), 1, 1000)
        }
    }

    companion object {
        private const val TAG = "TTPForwardConsent"
    }
}
