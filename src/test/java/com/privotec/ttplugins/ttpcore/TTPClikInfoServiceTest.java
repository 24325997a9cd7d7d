/*
 * Tests the click-info counters that ClikInfoUnityBridge exposes, after rewarded videos are
 * watched either through the ad provider or through ClikOffer directly. The first test writes
 * install time, previous start and one active day to shared preferences before the service manager
 * starts. It then shows one rewarded ad and checks the count, the average per active day and both
 * elapsed-time values. The second test records 105 watches and checks that the stored history is
 * capped while the average still counts every watch.
 */
package com.privotec.ttplugins.ttpcore;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import com.privotec.ttplugins.AdsTestSupport;
import com.privotec.ttplugins.ttpcore.clikinfo.ClikInfoUnityBridge;
import com.privotec.ttplugins.ttpcore.clikinfo.ClikOffer;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdProvider;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class TTPClikInfoServiceTest {

    @Test
    public void rewardedVideoWatchedCountsAndStartsAreReported() {
        long now = System.currentTimeMillis();
        SharedPreferences storage = RuntimeEnvironment.getApplication()
                .getSharedPreferences("ttplugins_local_storage", Context.MODE_PRIVATE);
        // Install 150 minutes ago, previous start 90 minutes ago, one earlier active day; commit()
        // writes these synchronously so the services read them when they start.
        storage.edit().putLong("ttpInstallTime", now - 150 * 60_000L)
                .putLong("clikInfoAppPreviousStartTimestamp", now - 90 * 60_000L)
                .putStringSet("clikInfoActiveDays", Collections.singleton("20200101")).commit();
        TTPServiceManager serviceManager = AdsTestSupport.start();
        AdsTestSupport.recordConsent(serviceManager, true, true, false);

        // Placement "shop"; idle() then runs the tasks the show posted, so the watch is recorded
        // before the asserts.
        serviceManager.getServiceMap().getService(TTPAdProvider.class).getRewardedAdsProvider().show("shop");
        AdsTestSupport.idle();

        ClikInfoUnityBridge clikInfo = serviceManager.getServiceMap().getService(ClikInfoUnityBridge.class);
        assertEquals(1, clikInfo.getTotalRvsWatchedCount(24));
        // One rewarded video over the stored day and today.
        assertEquals(0.5f, clikInfo.getAvgRvsWatchedInActiveDays(), 0f);
        // 90 minutes gives 2 and 150 minutes gives 3, so both values are whole hours, 1.5 and 2.5
        // going up.
        assertEquals(2, clikInfo.getTimeSincePreviousAppStart());
        assertEquals(3, clikInfo.getTimeSinceFirstAppStart());
    }

    @Test
    public void onlyTheLast100WatchTimesAreKeptWhileTheAverageCountsAll() throws Exception {
        TTPServiceManager serviceManager = AdsTestSupport.start();
        ClikOffer clikOffer = serviceManager.getServiceMap().getService(ClikOffer.class);
        for (int i = 0; i < 105; i++) {
            clikOffer.trackAdWatched(TTPAdType.REWARDED_ADS);
            // The 2 ms pause keeps the recorded watch times apart.
            Thread.sleep(2);
        }

        ClikInfoUnityBridge clikInfo = serviceManager.getServiceMap().getService(ClikInfoUnityBridge.class);
        // With -1 as the window the count is 100: only the last 100 watch times are stored.
        assertEquals(100, clikInfo.getTotalRvsWatchedCount(-1));
        // All 105 watches over a single active day, today.
        assertEquals(105f, clikInfo.getAvgRvsWatchedInActiveDays(), 0f);
    }
}
