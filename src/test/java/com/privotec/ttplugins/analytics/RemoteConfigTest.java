/*
 * Robolectric tests of the remote config flow. Each test writes the JSON for FirebaseRemoteConfig
 * to a temp file named by FILE_PROPERTY, starts the SDK, and waits for the n-th remoteConfigUpdate
 * analytics event. The parameters given to the ad services are read back from the last "parameters
 * " log under REMOTE_CONFIG_TAG. A session ends by pausing, moving the clock six minutes ahead and
 * resuming, which gives a RELOAD, and files features are downloaded from a StubHttpServer that
 * serves a temp folder.
 */
package com.privotec.ttplugins.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.privotec.stubserver.StubHttpServer;
import com.privotec.ttplugins.AdsTestSupport;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {
    /**
     * JUnit deletes the temp files and folders after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ActivityController<Activity> controller;
    private TTPServiceManager serviceManager;
    private StubHttpServer server;

    @Before
    public void setUp() {
        // Clears the file property and resets FirebaseRemoteConfig, so neither a previous test's
        // JSON nor its state carries over.
        System.clearProperty(FirebaseRemoteConfig.FILE_PROPERTY);
        FirebaseRemoteConfig.reset();
    }

    @After
    public void tearDown() {
        System.clearProperty(FirebaseRemoteConfig.FILE_PROPERTY);
        // Only serveLevelsZip creates a server, so one is stopped only in the tests that made it.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void loadAtSetupGivesDefaultsAndTypedValuesAndNewSessionReloads() throws Exception {
        // The remote JSON mixes a nested feature (game with parameters) with top-level values of
        // each JSON type.
        remote("{\"game\": {\"parameters\": {\"level\": 3}}, \"flag\": true, \"count\": 42, \"ratio\": 4.2, \"name\": \"x\"}");
        start();
        assertEquals("remoteConfigUpdate {\"reason\":\"LOAD\"}", awaitUpdate(1));
        assertTrue(AdsTestSupport.analyticsEvents().stream().anyMatch(e -> e.startsWith("remoteConfigFetch ") && e.contains("\"success\":true")));
        // Top-level values keep their types (boolean, int, double, string), the game feature's
        // level is flattened into the same object, and disableAds is present as false even though
        // the remote JSON never sets it.
        JSONObject p = parameters();
        assertEquals(Boolean.FALSE, p.get("disableAds"));
        assertEquals(Boolean.TRUE, p.get("flag"));
        assertEquals(42, p.get("count"));
        assertEquals(4.2, p.get("ratio"));
        assertEquals("x", p.get("name"));
        assertEquals(3, p.getInt("level"));

        // A changed file plus a new session gives a second update with reason RELOAD, and count
        // now reads 43.
        remote("{\"count\": 43}");
        newSession();
        assertEquals("remoteConfigUpdate {\"reason\":\"RELOAD\"}", awaitUpdate(2));
        assertEquals(43, parameters().get("count"));
    }

    @Test
    public void filesFeatureIsDownloadedCheckedAndUnzippedIntoTheFeatureFolder() throws Exception {
        // serveLevelsZip returns the real MD5 of the served zip, so the checksum check passes.
        String md5 = serveLevelsZip();
        remote(filesFeature(md5));
        start();
        assertEquals("remoteConfigUpdate {\"files_levels\":\"" + md5 + "\",\"reason\":\"LOAD\"}", awaitUpdate(1));
        // The feature files_levels is unzipped into featureFiles/levels under the app's files dir,
        // so the name without its files_ prefix becomes the folder, and levels.json maps to that
        // file's path.
        File unzipped = new File(parameters().getString("levels.json"));
        assertEquals(new File(controller.get().getFilesDir(), "featureFiles/levels/levels.json"), unzipped);
        assertEquals("[1,2,3]", new String(Files.readAllBytes(unzipped.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void md5MismatchFailsTheLoadAndCleansTheCache() throws Exception {
        serveLevelsZip();
        remote(filesFeature("00000000000000000000000000000000"));
        start();
        // The load reports RC_PARSE_DOWNLOAD, levels.json is missing from the parameters, and a
        // walk of the whole files dir finds neither levels.zip nor its contents.
        assertEquals("remoteConfigUpdate {\"reason\":\"LOAD\",\"error\":\"RC_PARSE_DOWNLOAD\"}", awaitUpdate(1));
        assertFalse(parameters().has("levels.json"));
        List<String> files = Files.walk(controller.get().getFilesDir().toPath()).map(f -> f.getFileName().toString()).collect(Collectors.toList());
        assertFalse(files.contains("levels.zip") || files.contains("levels.json"));
    }

    @Test
    public void fetchFailureReportsTheErrorAndTheDefaultsStillReachTheServices() throws Exception {
        start();
        // No remote file is set in this test, and the fetch is expected to fail with
        // RC_FETCH_ACTIVATION, yet defaults such as disableAds still reach the services.
        assertEquals("remoteConfigUpdate {\"reason\":\"LOAD\",\"error\":\"RC_FETCH_ACTIVATION\"}", awaitUpdate(1));
        assertTrue(AdsTestSupport.analyticsEvents().stream().anyMatch(e -> e.startsWith("remoteConfigFetch ") && e.contains("\"success\":false")));
        assertEquals(Boolean.FALSE, parameters().get("disableAds"));
    }

    @Test
    public void stickyFeatureIsKeptWhileItsExperimentIsActive() throws Exception {
        // The game feature is sticky under experiment e1, so variant A is saved.
        remote(stickyGame("e1", "A"));
        start();
        awaitUpdate(1);
        assertEquals("A", parameters().getString("variant"));

        // e1 is still active, so the saved A is kept although the remote now says B.
        remote(stickyGame("e1", "B"));
        newSession();
        awaitUpdate(2);
        assertEquals("A", parameters().getString("variant"));

        // The active experiment is now e2, which no longer matches the saved feature, so B is
        // taken.
        remote(stickyGame("e2", "B"));
        newSession();
        awaitUpdate(3);
        assertEquals("B", parameters().getString("variant"));

        // Without an experiment id a saved feature matches no active experiment.
        remote(stickyGame("", "C"));
        newSession();
        awaitUpdate(4);
        remote(stickyGame("", "D"));
        newSession();
        awaitUpdate(5);
        assertEquals("D", parameters().getString("variant"));
    }

    @Test
    public void midSessionFetchOnlyTouchesItsKeysAndTheNextFullLoadReplacesThem() throws Exception {
        remote("{\"game\": {\"parameters\": {\"level\": 1}}, \"clik_offer\": {\"parameters\": {\"price\": 1}}}");
        start();
        awaitUpdate(1);
        // The unlisted files key would fail its download if it were not filtered out.
        remote("{\"game\": {\"parameters\": {\"level\": 2}}, \"clik_offer\": {\"parameters\": {\"price\": 2}},"
                + " \"files_extra\": {\"parameters\": {\"url\": \"http://127.0.0.1:1/x.zip\"}, \"metadata\": {\"md5checksum\": \"0\"}}}");
        // A mid-session fetch gives an update with reason MIDSESSION.
        analytics().triggerMidSessionConfigFetch(Analytics.MidSessionFetchTriggerReason.MSFTR_ATTRIBUTION);
        assertEquals("remoteConfigUpdate {\"reason\":\"MIDSESSION\"}", awaitUpdate(2));
        // level stays 1 while price becomes 2: the fetch changed clik_offer but left game alone.
        assertEquals(1, parameters().getInt("level"));
        assertEquals(2, parameters().getInt("price"));

        // The next full load takes price 3 from JSON that holds only clik_offer.
        remote("{\"clik_offer\": {\"parameters\": {\"price\": 3}}}");
        newSession();
        assertEquals("remoteConfigUpdate {\"reason\":\"RELOAD\"}", awaitUpdate(3));
        assertEquals(3, parameters().getInt("price"));
    }

    @Test
    public void customSignalsForExistingPropertiesOnceAndSummedUpOnPause() throws Exception {
        // A user property saved before start is set as a custom signal when the SDK starts.
        LocalUserPropertyManager.Companion.getInstance(RuntimeEnvironment.getApplication()).setUserProperties(Collections.singletonMap("campaign", "c1"));
        start();
        assertEquals(Collections.singletonMap("campaign", "c1"), FirebaseRemoteConfig.getInstance().getCustomSignals());
        // A property set later is added to the signals at once.
        analytics().setUserProperties(Collections.singletonMap("adECPM", "12"));
        assertEquals("12", FirebaseRemoteConfig.getInstance().getCustomSignals().get("adECPM"));
        // On pause, a signalsSetInSession event sums up both signals, so it holds exactly two
        // keys.
        controller.pause();
        String event = AdsTestSupport.analyticsEvents().stream().filter(e -> e.startsWith("signalsSetInSession ")).findFirst().get();
        JSONObject summary = new JSONObject(event.substring("signalsSetInSession ".length()));
        assertEquals(2, summary.length());
        assertEquals("12", summary.get("adECPM"));
        assertEquals("c1", summary.get("campaign"));

        // After a reset and a fresh start no signals are set, even though campaign was saved
        // before.
        FirebaseRemoteConfig.reset();
        start();
        assertEquals(Collections.emptyMap(), FirebaseRemoteConfig.getInstance().getCustomSignals());
    }

    /**
     * Replaces the controller, so later pause and resume act on the newest activity; unlike
     * AdsTestSupport.start() it does not wait for the update, so tests call awaitUpdate.
     */
    private void start() {
        controller = Robolectric.buildActivity(Activity.class).setup();
        serviceManager = new TTPServiceManager(controller.get());
        AdsTestSupport.idle();
    }

    private Analytics analytics() {
        return serviceManager.getServiceMap().getService(Analytics.class);
    }

    /** The player leaves the game for longer than a session's pause. */
    private void newSession() {
        controller.pause();
        // Only Robolectric's clock moves ahead, so the test does not wait in real time.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
        controller.resume();
    }

    private void remote(String json) throws Exception {
        // Each call writes a new temp file and points the property at it, so the next fetch reads
        // this JSON.
        File file = tmp.newFile();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        System.setProperty(FirebaseRemoteConfig.FILE_PROPERTY, file.getPath());
    }

    /** The n-th "remoteConfigUpdate" event; the data managers post it from their download thread. */
    private String awaitUpdate(int n) throws InterruptedException {
        // Up to 500 rounds of idle, check and a 20 ms sleep (about 10 s); n counts from 1, so n=2
        // returns updates.get(1), and the test fails if the event never comes.
        for (int i = 0; i < 500; i++) {
            AdsTestSupport.idle();
            List<String> updates = AdsTestSupport.analyticsEvents().stream()
                    .filter(e -> e.startsWith("remoteConfigUpdate ")).collect(Collectors.toList());
            if (updates.size() >= n) {
                return updates.get(n - 1);
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no remote config update " + n);
    }

    /** The last parameters handed to the ad services. */
    private static JSONObject parameters() throws Exception {
        // Takes the last matching log; with none, logs.get(-1) throws IndexOutOfBoundsException.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(TTPAnalyticsImpl.REMOTE_CONFIG_TAG).stream()
                .filter(l -> l.msg.startsWith("parameters ")).collect(Collectors.toList());
        return new JSONObject(logs.get(logs.size() - 1).msg.substring("parameters ".length()));
    }

    private String serveLevelsZip() throws Exception {
        File folder = tmp.newFolder();
        File zip = new File(folder, "levels.zip");
        // The try block closes the zip stream before the digest is taken, so the checksum covers
        // the finished file.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("levels.json"));
            out.write("[1,2,3]".getBytes(StandardCharsets.UTF_8));
        }
        server = new StubHttpServer(0, folder);
        byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(zip.toPath()));
        // %032x pads to 32 lowercase hex digits, keeping the leading zeros that BigInteger's value
        // would drop.
        return String.format("%032x", new BigInteger(1, digest));
    }

    private String filesFeature(String md5) {
        // Reads server.getUrl(), so it must be called after serveLevelsZip has created the server.
        return "{\"files_levels\": {\"parameters\": {\"url\": \"" + server.getUrl() + "/levels.zip\"}, \"metadata\": {\"md5checksum\": \"" + md5 + "\"}}}";
    }

    private static String stickyGame(String experiment, String variant) {
        // Sets active_clok_experiments to the same id as the game feature's experiment_id and
        // marks the feature sticky.
        return "{\"active_clok_experiments\": \"" + experiment + "\", \"game\": {\"metadata\": {\"experiment_id\": \""
                + experiment + "\", \"sticky\": true}, \"parameters\": {\"variant\": \"" + variant + "\"}}}";
    }
}
