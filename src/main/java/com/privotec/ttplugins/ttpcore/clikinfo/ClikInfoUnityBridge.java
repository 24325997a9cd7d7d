package com.privotec.ttplugins.ttpcore.clikinfo;

/**
 * ClikInfo queries answered to the game.
 */
public interface ClikInfoUnityBridge {
    /**
     * TTPServiceManager registers TTPClikInfoService as this bridge.
     */
    int getTotalRvsWatchedCount(long timeInHours);

    float getAvgRvsWatchedInActiveDays();

    int getTimeSincePreviousAppStart();

    int getTimeSinceFirstAppStart();
}
