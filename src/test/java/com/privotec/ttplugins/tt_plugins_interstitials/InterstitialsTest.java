package com.privotec.ttplugins.tt_plugins_interstitials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.amazon.device.ads.DTBAdRequest;
import com.applovin.sdk.AppLovinSdk;
import com.mbridge.msdk.out.reveue.MBridgeRevenueManager;
import com.privotec.ttplugins.AdsTestSupport;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.interfaces.Interstitials;
import com.privotec.ttplugins.ttpcore.interfaces.TTPInterstitialRvMode;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdProvider;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialEventsListener;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialsProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** Job T4 (interstitials) and T10 (impression and revenue events) from the SDK's start. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialsTest {
    private final List<String> game = new ArrayList<>();
    private TTPServiceManager serviceManager;
    private TTPAdProvider adProvider;
    private TTPInterstitialsProvider inter;
    private TTPInterstitialsServiceImpl service;

    @Before
    public void setUp() {
        AppLovinSdk.failingAdUnitIds.clear();
        DTBAdRequest.sentRequests.clear();
        MBridgeRevenueManager.tracked.clear();
        serviceManager = AdsTestSupport.start();
        adProvider = serviceManager.getServiceMap().getService(TTPAdProvider.class);
        service = (TTPInterstitialsServiceImpl) serviceManager.getServiceMap().getService(Interstitials.class);
        inter = adProvider.getInterstitialAdsProvider();
        inter.setListener((TTPInterstitialEventsListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {TTPInterstitialEventsListener.class}, (p, m, args) -> {
                    game.add(m.getName() + (args == null ? "" : ":" + args[0]));
                    return null;
                }));
    }

    @After
    public void tearDown() throws Exception {
        // Disabling cancels a pending retry timer, so it cannot reach the next test.
        service.onRemoteConfigUpdate(new JSONObject("{\"disableAds\":true}"));
        AppLovinSdk.failingAdUnitIds.clear();
    }

    private void consentAndWaitForMediation() throws InterruptedException {
        AdsTestSupport.recordConsent(serviceManager, true, true, false);
        for (int i = 0; i < 300 && !adProvider.isMediationInitiated(); i++) {
            Thread.sleep(10);
            AdsTestSupport.idle();
        }
        assertTrue(adProvider.isMediationInitiated());
    }

    private static List<String> events(String name) {
        return AdsTestSupport.analyticsEvents().stream().filter(e -> e.startsWith(name + " ")
                && !e.contains("\"adType\":\"rewardedVideo\"")).collect(Collectors.toList());
    }

    private static JSONObject params(String event) throws Exception {
        return new JSONObject(event.substring(event.indexOf(' ') + 1));
    }

    private static List<String> requestedAdUnits() throws Exception {
        List<String> units = new ArrayList<>();
        for (String e : events("adRequest")) {
            units.add(params(e).optString("adUnitId"));
        }
        return units;
    }

    @Test
    public void singleKeyAdIsCachedShownAndTheNextOneCachedAfterClose() throws Exception {
        consentAndWaitForMediation();
        assertEquals(List.of("inter-key-1"), requestedAdUnits());
        assertTrue(game.contains("onAdLoaded:max-applovin"));
        assertTrue(service.isReadyAsRVBackfill());

        inter.show("level_end", TTPInterstitialRvMode.TTP_INTER_NORMAL);
        AdsTestSupport.idle();
        assertTrue(game.containsAll(List.of("onAdShown:max-applovin", "onAdClosed:max-applovin")));
        assertEquals(2, requestedAdUnits().size());
        assertEquals(2, game.stream().filter(c -> c.equals("onAdLoaded:max-applovin")).count());
    }

    @Test
    public void loadAndImpressionReachAnalyticsTheGameClikAndMintegral() throws Exception {
        consentAndWaitForMediation();
        JSONObject ready = params(events("adIsReady").get(0));
        assertEquals("interstitial", ready.getString("adType"));
        assertTrue(ready.getBoolean("isReady"));
        assertEquals("inter-key-1", ready.getString("adUnitId"));
        assertEquals(1, events("interstitialAdTiming").size());
        assertEquals("AppLovinAdapter", params(events("adLoadedInfo").get(0))
                .getJSONArray("adapterResponseInfo").getJSONObject(0).getString("adapter"));

        service.showAsRVBackfill("shop", TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL);
        AdsTestSupport.idle();
        JSONObject adShow = params(events("adShow").get(0));
        assertEquals("shop", adShow.getString("location"));
        assertEquals("TTP_INTER_RV_BACKFILL", adShow.getString("interMode"));
        assertEquals(0.01, params(events("custom_ad_impression").get(0)).getDouble("value"), 1e-6);
        String ilrd = game.stream().filter(c -> c.startsWith("onILRD:")).findFirst().get();
        assertEquals("shop", new JSONObject(ilrd.substring(7)).getString("location"));
        assertEquals(1, MBridgeRevenueManager.tracked.size());
        assertTrue(ShadowLog.getLogsForTag("TTPClikInfoService").stream()
                .anyMatch(l -> l.msg.contains("trackAdWatched called with adType=INTERSTITIALS")));
    }

    @Test
    public void waterfallAdvancesPastAFailingKey() throws Exception {
        ShadowLog.stream = System.out;
        service.onRemoteConfigUpdate(new JSONObject("{\"interMode\":\"waterfall\",\"interstitialWaterfall\":[\"wf-1\",\"wf-2\"]}"));
        AppLovinSdk.failingAdUnitIds.add("wf-1");
        consentAndWaitForMediation();
        assertEquals(List.of("wf-1", "wf-2"), requestedAdUnits());
        assertEquals("wf-2", params(events("adIsReady").get(0)).getString("adUnitId"));
        assertEquals(1, events("adIsReady").size());
        assertFalse(game.stream().anyMatch(c -> c.startsWith("onAdFailedToLoad")));
        assertTrue(game.contains("onAdLoaded:max-applovin"));
    }

    @Test
    public void waterfallFailsOnceAfterItsLastKey() throws Exception {
        service.onRemoteConfigUpdate(new JSONObject("{\"interMode\":\"waterfall\",\"interstitialWaterfall\":[\"wf-1\",\"wf-2\"]}"));
        AppLovinSdk.failingAdUnitIds.addAll(List.of("wf-1", "wf-2"));
        consentAndWaitForMediation();
        assertEquals(List.of("wf-1", "wf-2"), requestedAdUnits());
        assertEquals(2, events("adLoadedInfo").size());
        assertEquals(1, events("adIsReady").size());
        assertFalse(params(events("adIsReady").get(0)).getBoolean("isReady"));
        assertEquals(List.of("onAdFailedToLoad:max-unknown"), game);
    }

    @Test
    public void failedLoadIsRetriedAfterTwoThenFourSeconds() throws Exception {
        AppLovinSdk.failingAdUnitIds.add("inter-key-1");
        consentAndWaitForMediation();
        assertEquals(1, requestedAdUnits().size());
        Thread.sleep(1500);
        assertEquals(1, requestedAdUnits().size());
        Thread.sleep(1000);
        assertEquals(2, requestedAdUnits().size());
        AdsTestSupport.idle();
        Thread.sleep(3000);
        assertEquals(2, requestedAdUnits().size());
        Thread.sleep(1500);
        assertEquals(3, requestedAdUnits().size());
    }

    @Test
    public void reconnectRetriesAtOnce() throws Exception {
        AppLovinSdk.failingAdUnitIds.add("inter-key-1");
        consentAndWaitForMediation();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onLost(null);
            callback.onAvailable(null);
        }
        AdsTestSupport.idle();
        assertEquals(2, requestedAdUnits().size());
    }

    @Test
    public void disabledDropsTheAdAndStopsCachingUntilReEnabled() throws Exception {
        consentAndWaitForMediation();
        service.onRemoteConfigUpdate(new JSONObject("{\"disableAds\":true}"));
        assertTrue(game.contains("disableAd"));
        assertFalse(inter.loaded());
        inter.show("level_end");
        AdsTestSupport.idle();
        assertEquals(1, requestedAdUnits().size());

        service.onRemoteConfigUpdate(new JSONObject());
        AdsTestSupport.idle();
        assertEquals(2, requestedAdUnits().size());
        assertTrue(inter.loaded());
    }

    @Test
    public void preloadCachingCachesOneAdWithItsKey() throws Exception {
        service.onRemoteConfigUpdate(new JSONObject("{\"interMode\":\"preloadCaching\",\"admobInterPreloadNumOfAds\":3}"));
        consentAndWaitForMediation();
        assertEquals(List.of("inter-key-1"), requestedAdUnits());
        assertTrue(inter.loaded());
    }
}
