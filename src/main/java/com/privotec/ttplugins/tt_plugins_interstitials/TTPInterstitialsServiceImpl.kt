package com.privotec.ttplugins.tt_plugins_interstitials

import android.util.Log
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.interfaces.Interstitials
import com.privotec.ttplugins.ttpcore.interfaces.TTPIHealthEventsManager
import com.privotec.ttplugins.ttpcore.interfaces.TTPInterstitialRvMode
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdProvider
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPMediationListener
import org.json.JSONObject

/**
 * Applies the parsed interstitial mode to the interstitials provider, starts caching once mediation
 * is initialised, and shows interstitials as rewarded ads' backfill.
 */
class TTPInterstitialsServiceImpl(private val serviceMap: TTPServiceManager.ServiceMap) : Interstitials, TTPMediationListener {
    private val configParser = TTPInterstitialsConfigParser(serviceMap)
    private val adProvider = serviceMap.getService(TTPAdProvider::class.java)
    private val provider = adProvider.interstitialAdsProvider

    init {
        applyConfiguration()
        adProvider.register(this)
        // The health manager is created after this service.
        serviceMap.getService(TTPServiceManager::class.java).addSetupListener { reportToHealthManager() }
    }

    override fun onMediationInit() {
        provider.startCaching()
    }

    /** Each remote config update: the mode is parsed again and applied; caching restarts if mediation runs. */
    fun onRemoteConfigUpdate(parameters: JSONObject?) {
        configParser.onRemoteConfigUpdate(parameters)
        applyConfiguration()
        reportToHealthManager()
        if (adProvider.isMediationInitiated) {
            provider.startCaching()
        }
    }

    private fun applyConfiguration() {
        Log.d(TAG, "applyConfiguration: " + configParser.configurationTypeString())
        provider.setConfiguration(configParser.configuration)
    }

    private fun reportToHealthManager() {
        serviceMap.getService(TTPIHealthEventsManager::class.java)?.apply {
            setInterKey(configParser.key)
            setInterWaterfall(configParser.waterfall)
        }
    }

    override fun isReadyAsRVBackfill(): Boolean {
        return provider.loaded()
    }

    override fun showAsRVBackfill(location: String, mode: TTPInterstitialRvMode): Boolean {
        provider.show(location, mode)
        return true
    }

    companion object {
        private const val TAG = "TTPInterstitialsServiceImpl"
    }
}
