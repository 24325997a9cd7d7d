/*
 * Runs the whole SDK start through AdsTestSupport and checks the interstitial flow end to end:
 * caching, showing, waterfall advance, retry timing, reconnect, disabling and revenue reporting.
 * start() can write remote config values to a temp file for FirebaseRemoteConfig. It then waits
 * for the remoteConfigUpdate analytics event before it records consent, so each test sees the
 * remote mode already applied. Game callbacks are recorded as strings in game through a dynamic
 * proxy. Analytics events are read back as "name JSON" strings. The static registries on
 * AppLovinSdk, DTBAdRequest, MBridgeRevenueManager and FirebaseRemoteConfig outlive a single test,
 * so setUp and tearDown clear them.
 */
package com.privotec.ttplugins.tt_plugins_interstitials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.amazon.device.ads.DTBAdRequest;
import com.applovin.sdk.AppLovinSdk;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.mbridge.msdk.out.reveue.MBridgeRevenueManager;
import com.privotec.adsmanager.adtypeimpls.interstitial.TTPInterstitialAdImpl;
import com.privotec.ttplugins.AdsTestSupport;
import com.privotec.ttplugins.adproviders.TTPAdProviderInternal;
import com.privotec.ttplugins.adproviders.interstitials.AdmobInterstitialsProvider;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration;
import com.privotec.ttplugins.ttpcore.enums.TTPInterMode;
import com.privotec.ttplugins.ttpcore.interfaces.Interstitials;
import com.privotec.ttplugins.ttpcore.interfaces.TTPInterstitialRvMode;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdProvider;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialAdListener;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialEventsListener;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialsProvider;

