package com.privotec.ttplugins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.privotec.ttplugins.analytics.TTPAnalyticsImpl;
import com.privotec.ttplugins.privacysettings.TTPPrivacySettingsImpl;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.interfaces.PrivacySettings;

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
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TTPServiceManager serviceManager = new TTPServiceManager(activity);
        idle();
        return serviceManager;
    }

    /** The game records the user's answer; the main looper then runs mediation's start. */
    public static void recordConsent(TTPServiceManager serviceManager, boolean given, boolean inEU, boolean ccpa) {
        ((TTPPrivacySettingsImpl) serviceManager.getServiceMap().getService(PrivacySettings.class))
                .setConsent(given, false, inEU, ccpa, "1", false);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** "eventName {params}" for each event logged so far. */
    public static List<String> analyticsEvents() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(TTPAnalyticsImpl.TAG)) {
            events.add(item.msg);
        }
        return events;
    }
}
