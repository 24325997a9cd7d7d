/*
 * Runs the ads SDK end to end under Robolectric the way a game would. First, a local HTTP server
 * and a JSON file named by a system property are set up to supply remote config. Then the service
 * manager is built, the game's listeners are set on each ad path and consent is recorded. Each
 * listener is a dynamic proxy that prints every callback it gets, so the console shows what
 * reaches the game. Work the SDK posts to the main looper runs only while runLooper idles it, so
 * each step pumps the looper before it reads results. All steps share one ServiceMap and ad
 * provider, and the captured analytics log is printed last.
 */
package com.privotec.ttplugins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.privotec.stubserver.StubHttpServer;
import com.privotec.ttplugins.analytics.TTPAnalyticsImpl;
import com.privotec.ttplugins.privacysettings.TTPPrivacySettingsImpl;
import com.privotec.ttplugins.tt_plugins_interstitials.TTPInterstitialsServiceImpl;
import com.privotec.ttplugins.tt_plugins_rewardedads.TTPRewardedAdsServiceImpl;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.common.TTPAttribution;
import com.privotec.ttplugins.ttpcore.interfaces.Interstitials;
import com.privotec.ttplugins.ttpcore.interfaces.PrivacySettings;
import com.privotec.ttplugins.ttpcore.interfaces.TTPInterstitialRvMode;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdProvider;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAppOpenListener;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAppOpenProvider;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPBannersAdProvider;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPBannersListener;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPEarnedRewardListener;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialEventsListener;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedInterstitialsListener;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedVideoEventsListener;

