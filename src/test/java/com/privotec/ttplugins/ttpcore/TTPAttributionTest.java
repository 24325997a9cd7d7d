/*
 * Tests how TTPAttribution turns install attribution into a report to the game and analytics user
 * properties, with each test getting the service from a fresh AdsTestSupport.start(). A lambda
 * messenger adds each report to a list as one comma-joined string. A stub HTTP server on port
 * 18080, rooted at a per-test temporary folder, answers the lookups made for organic installs.
 * Lookups are asynchronous, so those tests poll until a report or analytics event appears. The
 * direct paths are checked right after the call: non-organic data, the install-age cutoff and a
 * long campaign id.
 */
package com.privotec.ttplugins.ttpcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.privotec.stubserver.StubHttpServer;
import com.privotec.ttplugins.AdsTestSupport;
import com.privotec.ttplugins.ttpcore.common.TTPAttribution;
import com.privotec.ttplugins.ttpcore.interfaces.delegates.AttributionUnityMessenger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class TTPAttributionTest {
    /**
     * A fresh folder per test, handed to the stub server as its root, so a file written in one
     * test never leaks into another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StubHttpServer server;
    /** What reaches the game: "campaignId,campaign,mediaSource". */
    private final List<String> reports = new CopyOnWriteArrayList<>();
    private final AttributionUnityMessenger game = (campaignId, campaign, mediaSource) ->
            reports.add(campaignId + "," + campaign + "," + mediaSource);

    @Before
    public void startServer() throws Exception {
        // additionalConfig's attributionDomain names this port.
        server = new StubHttpServer(18080, folder.getRoot());
    }

    @After
    public void stopServer() {
        // Stopping frees port 18080 so the next test's server can bind it.
        server.stop();
    }

    private static TTPAttribution attribution() {
        // Takes TTPAttribution from the service map of a newly started support stack rather than
        // building one directly.
        return AdsTestSupport.start().getServiceMap().getService(TTPAttribution.class);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 100 ms for at most 15 s and returns quietly on timeout, so the assertion
        // that follows is what fails.
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
        }
    }

    @Test
    public void organicInstallIsResolvedThroughTheAttributionServer() throws Exception {
        // The JSON is keyed by the package name and marks the install as found, with campaign_id
        // c-7, campaign spring and media source googleadwords_int.
        Files.writeString(folder.getRoot().toPath().resolve("attribution.json"), "{\"com.privotec.ttplugins.host\": {\"found\": true,"
                + " \"attributionEvent\": {\"media_source\": \"googleadwords_int\", \"campaign\": \"spring\", \"campaign_id\": \"c-7\"}}}");

        // Empty campaign fields with the media source "Organic" send the handler to the server
        // instead of reporting at once.
        attribution().handleAttributionReportToGame(game, "mmp-1", "", "", "Organic");
        waitFor(() -> !reports.isEmpty());

        assertEquals(List.of("c-7,spring,googleadwords_int"), reports);
        // uaCampaign carries the campaign id c-7, not the campaign name "spring".
        assertTrue(AdsTestSupport.analyticsEvents().contains(
                "userProperties {uaCampaignCustomSignalValue=c-7, uaMediaSource=googleadwords_int, uaCampaign=c-7}"));
    }

    @Test
    public void lookupsFollowTheRetryThresholdsThenReportNotFound() throws Exception {
        long start = System.currentTimeMillis();
        // No attribution.json is written here, so each lookup finds nothing; the lower-case
        // "organic" still takes the lookup path.
        attribution().handleAttributionReportToGame(game, "mmp-1", "", "", "organic");
        waitFor(() -> AdsTestSupport.analyticsEvents().contains("serverAttributionNotFound null"));

        // Thresholds [1, 2, 4] s: lookups after 1 s, 3 s and 7 s, then the end.
        assertTrue(System.currentTimeMillis() - start >= 6000);
        // One "getAttributionData: called" log line per threshold, three in all.
        assertEquals(3, ShadowLog.getLogsForTag("TTPAttribution").stream()
                .filter(item -> item.msg.startsWith("getAttributionData: called")).count());
        assertTrue(reports.isEmpty());
    }

    @Test
    public void nothingIsReportedOnceADayHasPassedSinceInstall() {
        // Stores an install time 25 hours back (25 × 3,600,000 ms), past the one-day limit.
        RuntimeEnvironment.getApplication().getSharedPreferences("ttplugins_local_storage", Context.MODE_PRIVATE).edit()
                .putLong("ttpInstallTime", System.currentTimeMillis() - 25 * 3_600_000L).commit();

        attribution().handleAttributionReportToGame(game, "mmp-1", "c-1", "summer", "facebook");

        // No waiting is needed: the cutoff is decided inside the call.
        assertTrue(reports.isEmpty());
    }

    @Test
    public void nonOrganicInstallIsReportedAtOnceAndOnlyOnce() {
        TTPAttribution attribution = attribution();
        attribution.handleAttributionReportToGame(game, "mmp-1", "c-1", "summer", "facebook");
        // A second non-organic report with new campaign values is dropped; only the first reaches
        // the game.
        attribution.handleAttributionReportToGame(game, "mmp-1", "c-2", "autumn", "facebook");

        assertEquals(List.of("c-1,summer,facebook"), reports);
    }

    @Test
    public void mintegralCampaignPropertyKeepsItsLast35Characters() {
        // 50 characters long, so substring(15) keeps the last 35.
        String campaignId = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMN";

        attribution().handleAttributionReportToGame(game, "mmp-1", campaignId, "winter", "Mintegral_int");

        assertEquals(List.of(campaignId + ",winter,Mintegral_int"), reports);
        // The custom signal value keeps the full id; only uaCampaign is cut to its last 35
        // characters.
        assertTrue(AdsTestSupport.analyticsEvents().contains("userProperties {uaCampaignCustomSignalValue=" + campaignId
                + ", uaMediaSource=Mintegral_int, uaCampaign=" + campaignId.substring(15) + "}"));
    }
}
