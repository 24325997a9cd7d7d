package com.privotec.ttplugins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.privotec.ttplugins.analytics.TTPAnalyticsImpl;
import com.privotec.ttplugins.privacysettings.TTPPrivacySettingsImpl;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.interfaces.PrivacySettings;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Starts the ads SDK as the game does and reads what reaches the analytics log. */
public final class AdsTestSupport {
    private AdsTestSupport() {
    }

    /** The game's activity, resumed, and the service manager created with it. */
    public static TTPServiceManager start() {
        // setup() takes the activity through create, start and resume, as the game's would be.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TTPServiceManager serviceManager = new TTPServiceManager(activity);
        // The remote config load at setup finishes on a download thread: wait for its result.
        for (int i = 0; i < 250 && analyticsEvents().stream().noneMatch(e -> e.startsWith("remoteConfigUpdate ")); i++) {
            sleep(20);
            idle();
        }
        return serviceManager;
    }

    /**
     * The game records the user's answer; the main looper then runs until mediation, which starts on
     * a worker thread, is initialised.
     */
    public static void recordConsent(TTPServiceManager serviceManager, boolean given, boolean inEU, boolean ccpa) {
        ((TTPPrivacySettingsImpl) serviceManager.getServiceMap().getService(PrivacySettings.class))
                .setConsent(given, false, inEU, ccpa, "1", false);
        TTPAdProvider adProvider = serviceManager.getServiceMap().getService(TTPAdProvider.class);
        // Waits at most 5 s; a do-while idles the looper at least once even when mediation is
        // already up.
        long end = System.currentTimeMillis() + 5000;
        do {
            idle();
            sleep(5);
        } while (!adProvider.isMediationInitiated() && System.currentTimeMillis() < end);
        // Runs whatever the init callback posted after the flag turned true.
        idle();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Wrapped so callers need not declare InterruptedException.
            throw new RuntimeException(e);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** "eventName {params}" for each event logged so far. */
    public static List<String> analyticsEvents() {
        List<String> events = new ArrayList<>();
        // Each message logged under the analytics tag is one event string.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(TTPAnalyticsImpl.TAG)) {
            events.add(item.msg);
        }
        return events;
    }
}