import org.junit.Test;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Does the game's part: starts the ads SDK with its activity, records the user's consent, sets its
 * listeners on the providers and prints what reaches it ("game <- ...") and the analytics log.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsExample {

    @Test
    public void run() {
        // Called first so that the system property naming the remote config file is set before the
        // service manager is created.
        StubHttpServer remoteConfigServer = serveRemoteConfig();
        // setup() takes the activity through create, start and resume, so the SDK gets a resumed
        // activity with a window that views can be added to.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TTPServiceManager serviceManager = new TTPServiceManager(activity);
        // Every step below gets its services from this one map.
        TTPServiceManager.ServiceMap services = serviceManager.getServiceMap();
        TTPAdProvider adProvider = services.getService(TTPAdProvider.class);
        // The lambda prints once the provider reports that mediation has finished initialising.
        adProvider.register(() -> System.out.println("game <- mediation initialised"));
        ((TTPInterstitialsServiceImpl) services.getService(Interstitials.class)).setListener(gameListener(TTPInterstitialEventsListener.class));
        // The rewarded service is looked up by its implementation class directly. Its listener is
        // separate from the reward listener set on the provider below.
        services.getService(TTPRewardedAdsServiceImpl.class).setListener(gameListener(TTPRewardedVideoEventsListener.class));
        adProvider.getRewardedAdsProvider().setRewardListener(gameListener(TTPEarnedRewardListener.class));
        adProvider.getBannersAdProvider().setListener(gameListener(TTPBannersListener.class));
        adProvider.getAppOpenProvider().setListener(gameListener(TTPAppOpenListener.class));
        adProvider.getRewardedInterstitialsProvider().setListener(gameListener(TTPRewardedInterstitialsListener.class));

        // consentGiven, isUnderAge, isInEU, isCcpaJurisdiction, version, childDirected
        ((TTPPrivacySettingsImpl) services.getService(PrivacySettings.class)).setConsent(true, false, true, false, "1", false);
        // Pumps the main looper for about half a second, so callbacks posted after registration
        // and consent run before the ad steps.
        runLooper(500);
        ArrayList<View> debugButtons = new ArrayList<>();
        // findViewsWithText collects every view in the decor tree whose text contains "Max Debug",
        // ignoring case.
        activity.getWindow().getDecorView().findViewsWithText(debugButtons, "Max Debug", View.FIND_VIEWS_WITH_TEXT);
        System.out.println("MAX debugger button on screen: " + !debugButtons.isEmpty());

        // The steps run in a fixed order. printRemoteConfig comes after banner, app open and
        // attribution, which gives the load started at setup more looper time; it also stops the
        // config server.
        showBanner(activity, adProvider);
        showAppOpen(adProvider);
        reportAttribution(services);
        printRemoteConfig(remoteConfigServer);
        showRewarded(services);
        showInterstitial(adProvider);

        // Printed last so that the events of every step above are included.
        printAnalytics();
    }

    /** The game sets its banner key, sizes and init, requests a banner, adds its view and shows it. */
    private static void showBanner(Activity activity, TTPAdProvider adProvider) {
        TTPBannersAdProvider banners = adProvider.getBannersAdProvider();
        banners.setAdKey("banner-key-1");
        banners.calculateBannerSizes(false);
        banners.initBanners(false);
        banners.requestBanner();
        activity.addContentView(banners.getAdView(), banners.getAdView().getLayoutParams());
        // notifyShow is called only after the view is attached to the activity's content.
        banners.notifyShow();
        runLooper(100);
        // getRealBannerSize returns a Pair, printed as first x second.
        System.out.println("banner size (dp): " + banners.getRealBannerSize().first + "x" + banners.getRealBannerSize().second);
    }

    /** Once mediation is initialised, the game loads an app open ad and shows it. */
    private static void showAppOpen(TTPAdProvider adProvider) {
        TTPAppOpenProvider appOpen = adProvider.getAppOpenProvider();
        // Prints both flags before loading, so the console shows whether the app open ad is gated
        // on mediation init at this point.
        System.out.println("app open waits for mediation init: " + appOpen.shouldWaitForMediationInit()
                + ", initialised: " + adProvider.isMediationInitiated());
        appOpen.loadAd("app-open-key-1", false, true);
        runLooper(100);
        // If the ad has not loaded after about 100 ms, show is skipped without any message.
        if (appOpen.loaded()) {
            appOpen.show();
        }
        runLooper(100);
    }

    /** The game's MMP saw an organic install; the SDK asks the attribution server, then tells the game. */
    private static void reportAttribution(TTPServiceManager.ServiceMap services) {
        try {
            // A fresh temporary folder that the attribution server serves files from.
            File serverFolder = Files.createTempDirectory("attribution").toFile();
            // Writes the body the server returns for attribution.json: a found flag and an
            // attribution event with media source, campaign and campaign id.
            Files.writeString(new File(serverFolder, "attribution.json").toPath(), "{\"com.privotec.ttplugins.host\": {\"found\": true,"
                    + " \"attributionEvent\": {\"media_source\": \"googleadwords_int\", \"campaign\": \"spring\", \"campaign_id\": \"c-7\"}}}");
            // The attribution server on the port additionalConfig's attributionDomain names.
            StubHttpServer server = new StubHttpServer(18080, serverFolder);
            // The count is one, so await returns on the first report to the game.
            CountDownLatch reported = new CountDownLatch(1);
            services.getService(TTPAttribution.class).handleAttributionReportToGame((campaignId, campaign, mediaSource) -> {
                System.out.println("game <- onInstallationChanged(" + campaignId + ", " + campaign + ", " + mediaSource + ")");
                reported.countDown();
            }, "mmp-id-1", "", "", "Organic");
            // Blocks the test thread for up to five seconds without idling the main looper. The
            // boolean result is not read.
            reported.await(5, TimeUnit.SECONDS);
            // Reached once the report arrives or the wait times out.
            server.stop();
        } catch (IOException | InterruptedException e) {
            // Checked exceptions are wrapped, so the test fails instead of continuing.
            throw new RuntimeException(e);
        }
    }

    /**
     * The remote config "server" (the JSON file the Firebase stand-in fetches) with a game
     * feature and a files feature whose zip the feature-file host serves; set before the game starts.
     */
    private static StubHttpServer serveRemoteConfig() {
        try {
            File folder = Files.createTempDirectory("featurefiles").toFile();
            File zip = new File(folder, "levels.zip");
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
                out.putNextEntry(new ZipEntry("levels.json"));
                out.write("[\"forest\", \"desert\"]".getBytes());
            }
            // BigInteger(1, digest) reads the 16 bytes as a positive number. %032x pads the result
            // to 32 hex digits, so a digest starting with byte 0x0a prints as "0a…" rather than
            // "a…".
            String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(Files.readAllBytes(zip.toPath()))));
            // Port 0 lets the system pick a free port. The server must exist before remote.json is
            // written, because that file embeds getUrl().
            StubHttpServer server = new StubHttpServer(0, folder);
            File remoteValues = new File(folder, "remote.json");
            // Two features: "game", with plain parameters, and "files_levels", whose url points at
            // this server's zip and whose md5checksum metadata matches the hash above.
            Files.writeString(remoteValues.toPath(), "{\"game\": {\"parameters\": {\"levelsToWin\": 3, \"hardMode\": true}},"
                    + " \"files_levels\": {\"parameters\": {\"url\": \"" + server.getUrl() + "/levels.zip\"}, \"metadata\": {\"md5checksum\": \"" + md5 + "\"}}}");
            System.setProperty(FirebaseRemoteConfig.FILE_PROPERTY, remoteValues.getPath());
            // Returned so that printRemoteConfig can stop the server after the feature file is in.
            return server;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Once the load at start is processed, the parameters the ad services got and the unzipped feature file. */
    private static void printRemoteConfig(StubHttpServer server) {
        String parameters = null;
        // Polls up to 100 times at about 50 ms each, so roughly five seconds. It stops at the
        // first "parameters " line that TTPAnalyticsImpl logs under REMOTE_CONFIG_TAG.
        for (int i = 0; i < 100 && parameters == null; i++) {
            runLooper(50);
            parameters = ShadowLog.getLogsForTag(TTPAnalyticsImpl.REMOTE_CONFIG_TAG).stream().map(l -> l.msg)
                    .filter(m -> m.startsWith("parameters ")).findFirst().orElse(null);
        }
        server.stop();
        System.out.println("remote config " + parameters);
        try {
            // Strips the "parameters " prefix and parses the rest. The "levels.json" key holds the
            // path of the unzipped file on disk.
            File levels = new File(new JSONObject(parameters.substring("parameters ".length())).getString("levels.json"));
            System.out.println("feature file " + levels.getName() + ": " + Files.readString(levels.toPath()));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The game shows a rewarded ad through the rewarded ads service (rewarded ad only, no backfill); it is rewarded. */
    private static void showRewarded(TTPServiceManager.ServiceMap services) {
        TTPRewardedAdsServiceImpl rewardedAds = services.getService(TTPRewardedAdsServiceImpl.class);
        // Both calls use the placement "default" in normal mode; show's boolean result is printed
        // as is.
        System.out.println("rewarded ad ready: " + rewardedAds.isReady("default", TTPInterstitialRvMode.TTP_INTER_NORMAL));
        System.out.println("rewarded ad shown: " + rewardedAds.show("default", TTPInterstitialRvMode.TTP_INTER_NORMAL));
        runLooper(100);
    }

    /** The interstitial cached once mediation started is shown at a location; on close the next one is cached. */
    private static void showInterstitial(TTPAdProvider adProvider) {
        var interstitials = adProvider.getInterstitialAdsProvider();
        // Printed before and after the show, so the console shows whether a new interstitial was
        // cached after the close.
        System.out.println("interstitial loaded: " + interstitials.loaded());
        interstitials.show("level_end", TTPInterstitialRvMode.TTP_INTER_NORMAL);
        runLooper(100);
        System.out.println("next interstitial loaded: " + interstitials.loaded());
    }

    /** A listener of the game that prints each call it gets. */
    static <T> T gameListener(Class<T> type) {
        // The proxy implements only the given interface. Each call prints the interface's simple
        // name, the method name and its arguments, or "()" when there are none.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            System.out.println("game <- " + type.getSimpleName() + "." + method.getName()
                    + (args == null ? "()" : Arrays.toString(args)));
            // Every method returns null, so listener methods must return void or an object type; a
            // primitive return type would fail on unboxing.
            return null;
        }));
    }

    /** Runs the main looper for about this much real time, as the game's own looper would. */
    static void runLooper(long millis) {
        // The do-while idles the looper at least once, even for 0 ms. With 100 ms it runs about
        // ten rounds.
        long end = System.currentTimeMillis() + millis;
        do {
            // Runs every task due now on the paused main looper. The 10 ms sleep lets background
            // threads post more work between rounds.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Prints every line that TTPAnalyticsImpl.logEvent wrote. Robolectric's ShadowLog captures
     * these lines, and the tag string matches TTPAnalyticsImpl.TAG.
     */
    private static void printAnalytics() {
        System.out.println("analytics log:");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TTPAnalytics")) {
            System.out.println("  " + item.msg);
        }
    }
}
