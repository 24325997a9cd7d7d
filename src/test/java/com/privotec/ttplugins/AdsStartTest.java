/*
 * Robolectric tests that start the ads SDK through TTPServiceManager and check setup, consent and
 * MAX start-up. They check that every service lands in the service map, that setup listeners run
 * once, that recorded consent reaches AppLovin, Facebook and Amazon and starts mediation, that
 * nothing happens while consent is unknown, and that the MAX debug button follows the activity's
 * pause and resume. The checks read service-map lookups, log lines, analytics events and static
 * fields on the ad network classes.
 */
package com.privotec.ttplugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.amazon.device.ads.AdRegistration;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.facebook.ads.AdSettings;
import com.privotec.ttplugins.tt_plugins_rewardedads.TTPRewardedAdsServiceImpl;
import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.TTPSessionMgr;
import com.privotec.ttplugins.ttpcore.clikinfo.ClikOffer;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration;
import com.privotec.ttplugins.ttpcore.common.TTPConnectivityManager;
import com.privotec.ttplugins.ttpcore.common.TTPGameTimeManager;
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage;
import com.privotec.ttplugins.ttpcore.common.httpconnector.TTPHttpConnectorFactory;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;
import com.privotec.ttplugins.ttpcore.interfaces.AppsFlyer;
import com.privotec.ttplugins.ttpcore.interfaces.Interstitials;
import com.privotec.ttplugins.ttpcore.interfaces.PrivacySettings;
import com.privotec.ttplugins.ttpcore.interfaces.TTPIHealthEventsManager;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdProvider;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdsManager;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** The ads SDK's start (setup, consent to mediation, the MAX debugger button) and the consent rules. */
@RunWith(RobolectricTestRunner.class)
public class AdsStartTest {

    /**
     * The ad network classes keep their values in static fields, which outlive a single test, so
     * each one is reset before every test; otherwise a value left by one test could make a later
     * assertion pass.
     */
    @Before
    public void clearStubs() {
        AppLovinPrivacySettings.hasUserConsent = null;
        AppLovinPrivacySettings.doNotSell = null;
        AdSettings.dataProcessingOptions = null;
        AdRegistration.appId = null;
        AppLovinSdk.mediationDebuggerShown = false;
        // The assertions read initConfiguration through getInstance(null) as well, so these tests
        // rely on that call returning the same instance each time.
        AppLovinSdk.getInstance(null).initConfiguration = null;
    }

    @Test
    public void setupRegistersEachServiceUnderItsCallersTypeThenCallsSetupListenersOnce() {
        // start() returns once a remoteConfigUpdate event is logged, or after about 5 s, so setup
        // has run by this point.
        TTPServiceManager.ServiceMap services = AdsTestSupport.start().getServiceMap();

        // The service map is looked up by the type each service was registered under; the simple
        // class name is the assertion message, so a failure names the missing service.
        for (Class<?> type : Arrays.asList(TTPServiceManager.class, TTPAppInfo.class, TTPConfiguration.class,
                TTPLocalStorage.class, TTPConnectivityManager.class, TTPGameTimeManager.class,
                TTPHttpConnectorFactory.class, TTPSessionMgr.class, TTPAppLifeCycleMgr.class, PrivacySettings.class,
                Analytics.class, AppsFlyer.class, TTPAdsManager.class, TTPAdProvider.class, TTPRewardedAdsServiceImpl.class,
                Interstitials.class, TTPIHealthEventsManager.class, ClikOffer.class)) {
            assertNotNull(type.getSimpleName(), services.getService(type));
        }
        // Each setup listener is counted through its exact log line: a count of 1 shows
        // onSetupComplete reached it once, not zero times or twice.
        assertEquals(1, logCount("TTPHealthEventsManager", "init:: onSetupComplete"));
        assertEquals(1, logCount("TTPAttribution", "onSetupComplete"));
        // The cast passes only if the object registered as TTPAdProvider also implements
        // TTPService.
        assertEquals("1.0", ((TTPService) services.getService(TTPAdProvider.class)).getServiceVersion());
    }

    @Test
    public void recordedConsentIsForwardedThenMaxInitialisesAndEachListenerIsToldOnce() throws Exception {
        TTPServiceManager serviceManager = AdsTestSupport.start();
        TTPAdProvider adProvider = serviceManager.getServiceMap().getService(TTPAdProvider.class);
        // Each slot counts the calls to one registered callback; an array is used so the lambdas
        // can change it.
        int[] told = new int[2];
        adProvider.register(() -> told[0]++);
        adProvider.register(() -> told[1]++);

        // Consent is recorded, mediation is awaited, then the same consent is recorded again; the
        // {1, 1} check shows the repeat did not notify either callback a second time.
        AdsTestSupport.recordConsent(serviceManager, true, true, false);
        runLooperUntil(adProvider::isMediationInitiated);
        AdsTestSupport.recordConsent(serviceManager, true, true, false);

        assertArrayEquals(new int[] {1, 1}, told);
        // Consent given in the EU sets hasUserConsent; the sdkKey and the Amazon app id show that
        // mediation init ran with the configured values.
        assertEquals(Boolean.TRUE, AppLovinPrivacySettings.hasUserConsent);
        assertEquals("YOUR_APPLOVIN_SDK_KEY_DEFAULT", AppLovinSdk.getInstance(null).initConfiguration.sdkKey);
        assertEquals("amazon-app-1", AdRegistration.appId);
    }

