/*
 * Checks how TTPInterstitialsConfigParser turns the shipped config files, an injected
 * additionalConfig section and a series of remote config updates into one TTPInterMode. Each test
 * builds a fresh parser with parser(). That method registers a TTPConfiguration subclass that
 * returns the given JSON for "additionalConfig" and passes every other section to the base lookup.
 * update() pushes one remote JSON into the parser and reads back the resulting mode. The parser
 * keeps remote state between calls, so tests that call update() more than once depend on the order
 * of those calls.
 */
package com.privotec.ttplugins.tt_plugins_interstitials;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration;
import com.privotec.ttplugins.ttpcore.enums.TTPInterMode;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The interstitial mode from the shipped config, additionalConfig and remote config updates. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialsConfigParserTest {

    /** A parser over the shipped config files, with this additionalConfig when given. */
    private static TTPInterstitialsConfigParser parser(String additionalConfig) {
        // TTPAppInfo needs an Activity, so Robolectric creates one and moves it through its setup
        // lifecycle.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TTPServiceManager.ServiceMap services = new TTPServiceManager.ServiceMap();
        services.addService(TTPConfiguration.class, new TTPConfiguration(new TTPAppInfo(activity)) {
            @Override
            public JSONObject getConfiguration(String name) {
                try {
                    // A null additionalConfig leaves that section to the base lookup as well, so
                    // parser(null) reflects the shipped files alone.
                    return additionalConfig != null && name.equals("additionalConfig")
                            ? new JSONObject(additionalConfig) : super.getConfiguration(name);
                } catch (Exception e) {
                    // A malformed JSON string in a test becomes an AssertionError, which fails
                    // that test at once.
                    throw new AssertionError(e);
                }
            }
        });
        return new TTPInterstitialsConfigParser(services);
    }

    private static TTPInterMode update(TTPInterstitialsConfigParser parser, String remote) throws Exception {
        parser.onRemoteConfigUpdate(remote == null ? null : new JSONObject(remote));
        return parser.getConfiguration();
    }

    @Test
    public void staticKeyWithTheModeOfAdditionalConfig() {
        assertEquals(new TTPInterMode.SingleCaching("inter-key-1"), parser(null).getConfiguration());
        // Blank entries are dropped from the waterfall, so ["a","","b"] becomes [a, b];
        // getWaterfall() returns the same filtered list.
        TTPInterstitialsConfigParser waterfall = parser("{\"interMode\":\"waterfall\",\"interstitialWaterfall\":[\"a\",\"\",\"b\"]}");
        assertEquals(new TTPInterMode.Waterfall(List.of("a", "b")), waterfall.getConfiguration());
        assertEquals(List.of("a", "b"), waterfall.getWaterfall());
        assertEquals(new TTPInterMode.PreloadCaching(5, "inter-key-1"),
                parser("{\"interMode\":\"preloadCaching\",\"admobInterPreloadNumOfAds\":9}").getConfiguration());
        // An empty waterfall cannot be used, so the parser falls back to single caching with the
        // static key.
        assertEquals(new TTPInterMode.SingleCaching("inter-key-1"),
                parser("{\"interMode\":\"waterfall\",\"interstitialWaterfall\":[]}").getConfiguration());
    }

    @Test
    public void remoteKeyAndModeOverrideTheStaticOnes() throws Exception {
        TTPInterstitialsConfigParser parser = parser(null);
        // A remote key with no mode replaces the static key under single caching.
        assertEquals(new TTPInterMode.SingleCaching("remote-key"), update(parser, "{\"interstitialsAdMobKey\":\"remote-key\"}"));
        // Without the key, the static key comes back rather than the earlier remote one.
        assertEquals(new TTPInterMode.PreloadCaching(1, "inter-key-1"),
                update(parser, "{\"interMode\":\"preloadCaching\",\"admobInterPreloadNumOfAds\":0}"));
        assertEquals(new TTPInterMode.Waterfall(List.of("r1")),
                update(parser, "{\"interMode\":\"waterfall\",\"interstitialWaterfall\":[\"r1\"]}"));
        // An unrecognised mode value falls back to single caching with the static key.
        assertEquals(new TTPInterMode.SingleCaching("inter-key-1"), update(parser, "{\"interMode\":\"other\"}"));
    }

    @Test
    public void disableKeyOrDisableAdsTurnInterstitialsOff() throws Exception {
        TTPInterstitialsConfigParser parser = parser(null);
        // The key value "disable" alone is enough to produce Disabled.
        assertEquals(TTPInterMode.Disabled.INSTANCE, update(parser, "{\"interstitialsAdMobKey\":\"disable\"}"));
        update(parser, "{\"interMode\":\"waterfall\",\"interstitialWaterfall\":[\"r1\"]}");
        assertEquals(TTPInterMode.Disabled.INSTANCE, update(parser, "{\"disableAds\":true,\"interMode\":\"waterfall\"}"));
        assertEquals(List.of(), parser.getWaterfall());
        assertEquals(new TTPInterMode.SingleCaching("inter-key-1"), update(parser, null));
    }

    @Test
    public void emptyRemoteWaterfallFallsBackToAdditionalConfigThenToSingleKey() throws Exception {
        String emptyRemote = "{\"interMode\":\"waterfall\",\"interstitialWaterfall\":[]}";
        // When the remote waterfall is empty, the additionalConfig waterfall is used; when there
        // is none, the parser falls back to the single key.
        assertEquals(new TTPInterMode.Waterfall(List.of("a")),
                update(parser("{\"interMode\":\"waterfall\",\"interstitialWaterfall\":[\"a\"]}"), emptyRemote));
        assertEquals(new TTPInterMode.SingleCaching("inter-key-1"), update(parser(null), emptyRemote));
    }
}