import kotlin.Unit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Interstitials and their impression and revenue events from the SDK's start. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialsTest {
    /**
     * Remote values sit under game.parameters, and the two waterfall keys are tried in the listed
     * order.
     */
    private static final String WATERFALL = "{\"game\":{\"parameters\":{\"interMode\":\"waterfall\",\"interstitialWaterfall\":[\"wf-1\",\"wf-2\"]}}}";
    /**
     * Each entry holds a callback name, followed by ":" and its first argument when the callback
     * has arguments, for example "onAdLoaded:max-applovin".
     */
    private final List<String> game = new ArrayList<>();
    private TTPServiceManager serviceManager;
    private TTPInterstitialsProvider inter;
    private TTPInterstitialsServiceImpl service;

    @Before
    public void setUp() {
        // These collections are static, so entries from an earlier test would otherwise change
        // which ad units fail or which requests are counted.
        AppLovinSdk.failingAdUnitIds.clear();
        DTBAdRequest.sentRequests.clear();
        MBridgeRevenueManager.tracked.clear();
        FirebaseRemoteConfig.reset();
    }

    @After
    public void tearDown() throws Exception {
        // Clearing the property stops a later start from reading this test's remote config file.
        System.clearProperty(FirebaseRemoteConfig.FILE_PROPERTY);
        // Disabling cancels a pending retry timer, so it cannot reach the next test.
        service.onRemoteConfigUpdate(new JSONObject("{\"disableAds\":true}"));
        AppLovinSdk.failingAdUnitIds.clear();
    }

    /** Starts with these remote config values (none: the fetch fails), waits for them, then consent. */
    private void start(String remoteConfig) throws Exception {
        // With no remote config, no file property is set.
        if (remoteConfig != null) {
            File file = File.createTempFile("remote", ".json");
            Files.writeString(file.toPath(), remoteConfig);
            System.setProperty(FirebaseRemoteConfig.FILE_PROPERTY, file.getPath());
        }
        serviceManager = AdsTestSupport.start();
        // The cast to the implementation gives access to onRemoteConfigUpdate and the RV backfill
        // methods used below.
        service = (TTPInterstitialsServiceImpl) serviceManager.getServiceMap().getService(Interstitials.class);
        inter = serviceManager.getServiceMap().getService(TTPAdProvider.class).getInterstitialAdsProvider();
        // The handler returns null for every call, which works only for listener methods that
        // return void or an object type; a primitive return type would make the proxy throw
        // NullPointerException.
        service.setListener((TTPInterstitialEventsListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {TTPInterstitialEventsListener.class}, (p, m, args) -> {
                    game.add(m.getName() + (args == null ? "" : ":" + args[0]));
                    return null;
                }));
        // Polls at most 250 times, 20 ms apart, idling the main looper each time, for about 5 s in
        // all. If the event never arrives the loop just ends without failing.
        for (int i = 0; i < 250 && events("remoteConfigUpdate").isEmpty(); i++) {
            Thread.sleep(20);
            AdsTestSupport.idle();
        }
        AdsTestSupport.recordConsent(serviceManager, true, true, false);
    }

    /**
     * rewardedVideo events are excluded because the same SDK start also loads rewarded ads, which
     * would inflate the counts below.
     */
    private static List<String> events(String name) {
        return AdsTestSupport.analyticsEvents().stream().filter(e -> e.startsWith(name + " ")
                && !e.contains("\"adType\":\"rewardedVideo\"")).collect(Collectors.toList());
    }

    private static JSONObject params(String event) throws Exception {
        // Everything after the first space is the event's JSON parameters.
        return new JSONObject(event.substring(event.indexOf(' ') + 1));
    }

    /**
     * Returns the ad unit of each interstitial adRequest in order; optString yields "" when
     * adUnitId is absent.
     */
    private static List<String> requestedAdUnits() throws Exception {
        List<String> units = new ArrayList<>();
        for (String e : events("adRequest")) {
            units.add(params(e).optString("adUnitId"));
        }
        return units;
    }

    @Test
    public void singleKeyAdIsCachedShownAndTheNextOneCachedAfterClose() throws Exception {
        start(null);
        // Without remote config, a single request goes to the static key, and the load reaches the
        // game with its network name.
        assertEquals(List.of("inter-key-1"), requestedAdUnits());
        assertTrue(game.contains("onAdLoaded:max-applovin"));

        inter.show("level_end", TTPInterstitialRvMode.TTP_INTER_NORMAL);
        // Idling runs the show and close on the main looper; closing caches the next ad, so there
        // are two requests and two onAdLoaded callbacks.
        AdsTestSupport.idle();
        assertTrue(game.containsAll(List.of("onAdShown:max-applovin", "onAdClosed:max-applovin")));
        assertEquals(2, requestedAdUnits().size());
        assertEquals(2, game.stream().filter(c -> c.equals("onAdLoaded:max-applovin")).count());
    }

    @Test
    public void loadAndImpressionReachAnalyticsTheGameClikAndMintegral() throws Exception {
        start(null);
        JSONObject ready = params(events("adIsReady").get(0));
        assertTrue(ready.getBoolean("isReady"));
        assertEquals("inter-key-1", ready.getString("adUnitId"));
        assertEquals(1, events("interstitialAdTiming").size());
        assertEquals("AppLovinAdapter", params(events("adLoadedInfo").get(0))
                .getJSONArray("adapterResponseInfo").getJSONObject(0).getString("adapter"));

        // Showing as RV backfill carries the location "shop" and the mode name into the adShow
        // event.
        assertTrue(service.isReadyAsRVBackfill());
        service.showAsRVBackfill("shop", TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL);
        AdsTestSupport.idle();
        JSONObject adShow = params(events("adShow").get(0));
        assertEquals("shop", adShow.getString("location"));
        assertEquals("TTP_INTER_RV_BACKFILL", adShow.getString("interMode"));
        // The loaded ad's revenue of 0.01 is reported unchanged as the impression value.
        assertEquals(0.01, params(events("custom_ad_impression").get(0)).getDouble("value"), 1e-6);
        String ilrd = game.stream().filter(c -> c.startsWith("onILRD:")).findFirst().get();
        // substring(7) drops the 7-character prefix "onILRD:" and leaves the JSON payload.
        assertEquals("shop", new JSONObject(ilrd.substring(7)).getString("location"));
        assertEquals(1, MBridgeRevenueManager.tracked.size());
        assertTrue(ShadowLog.getLogsForTag("TTPClikInfoService").stream()
                .anyMatch(l -> l.msg.contains("trackAdWatched called with adType=INTERSTITIALS")));
    }

    @Test
    public void amazonSlotBidIsRequestedBeforeTheAdLoads() throws Exception {
        start(null);
        TTPServiceManager.ServiceMap services = serviceManager.getServiceMap();
        // Replaces the configuration in the running service map so that a new provider sees an
        // Amazon slot; the interstitials service already started keeps its own provider.
        services.addService(TTPConfiguration.class, new TTPConfiguration(services.getService(TTPAppInfo.class)) {
            @Override
            public JSONObject getConfiguration(String name) {
                return name.equals("additionalConfig") ? new JSONObject(Map.of("amazonInterstitialSlotId", "inter-slot-1"))
                        : super.getConfiguration(name);
            }
        });
        AdmobInterstitialsProvider provider = new AdmobInterstitialsProvider(services,
                (TTPAdProviderInternal) services.getService(TTPAdProvider.class));
        provider.setConfiguration(new TTPInterMode.SingleCaching("inter-key-2"));
        provider.startCaching();
        assertEquals("inter-slot-1", DTBAdRequest.sentRequests.get(0).sizes.get(0).slotUUID);
        assertEquals(List.of("inter-key-1"), requestedAdUnits());
        AdsTestSupport.idle();
        assertEquals(List.of("inter-key-1", "inter-key-2"), requestedAdUnits());
        assertTrue(provider.loaded());
    }

    @Test
    public void waterfallAdvancesPastAFailingKey() throws Exception {
        // wf-1 fails, so the waterfall moves on to wf-2. Only that success produces an adIsReady
        // event, and the game receives no failure callback.
        AppLovinSdk.failingAdUnitIds.add("wf-1");
        start(WATERFALL);
        assertEquals(List.of("wf-1", "wf-2"), requestedAdUnits());
        assertEquals(1, events("adIsReady").size());
        assertEquals("wf-2", params(events("adIsReady").get(0)).getString("adUnitId"));
        assertEquals(List.of("onAdLoaded:max-applovin", "onAdRevenueReceived:0.01"), game);
    }

    @Test
    public void waterfallFailsOnceAfterItsLastKey() throws Exception {
        // Both keys fail: each attempt logs adLoadedInfo, but adIsReady (false) and the game's
        // failure callback come only once, after the last key.
        AppLovinSdk.failingAdUnitIds.addAll(List.of("wf-1", "wf-2"));
        start(WATERFALL);
        assertEquals(List.of("wf-1", "wf-2"), requestedAdUnits());
        assertEquals(2, events("adLoadedInfo").size());
        assertEquals(1, events("adIsReady").size());
        assertFalse(params(events("adIsReady").get(0)).getBoolean("isReady"));
        assertEquals(List.of("onAdFailedToLoad:max-unknown"), game);
    }

    /** Milliseconds until work waits on the main looper: the retry timer hands its load to it. */
    private static long millisUntilMainLooperWork() throws Exception {
        long start = System.currentTimeMillis();
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() - start < 10000) {
            Thread.sleep(20);
        }
        return System.currentTimeMillis() - start;
    }

    @Test
    public void failedLoadIsRetriedOnTheMainThreadAfterTwoThenFourSeconds() throws Exception {
        AppLovinSdk.failingAdUnitIds.add("inter-key-1");
        start(null);
        // The first retry arrives in about 2 s (1800 to 3500 ms). The request count grows only
        // after idling runs the queued load.
        long first = millisUntilMainLooperWork();
        assertTrue(first + " ms", first >= 1800 && first < 3500);
        assertEquals(1, requestedAdUnits().size());
        AdsTestSupport.idle();
        assertEquals(2, requestedAdUnits().size());
        long second = millisUntilMainLooperWork();
        // The second wait is about 4 s (3800 to 6000 ms), double the first.
        assertTrue(second + " ms", second >= 3800 && second < 6000);
        AdsTestSupport.idle();
        assertEquals(3, requestedAdUnits().size());
    }

    @Test
    public void showBeforeAnyLoadGivesTheDismissCallback() throws Exception {
        start(null);
        List<String> dismissed = new ArrayList<>();
        // This ad was never loaded, and showing it calls the dismiss callback synchronously, since
        // the assertion follows without idling. The lambda returns Unit.INSTANCE because the
        // callback is a Kotlin function type.
        new TTPInterstitialAdImpl(serviceManager.getServiceMap(), "inter-key-2", (TTPInterstitialAdListener) inter, null).show(() -> {
            dismissed.add("dismissed");
            return Unit.INSTANCE;
        });
        assertEquals(List.of("dismissed"), dismissed);
    }

    @Test
    public void reconnectRetriesAtOnce() throws Exception {
        AppLovinSdk.failingAdUnitIds.add("inter-key-1");
        start(null);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each registered network callback is told the network was lost and is back again; after
        // idling, the failed load is requested a second time without waiting for the retry timer.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onLost(null);
            callback.onAvailable(null);
        }
        AdsTestSupport.idle();
        assertEquals(2, requestedAdUnits().size());
    }

    @Test
    public void disabledDropsTheAdAndStopsCachingUntilReEnabled() throws Exception {
        start(null);
        // Disabling sends disableAd to the game and drops the loaded ad. A later show makes no new
        // request.
        service.onRemoteConfigUpdate(new JSONObject("{\"disableAds\":true}"));
        assertTrue(game.contains("disableAd"));
        assertFalse(inter.loaded());
        inter.show("level_end");
        AdsTestSupport.idle();
        assertEquals(1, requestedAdUnits().size());

        // An update without disableAds turns caching back on, giving a second request and a loaded
        // ad.
        service.onRemoteConfigUpdate(new JSONObject());
        AdsTestSupport.idle();
        assertEquals(2, requestedAdUnits().size());
        assertTrue(inter.loaded());
    }

    @Test
    public void preloadCachingCachesOneAdWithItsKey() throws Exception {
        // A preload count of 3 still gives one request for the static key when the test checks.
        start("{\"game\":{\"parameters\":{\"interMode\":\"preloadCaching\",\"admobInterPreloadNumOfAds\":3}}}");
        assertEquals(List.of("inter-key-1"), requestedAdUnits());
        assertTrue(inter.loaded());
    }
}
