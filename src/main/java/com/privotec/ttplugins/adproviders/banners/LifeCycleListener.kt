package com.privotec.ttplugins.adproviders.banners

import com.privotec.ttplugins.ttpcore.TTPSessionMgr
import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener

/**
 * Passes the app's resume and pause on to the provider's banner ad.
 */
internal class LifeCycleListener(private val provider: AdmobBannersProvider) : AppLifeCycleOptionalListener() {

    /**
     * Forwards every resume, whatever the session state.
     */
    override fun onResume(sessionState: TTPSessionMgr.SessionState) {
        // mBannerAd is read at call time, so the provider's current banner ad gets the call.
        provider.mBannerAd.onResume()
    }

    override fun onPaused() {
        provider.mBannerAd.onPause()
    }
}
