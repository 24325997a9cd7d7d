package com.privotec.ttplugins.tt_plugins_rewardedads

import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAdsProvider

class TTPRewardedAdsServiceImpl(private val serviceMap: TTPServiceManager.ServiceMap) {

    private val provider: TTPRewardedAdsProvider?
        get() = serviceMap.getService(TTPRewardedAdsProvider::class.java) as TTPRewardedAdsProvider?

    fun adIsLoaded(location: String?): Boolean {
        return provider?.loaded(location) ?: false
    }

    fun internalShow(location: String?): Boolean {
        val provider = provider ?: return false
        provider.show(location ?: "")
        return true
    }
}
