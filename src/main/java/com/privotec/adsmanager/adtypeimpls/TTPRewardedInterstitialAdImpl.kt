/*
 * Implements the rewarded interstitial interface with no behaviour: loading, listener registration
 * and show do nothing, it never reports loaded, and it returns empty format and unit id strings
 * and a null network name.
 */
package com.privotec.adsmanager.adtypeimpls

import android.app.Activity

import com.privotec.adsmanager.TTPAdmobBaseAd
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPEarnedRewardListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedInterstitialAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedInterstitialAdListener

class TTPRewardedInterstitialAdImpl(serviceMap: TTPServiceManager.ServiceMap) : TTPAdmobBaseAd(serviceMap),
	TTPRewardedInterstitialAd {


	override fun maxAdFormat(): String = ""

	override fun maxAdUnitId(): String = ""

	/**
	 * Always false, so callers that check readiness first never proceed to show.
	 */
	override fun isLoaded(): Boolean {
		return false
	}

	override fun loadAd(key: String) {

	}

	override fun setAdListener(listener: TTPRewardedInterstitialAdListener?) {

	}

	override fun show(activity: Activity?, listener: TTPEarnedRewardListener) {

	}

	override fun maxNetworkName(): String? {
		return null
	}
}
