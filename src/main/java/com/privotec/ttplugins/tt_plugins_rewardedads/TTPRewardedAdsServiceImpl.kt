/*
 * Connects the rewarded ad provider to the rest of the plugins. On creation it becomes the
 * provider's listener and applies the mode and locations from TTPRewardedAdsConfigParser. It also
 * registers to start caching at mediation init and defers health reporting until setup completes.
 * isReady and show go through a TTPInterRVBackfill built from this service and the Interstitials
 * service. That backfill receives the rewarded revenue from this provider and the interstitial
 * revenue passed on by the Interstitials service. Provider events are forwarded to the game's
 * listener.
 */
package com.privotec.ttplugins.tt_plugins_rewardedads

import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.enums.TTPRvMode
import com.privotec.ttplugins.ttpcore.interfaces.Interstitials
import com.privotec.ttplugins.ttpcore.interfaces.TTPIHealthEventsManager
import com.privotec.ttplugins.ttpcore.interfaces.TTPInterstitialRvMode
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdProvider
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedVideoEventsListener

import org.json.JSONObject

/**
 * Rewarded ads service: applies the parsed mode and locations to the rewarded provider, listens to
 * it (passing its events on to the game's listener) and shows through the inter/RV backfill.
 */
class TTPRewardedAdsServiceImpl(private val serviceMap: TTPServiceManager.ServiceMap) : TTPRewardedVideoEventsListener {

    /**
     * TTPAdProvider must be registered before this service is created; a missing one fails here.
     */
    private val adProvider: TTPAdProvider = serviceMap.getService(TTPAdProvider::class.java)
    private val provider = adProvider.rewardedAdsProvider
    private val configParser = TTPRewardedAdsConfigParser(serviceMap)
    /**
     * Built on first use by isReady, show or a revenue callback, not at construction.
     */
    private val backfill by lazy { TTPInterRVBackfill(this, serviceMap.getService(Interstitials::class.java)) }
    private var listener: TTPRewardedVideoEventsListener? = null

    init {
        provider.setListener(this)
        // At creation the parser's additionalConfig supplies the locations, while later updates
        // pass the raw parameters instead.
        applyConfiguration(configParser.additionalConfig)
        // This lambda starts caching when mediation initialises.
        adProvider.register { startCachingUnlessDisabled() }
        serviceMap.getService(TTPServiceManager::class.java).addSetupListener { setHealthKeys() }
    }

    /**
     * Called by the Analytics service with each processed remote config; caching restarts if
     * mediation runs. Once one has passed, the manager keeps a later new key or waterfall pending
     * until the default ad is spent.
     */
    fun onRemoteConfigUpdate(parameters: JSONObject?) {
        configParser.onRemoteConfigUpdate(parameters)
        applyConfiguration(parameters)
        provider.defaultRemoteConfigurationPassed()
        setHealthKeys()
        // Only when mediation already runs; before that, the lambda registered in init starts
        // caching.
        if (adProvider.isMediationInitiated) {
            startCachingUnlessDisabled()
        }
    }

    private fun startCachingUnlessDisabled() {
        // A Disabled mode skips caching both at mediation init and on updates. A later update to
        // another mode starts caching if mediation runs.
        if (configParser.configuration !is TTPRvMode.Disabled) {
            provider.startCaching()
        }
    }

    private fun applyConfiguration(locationsConfiguration: JSONObject?) {
        // The mode is set first and the locations second; the locations argument may be null.
        provider.setConfiguration(configParser.configuration)
        provider.updateLocationsConfiguration(locationsConfiguration)
    }

    private fun setHealthKeys() {
        // Sets nothing when no health manager is registered.
        val healthEventsManager = serviceMap.getService(TTPIHealthEventsManager::class.java) ?: return
        healthEventsManager.setRvKey(configParser.key)
        healthEventsManager.setRVWaterfall(configParser.waterfall)
    }

    fun setListener(listener: TTPRewardedVideoEventsListener?) {
        this.listener = listener
    }

    fun isReady(location: String?, mode: TTPInterstitialRvMode): Boolean {
        // Decided by the backfill rather than by the rewarded provider directly.
        return backfill.isReady(location, mode)
    }

    fun show(location: String?, mode: TTPInterstitialRvMode): Boolean {
        return backfill.show(location, mode)
    }

    /** Called by the Interstitials service with the revenue of each loaded interstitial. */
    fun setLoadedInterRevenue(revenue: Double?) {
        backfill.setLoadedInterRevenue(revenue)
    }

    /**
     * Asks the rewarded provider directly for this location, without going through the backfill.
     */
    fun adIsLoaded(location: String?): Boolean {
        return provider.loaded(location)
    }

    fun internalShow(location: String?): Boolean {
        // A null location is shown as "default". The method returns true whatever the provider
        // does.
        provider.show(location ?: "default")
        return true
    }

    override fun onAdLoaded(adNetwork: String, location: String) {
        listener?.onAdLoaded(adNetwork, location)
    }

    override fun onAdRevenueReceived(revenue: Double) {
        // Recorded in the backfill before forwarding. The interstitial revenue reaches it
        // separately through setLoadedInterRevenue.
        backfill.setLoadedRvRevenue(revenue)
        listener?.onAdRevenueReceived(revenue)
    }

    override fun onAdFailedToLoad(adNetwork: String, error: String, location: String) {
        listener?.onAdFailedToLoad(adNetwork, error, location)
    }

    override fun onAdShown(adNetwork: String, location: String) {
        listener?.onAdShown(adNetwork, location)
    }

    override fun onAdClosed(adNetwork: String, location: String) {
        listener?.onAdClosed(adNetwork, location)
    }

    override fun onAdClicked(adNetwork: String) {
        listener?.onAdClicked(adNetwork)
    }

    override fun onAdFailedToShow(adNetwork: String, errorMessage: String?, location: String) {
        listener?.onAdFailedToShow(adNetwork, errorMessage, location)
    }

    override fun onILRD(ilrdParameters: String) {
        listener?.onILRD(ilrdParameters)
    }

    override fun disableAd(location: String) {
        listener?.disableAd(location)
    }
}