    @Test
    public void whileConsentIsUnknownNothingIsForwardedOrInitialised() {
        TTPServiceManager serviceManager = AdsTestSupport.start();

        // No consent has been recorded yet, so mediation has not started and every value that
        // clearStubs reset is still empty.
        assertFalse(serviceManager.getServiceMap().getService(TTPAdProvider.class).isMediationInitiated());
        assertNull(AppLovinSdk.getInstance(null).initConfiguration);
        assertNull(AppLovinPrivacySettings.hasUserConsent);
        assertTrue(forwardConsentEvents().isEmpty());
    }

    @Test
    public void ccpaRefusalSetsDoNotSellAndFacebookLduButNoGdprConsent() {
        // Arguments: consent refused, in the EU, CCPA applies.
        AdsTestSupport.recordConsent(AdsTestSupport.start(), false, true, true);

        // The test expects CCPA to set doNotSell and the LDU option with state 1000, while GDPR
        // consent stays unset and no consent event is forwarded.
        assertEquals(Boolean.TRUE, AppLovinPrivacySettings.doNotSell);
        assertArrayEquals(new String[] {"LDU"}, AdSettings.dataProcessingOptions);
        assertEquals(1000, AdSettings.state);
        assertNull(AppLovinPrivacySettings.hasUserConsent);
        assertTrue(forwardConsentEvents().isEmpty());
    }

    @Test
    public void outsideTheEuWithoutCcpaNoProviderConsentIsSetYetMaxInitialises() throws Exception {
        TTPServiceManager serviceManager = AdsTestSupport.start();
        TTPAdProvider adProvider = serviceManager.getServiceMap().getService(TTPAdProvider.class);
        // Consent given, outside the EU, no CCPA: mediation still starts, but no provider consent
        // flag is set.
        AdsTestSupport.recordConsent(serviceManager, true, false, false);
        runLooperUntil(adProvider::isMediationInitiated);

        assertTrue(adProvider.isMediationInitiated());
        assertNull(AppLovinPrivacySettings.hasUserConsent);
        assertNull(AppLovinPrivacySettings.doNotSell);
        assertTrue(forwardConsentEvents().isEmpty());
    }

    @Test
    public void gdprConsentIsForwardedOnlyWhenItChanges() {
        TTPServiceManager serviceManager = AdsTestSupport.start();
        // The first call forwards one event each for applovin and max; the identical second call
        // adds none, so the count is 2, not 4.
        AdsTestSupport.recordConsent(serviceManager, true, true, false);
        AdsTestSupport.recordConsent(serviceManager, true, true, false);
        assertEquals(2, forwardConsentEvents().size());

        // Withdrawing consent changes the value, so two more events follow, each with
        // requestPersonalizedAds false.
        AdsTestSupport.recordConsent(serviceManager, false, true, false);
        assertEquals(Boolean.FALSE, AppLovinPrivacySettings.hasUserConsent);
        // The exact list also fixes the order: applovin before max within each change, and the old
        // value before the new one.
        assertEquals(Arrays.asList(
                "forwardConsentMode {\"adNetwork\":\"applovin\",\"isConsentRequired\":true,\"isUnderAge\":false,\"requestPersonalizedAds\":true}",
                "forwardConsentMode {\"adNetwork\":\"max\",\"isConsentRequired\":true,\"isUnderAge\":false,\"requestPersonalizedAds\":true}",
                "forwardConsentMode {\"adNetwork\":\"applovin\",\"isConsentRequired\":true,\"isUnderAge\":false,\"requestPersonalizedAds\":false}",
                "forwardConsentMode {\"adNetwork\":\"max\",\"isConsentRequired\":true,\"isUnderAge\":false,\"requestPersonalizedAds\":false}"),
                forwardConsentEvents());
    }

    @Test
    public void maxDebuggerButtonIsShownAfterInitAndOnResumeGoesOnPauseAndOpensTheDebugger() throws Exception {
        // The activity is built here rather than through AdsTestSupport.start() so the test keeps
        // the controller it needs to pause and resume.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        TTPServiceManager serviceManager = new TTPServiceManager(activity);
        AdsTestSupport.recordConsent(serviceManager, true, true, false);
        // The button is expected only after mediation has started off the main thread, so the
        // looper is pumped until it appears.
        runLooperUntil(() -> debugButton(activity) != null);
        assertNotNull(debugButton(activity));

        // Pausing must take the button out of the window, and resuming must bring it back.
        controller.pause();
        assertNull(debugButton(activity));
        controller.resume();
        runLooperUntil(() -> debugButton(activity) != null);

        debugButton(activity).performClick();
        assertTrue(AppLovinSdk.mediationDebuggerShown);
    }

    /** Runs the main looper, as the game's would, until done (or 5 s); mediation starts on a worker thread. */
    private static void runLooperUntil(BooleanSupplier done) throws InterruptedException {
        // Stops as soon as done holds; on timeout it returns without failing, so callers assert
        // afterwards. Each sleep gives the worker thread time, and idle() then runs whatever it
        // posted to the main looper.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            AdsTestSupport.idle();
        }
    }

    /**
     * Returns the first view that findViewsWithText matches for "Max Debug", or null, so the tests
     * can check for both presence and absence.
     */
    private static View debugButton(Activity activity) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, "Max Debug", View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * The space in the prefix keeps longer event names that begin with forwardConsentMode from
     * matching.
     */
    private static ArrayList<String> forwardConsentEvents() {
        ArrayList<String> events = new ArrayList<>();
        for (String event : AdsTestSupport.analyticsEvents()) {
            if (event.startsWith("forwardConsentMode ")) {
                events.add(event);
            }
        }
        return events;
    }

    /**
     * Counts only exact message matches under the tag, so a message with any extra text is not
     * counted.
     */
    private static int logCount(String tag, String message) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            count += item.msg.equals(message) ? 1 : 0;
        }
        return count;
    }
}
