/*
 * Runs the whole SDK start and checks rewarded ads end to end: showing and rewards, per-location
 * keys, interstitial backfill modes, remote key changes, and first-ad eCPM storage. setUp starts
 * the SDK, waits for the first remoteConfigUpdate analytics event, and routes both game listeners
 * into the game list through proxies. Loading begins only after consentAndWaitForMediation(), so
 * tests call it before expecting any rewarded request. Results are read from analytics events,
 * which eventField() filters by name and ad type.
 */
package com.privotec.ttplugins.tt_plugins_rewardedads;

import static com.privotec.ttplugins.ttpcore.interfaces.TTPInterstitialRvMode.TTP_INTER_NORMAL;
import static com.privotec.ttplugins.ttpcore.interfaces.TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL;
import static com.privotec.ttplugins.ttpcore.interfaces.TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL_AND_MAX_VALUE;
import static com.privotec.ttplugins.ttpcore.interfaces.TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL_MAX_VALUE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.applovin.sdk.AppLovinSdk;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.privotec.ttplugins.AdsTestSupport;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdProvider;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPEarnedRewardListener;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAdsProvider;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedVideoEventsListener;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Rewarded videos and the inter/RV backfill from the SDK's start. */
@RunWith(RobolectricTestRunner.class)
public class RewardedAdsTest {
    private final List<String> game = new ArrayList<>();
    private TTPServiceManager serviceManager;
    private TTPAdProvider adProvider;
    private TTPRewardedAdsServiceImpl rv;

    @Before
    public void setUp() throws InterruptedException {
        // Clears failing ad units left by other tests before this start.
        AppLovinSdk.failingAdUnitIds.clear();
        serviceManager = AdsTestSupport.start();
        // The remote config loaded at setup reaches the ad services first.
        waitFor(() -> AdsTestSupport.analyticsEvents().stream().anyMatch(e -> e.startsWith("remoteConfigUpdate ")));
        adProvider = serviceManager.getServiceMap().getService(TTPAdProvider.class);
        rv = serviceManager.getServiceMap().getService(TTPRewardedAdsServiceImpl.class);
        rv.setListener(gameListener(TTPRewardedVideoEventsListener.class));
        adProvider.getRewardedAdsProvider().setRewardListener(gameListener(TTPEarnedRewardListener.class));
    }

