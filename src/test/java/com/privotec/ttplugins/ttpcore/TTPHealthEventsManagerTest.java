/*
 * Tests the analytics events sent by TTPHealthEventsManager, read back from
 * AdsTestSupport.analyticsEvents() as lines of an event name, a space and a JSON payload. The
 * first test sets a banner key, a pop-up config long enough to be split and a recorded error code.
 * It then polls until the timed session_started_initial event shows up and checks its keys,
 * status, split pop-up chunks and the cleared error log. The second test sets interstitial and
 * rewarded waterfalls and calls the private tenSecondsPassed by reflection instead of waiting for
 * its timer. It then checks how each list is split into a top pair and the rest.
 */
package com.privotec.ttplugins.ttpcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.privotec.ttplugins.AdsTestSupport;
import com.privotec.ttplugins.ttpcore.common.TTPErrorCenter;
import com.privotec.ttplugins.ttpcore.common.TTPErrorCode;
import com.privotec.ttplugins.ttpcore.interfaces.TTPIHealthEventsManager;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TTPHealthEventsManagerTest {

    /** The last event of this name whose line holds marker, or null. */
    private static JSONObject event(String name, String marker) throws Exception {
        JSONObject found = null;
        for (String line : AdsTestSupport.analyticsEvents()) {
            // The line must begin with the name and a space, and the rest is parsed as JSON; the
            // loop goes on, so a later match replaces an earlier one.
            if (line.startsWith(name + " ") && line.contains(marker)) {
                found = new JSONObject(line.substring(name.length() + 1));
            }
        }
        return found;
    }

    @Test
    public void tenSecondsAfterSetupTheEventCarriesKeysStatusErrorsAndPopUpChunks() throws Exception {
        TTPServiceManager serviceManager = AdsTestSupport.start();
        AdsTestSupport.recordConsent(serviceManager, true, true, false);
        TTPServiceManager.ServiceMap services = serviceManager.getServiceMap();
        // A distinct key that marks which event line belongs to this test.
        services.getService(TTPAdProvider.class).getBannersAdProvider().setAdKey("banner-key-h9");
        // 150 characters of "p" inside {"popUps":...}, too long for one property, so the event
        // splits it over two.
        String popUps = new JSONObject().put("popUps", "p".repeat(150)).toString();
        services.getService(TTPIHealthEventsManager.class).setPopUpMgrConfig(new JSONObject(popUps));
        TTPErrorCenter.Companion.sharedInstance().recordErrorCode(TTPErrorCode.Monetization_Backfill_Load);

        JSONObject event = null;
        // Polls every 200 ms for up to 15 s, since the event fires on its own timer.
        for (long end = System.currentTimeMillis() + 15000; event == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(200);
            event = event("session_started_initial", "banner-key-h9");
        }

        assertNotNull(event);
        // The value ends in a comma, its second slot empty.
        assertEquals("banner-key-h9,", event.getString("monetizationkeyBannerAppopen"));
        assertTrue(event.getString("monetizationKeyInterRV").startsWith("inter-key-1,"));
        assertEquals("online_cellular", event.getString("onlineStatus"));
        // Joined back in order, the two chunks give exactly the original JSON string.
        assertEquals(popUps, event.getString("popUpMgrService_1") + event.getString("popUpMgrService_2"));
        // The error log is read and cleared by the first health event that runs after the error.
        assertTrue(AdsTestSupport.analyticsEvents().stream().anyMatch(
                line -> line.startsWith("session_started_") && line.matches(".*\"errorLog\":\"[0-9,]*103.*")));
        // An empty string means the center holds no codes once the event has taken them.
        assertEquals("", TTPErrorCenter.Companion.sharedInstance().allErrorCodes());
    }

    @Test
    public void waterfallsSplitIntoTopTwoAndTheRest() throws Exception {
        TTPServiceManager serviceManager = AdsTestSupport.start();
        TTPIHealthEventsManager health = serviceManager.getServiceMap().getService(TTPIHealthEventsManager.class);
        health.setInterWaterfall(Arrays.asList("wf-a", "wf-b", "wf-c", "wf-d"));
        health.setRVWaterfall(Arrays.asList("wf-x"));

        // Runs the ten-second event as its timer does.
        Method tenSecondsPassed = TTPHealthEventsManager.class.getDeclaredMethod("tenSecondsPassed");
        // setAccessible lets the test call the declared method whatever its access.
        tenSecondsPassed.setAccessible(true);
        tenSecondsPassed.invoke(health);

        JSONObject event = event("session_started_initial", "wf-a");
        // The first two waterfall entries are joined with a comma as the top value, the remaining
        // two as the bottom.
        assertEquals("wf-a,wf-b", event.getString("monetizationKeyAuwInterTop"));
        assertEquals("wf-c,wf-d", event.getString("monetizationKeyAuwInterBottom"));
        assertEquals("wf-x", event.getString("monetizationKeyAuwRvTop"));
        // A one-entry list fills only the top; the bottom key is left out, not set empty.
        assertFalse(event.has("monetizationKeyAuwRvBottom"));
    }
}
