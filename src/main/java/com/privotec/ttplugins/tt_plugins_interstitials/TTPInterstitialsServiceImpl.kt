/*
 * Connects the interstitial ad provider to the rest of the plugins. On creation it becomes the
 * provider's listener and applies the configuration parsed by TTPInterstitialsConfigParser. It
 * also registers for mediation init and queues a report of the key and waterfall to the health
 * manager for when setup completes. Each remote config update repeats the apply and report steps.
 * Provider events are forwarded to the game's listener, and loaded revenue also goes to the
 * rewarded ads service.
 */
package com.privotec.ttplugins.tt_plugins_interstitials

import android.util.Log
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.interfaces.Interstitials
import com.privotec.ttplugins.ttpcore.interfaces.TTPIHealthEventsManager
import com.privotec.ttplugins.ttpcore.interfaces.TTPInterstitialRvMode
import com.privotec.ttplugins.tt_plugins_rewardedads.TTPRewardedAdsServiceImpl
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdProvider
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialEventsListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPMediationListener
import org.json.JSONObject

/**
 * Applies the parsed interstitial mode to the interstitials provider, starts caching once mediation
 * is initialised, and shows interstitials as rewarded ads' backfill. It listens to the provider,
 * passing its events on to the game's listener and each loaded revenue on to the rewarded service.
 */
class TTPInterstitialsServiceImpl(private val serviceMap: TTPServiceManager.ServiceMap) : Interstitials, TTPMediationListener,
    TTPInterstitialEventsListener {
    private val configParser = TTPInterstitialsConfigParser(serviceMap)
    /**
     * TTPAdProvider must already be registered, which the service manager does before creating
     * this service; a missing one fails here.
     */
    private val adProvider = serviceMap.getService(TTPAdProvider::class.java)
    private val provider = adProvider.interstitialAdsProvider
    private var listener: TTPInterstitialEventsListener? = null

    init {
        provider.setListener(this)
        applyConfiguration()
        adProvider.register(this)
        // Runs once the service manager has created every service. A missing health manager is
        // tolerated by the null-safe call in reportToHealthManager.
        serviceMap.getService(TTPServiceManager::class.java).addSetupListener { reportToHealthManager() }
    }

    /**
     * Called by the ad provider once mediation has initialised, through the register call in init.
     */
    override fun onMediationInit() {
        provider.startCaching()
    }

    /** Each remote config update: the mode is parsed again and applied; caching restarts if mediation runs. */
    fun onRemoteConfigUpdate(parameters: JSONObject?) {
        configParser.onRemoteConfigUpdate(parameters)
        applyConfiguration()
        reportToHealthManager()
        // Caching restarts only if mediation is already running; otherwise onMediationInit starts
        // it later.
        if (adProvider.isMediationInitiated) {
            provider.startCaching()
        }
    }

    private fun applyConfiguration() {
        Log.d(TAG, "applyConfiguration: " + configParser.configurationTypeString())
        provider.setConfiguration(configParser.configuration)
    }

    private fun reportToHealthManager() {
        // The whole block is skipped when no health manager is registered.
        serviceMap.getService(TTPIHealthEventsManager::class.java)?.apply {
            setInterKey(configParser.key)
            setInterWaterfall(configParser.waterfall)
        }
    }

    /**
     * Ready whenever the provider has an interstitial loaded; the location plays no part.
     */
    override fun isReadyAsRVBackfill(): Boolean {
        return provider.loaded()
    }

    /**
     * Returns true once the request is passed to the provider; the provider's outcome does not
     * change the result.
     */
    override fun showAsRVBackfill(location: String, mode: TTPInterstitialRvMode): Boolean {
        provider.show(location, mode)
        return true
    }

    /**
     * With a null listener, events from the provider are dropped.
     */
    fun setListener(listener: TTPInterstitialEventsListener?) {
        this.listener = listener
    }

    override fun onAdLoaded(adNetwork: String) {
        listener?.onAdLoaded(adNetwork)
    }

    override fun onAdRevenueReceived(revenue: Double) {
        // Handed to the rewarded ads service first, if one is registered, and then forwarded to
        // the listener.
        serviceMap.getService(TTPRewardedAdsServiceImpl::class.java)?.setLoadedInterRevenue(revenue)
        listener?.onAdRevenueReceived(revenue)
    }

    override fun onAdFailedToLoad(adNetwork: String, error: String) {
        listener?.onAdFailedToLoad(adNetwork, error)
    }

    override fun onAdShown(adNetwork: String) {
        listener?.onAdShown(adNetwork)
    }

    override fun onAdClosed(adNetwork: String) {
        listener?.onAdClosed(adNetwork)
    }

    override fun onAdClicked(adNetwork: String) {
        listener?.onAdClicked(adNetwork)
    }

    override fun onAdFailedToShow(adNetwork: String, errorMessage: String) {
        listener?.onAdFailedToShow(adNetwork, errorMessage)
    }

    override fun onILRD(ilrdParameters: String) {
        listener?.onILRD(ilrdParameters)
    }

    override fun disableAd() {
        listener?.disableAd()
    }

    companion object {
        private const val TAG = "TTPInterstitialsServiceImpl"
    }
}