    /**
     * Records each listener call as its method name, followed by ":" and its first argument when
     * it has one. Returning null works only for methods that return void or an object type.
     */
    private <T> T gameListener(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, args) -> {
            game.add(m.getName() + (args == null ? "" : ":" + args[0]));
            return null;
        }));
    }

    private void consentAndWaitForMediation() throws InterruptedException {
        AdsTestSupport.recordConsent(serviceManager, true, true, false);
        // Waits for mediation so the first rewarded load has been requested before a test asserts
        // on it.
        waitFor(adProvider::isMediationInitiated);
    }

    /** A rewarded ad unit loaded by an earlier test stays ready in the stand-in: turned off instead of failed. */
    private void turnOffRewardedAds() throws Exception {
        rv.onRemoteConfigUpdate(new JSONObject("{\"rewardedAdsAdMobKey\":\"disable\"}"));
        assertFalse(rv.adIsLoaded("default"));
    }

    /**
     * Polls up to 300 times, 10 ms apart, idling the main looper each time, about 3 s in all. The
     * final assertion turns a timeout into a test failure.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            AdsTestSupport.idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The given field of each analytics event of that name and ad type. */
    private static List<String> eventField(String name, String adType, String field) throws Exception {
        List<String> values = new ArrayList<>();
        for (String e : AdsTestSupport.analyticsEvents()) {
            if (e.startsWith(name + " ")) {
                JSONObject params = new JSONObject(e.substring(name.length() + 1));
                if (params.optString("adType").equals(adType)) {
                    values.add(params.optString(field));
                }
            }
        }
        return values;
    }

    private static List<String> rvRequests() throws Exception {
        return eventField("adRequest", "rewardedVideo", "adUnitId");
    }

    @Test
    public void rewardedAdIsShownAndTheRewardReachesTheGame() throws Exception {
        consentAndWaitForMediation();
        assertTrue(rv.isReady(null, TTP_INTER_NORMAL));
        assertTrue(rv.show(null, TTP_INTER_NORMAL));
        AdsTestSupport.idle();
        // The reward callback receives 1 as its first argument.
        assertTrue(game.containsAll(List.of("onAdShown:max-applovin", "onUserEarnedReward:1", "onAdClosed:max-applovin")));
        assertEquals(List.of("default"), eventField("adShow", "rewardedVideo", "location"));
        // One request at start and one to re-cache after the close, so the default location is
        // ready again afterwards.
        assertEquals(List.of("rv-key-1", "rv-key-1"), rvRequests());
        assertTrue(rv.adIsLoaded("default"));
    }

    @Test
    public void interstitialBackfillsARewardedAdTurnedOffByRemoteConfig() throws Exception {
        consentAndWaitForMediation();
        turnOffRewardedAds();
        // The disable callback carries the location, "default".
        assertTrue(game.contains("disableAd:default"));
        assertTrue(rv.isReady("default", TTP_INTER_RV_BACKFILL));
        assertTrue(rv.show("default", TTP_INTER_RV_BACKFILL));
        AdsTestSupport.idle();
        // The backfill is shown as an interstitial and logged with its own mode.
        assertEquals(List.of("TTP_INTER_RV_BACKFILL"), eventField("adShow", "interstitial", "interMode"));
    }

    @Test
    public void locationsWithTheirOwnKeysAndSharedKeys() throws Exception {
        // Locations are enabled before consent, so the first round of loading already covers them.
        rv.onRemoteConfigUpdate(new JSONObject("{\"enableRvLocations\":true}"));
        consentAndWaitForMediation();
        // "chest" shares the default key: one ad for both; "shop" has its own.
        assertEquals(List.of("rv-key-1", "rv-key-2"), rvRequests());
        TTPRewardedAdsProvider provider = adProvider.getRewardedAdsProvider();
        assertEquals(List.of("default", "chest"), provider.getLocationsWithTheSameKey("chest"));
        // A location without its own key falls into the default group.
        assertEquals(List.of("default", "chest"), provider.getLocationsWithTheSameKey("unknown"));
        rv.show("shop", TTP_INTER_NORMAL);
        AdsTestSupport.idle();
        assertEquals(List.of("rv-key-2"), eventField("adShow", "rewardedVideo", "adUnitId"));
        // Showing "shop" uses its own key and leaves the ad shared by default and chest loaded.
        assertTrue(rv.adIsLoaded("chest"));
    }

    @Test
    public void defaultKeySharedWithALocationSetWhileOffIsCachedOnceForBoth() throws Exception {
        consentAndWaitForMediation();
        // Turning ads off and back on with locations gives rv-key-1 at start, then rv-key-2 for
        // shop and a single rv-key-1 shared by default and chest.
        rv.onRemoteConfigUpdate(new JSONObject("{\"rewardedAdsAdMobKey\":\"disable\",\"enableRvLocations\":true}"));
        rv.onRemoteConfigUpdate(new JSONObject("{\"rewardedAdsAdMobKey\":\"rv-key-1\",\"enableRvLocations\":true}"));
        waitFor(() -> rv.adIsLoaded("shop") && rv.adIsLoaded("chest"));
        assertEquals(List.of("rv-key-1", "rv-key-2", "rv-key-1"), rvRequests());
        assertEquals(List.of("default", "chest"), adProvider.getRewardedAdsProvider().getLocationsWithTheSameKey("chest"));
    }

    @Test
    public void remoteKeyAndWaterfallWaitUntilTheDefaultAdIsSpent() throws Exception {
        consentAndWaitForMediation();
        // The new key and waterfall arrive while the default ad is loaded, so no request is made
        // until that ad is shown.
        rv.onRemoteConfigUpdate(new JSONObject(
                "{\"rewardedAdsAdMobKey\":\"rv-key-3\",\"rvMode\":\"waterfall\",\"rewardedAdsWaterfall\":[\"wf-1\",\"wf-2\"]}"));
        AdsTestSupport.idle();
        assertEquals(List.of("rv-key-1"), rvRequests());
        assertTrue(rv.adIsLoaded("default"));

        rv.show("default", TTP_INTER_NORMAL);
        AdsTestSupport.idle();
        // After the show, the next request goes to the first waterfall entry rather than to the
        // remote key rv-key-3.
        assertEquals(List.of("rv-key-1", "wf-1"), rvRequests());
        rv.show("default", TTP_INTER_NORMAL);
        AdsTestSupport.idle();
        assertEquals(List.of("rv-key-1", "wf-1"), eventField("adShow", "rewardedVideo", "adUnitId"));
    }

    @Test
    public void firstRemoteKeyAppliesAtOnceAndLoadingRestartsWhenRemoteConfigTurnsAdsBackOn() throws Exception {
        // A new start whose first remote config (served from a file) brings a new key.
        File remote = File.createTempFile("remote", ".json");
        Files.writeString(remote.toPath(), "{\"rewardedAdsAdMobKey\":\"rv-key-3\"}");
        System.setProperty(FirebaseRemoteConfig.FILE_PROPERTY, remote.getPath());
        FirebaseRemoteConfig.reset();
        ShadowLog.clear();
        setUp();
        System.clearProperty(FirebaseRemoteConfig.FILE_PROPERTY);
        consentAndWaitForMediation();
        assertEquals(List.of("rv-key-3"), rvRequests());

        // Turned off, then on again with another key and with locations: loading starts again.
        turnOffRewardedAds();
        rv.onRemoteConfigUpdate(new JSONObject("{\"rewardedAdsAdMobKey\":\"rv-key-4\",\"enableRvLocations\":true}"));
        waitFor(() -> rv.adIsLoaded("shop") && rv.adIsLoaded("chest"));
        // The order asserted after re-enabling is rv-key-4, rv-key-2, rv-key-1, following the
        // first-start request for rv-key-3.
        assertEquals(List.of("rv-key-3", "rv-key-4", "rv-key-2", "rv-key-1"), rvRequests());
    }

    @Test
    public void firstAdEcpmIsStoredAndSetOnce() throws Exception {
        consentAndWaitForMediation();
        rv.show("default", TTP_INTER_NORMAL);
        AdsTestSupport.idle();
        // Two loads with revenue 0.01: only the first is stored, as an eCPM, and set once.
        assertEquals(2, rvRequests().size());
        assertEquals(10f, serviceManager.getServiceMap().getService(TTPLocalStorage.class).getFloat("ttpFirstAdECPM", -1f), 0f);
        assertEquals(1, AdsTestSupport.analyticsEvents().stream().filter(e -> e.contains("adECPM=10")).count());
    }

    @Test
    public void withoutTheRewardedAdNormalAndMaxValueShowNothingWhileBackfillAndMaxValueBackfills() throws Exception {
        consentAndWaitForMediation();
        turnOffRewardedAds();
        // With rewarded ads off, NORMAL and BACKFILL_MAX_VALUE neither report ready nor show,
        // while BACKFILL_AND_MAX_VALUE backfills and is logged as TTP_INTER_RV_BACKFILL.
        assertFalse(rv.show("default", TTP_INTER_NORMAL));
        assertFalse(rv.isReady("default", TTP_INTER_RV_BACKFILL_MAX_VALUE));
        assertFalse(rv.show("default", TTP_INTER_RV_BACKFILL_MAX_VALUE));
        assertTrue(rv.isReady("default", TTP_INTER_RV_BACKFILL_AND_MAX_VALUE));
        assertTrue(rv.show("default", TTP_INTER_RV_BACKFILL_AND_MAX_VALUE));
        AdsTestSupport.idle();
        assertEquals(List.of("TTP_INTER_RV_BACKFILL"), eventField("adShow", "interstitial", "interMode"));
    }

    @Test
    public void maxValueShowsTheInterstitialOnlyWhenItPaysMore() throws Exception {
        consentAndWaitForMediation();
        // As the Interstitials service reports its loaded ad; the rewarded ad loaded with 0.01.
        rv.setLoadedInterRevenue(0.01);
        rv.show("default", TTP_INTER_RV_BACKFILL_MAX_VALUE);
        AdsTestSupport.idle();
        rv.setLoadedInterRevenue(0.02);
        rv.show("default", TTP_INTER_RV_BACKFILL_MAX_VALUE);
        AdsTestSupport.idle();
        assertEquals(1, eventField("adShow", "rewardedVideo", "adUnitId").size());
        assertEquals(List.of("TTP_INTER_RV_BACKFILL_MAX_VALUE"), eventField("adShow", "interstitial", "interMode"));
    }
}
