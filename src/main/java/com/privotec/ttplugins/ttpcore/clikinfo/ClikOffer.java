package com.privotec.ttplugins.ttpcore.clikinfo;

import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType;

/**
 * Told of each ad watched.
 */
public interface ClikOffer {
    /**
     * The same TTPClikInfoService is registered under this and ClikInfoUnityBridge.
     */
    void trackAdWatched(TTPAdType adType);
}
