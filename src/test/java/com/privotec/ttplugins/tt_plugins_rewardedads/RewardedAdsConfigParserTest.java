/*
 * Checks how TTPRewardedAdsConfigParser derives a TTPRvMode from the static "rewardedAds" and
 * "additionalConfig" sections and from remote updates. parser() registers a TTPConfiguration whose
 * getConfiguration serves the first string for "rewardedAds" and the second for every other
 * section name. Remote updates then change the parser's state, which each test reads back with
 * getConfiguration() after every step.
 */
package com.privotec.ttplugins.tt_plugins_rewardedads;

import static org.junit.Assert.assertEquals;

import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration;
import com.privotec.ttplugins.ttpcore.enums.TTPRvMode;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The rewarded ads modes derived from the static sections and remote config updates. */
@RunWith(RobolectricTestRunner.class)
public class RewardedAdsConfigParserTest {
    /**
     * The static AdMob key "k", used as the rewardedAds section.
     */
    private static final String KEY = "{\"rewardedAdsAdMobKey\":\"k\"}";
    /**
     * The blank middle entry is there to check that empty keys are dropped.
     */
    private static final String WATERFALL = "{\"rvMode\":\"waterfall\",\"rewardedAdsWaterfall\":[\"a\",\"\",\"b\"]}";

    /** A parser over these "rewardedAds" and "additionalConfig" sections. */
    private static TTPRewardedAdsConfigParser parser(String rewardedAds, String additionalConfig) {
        TTPServiceManager.ServiceMap serviceMap = new TTPServiceManager.ServiceMap();
        // No TTPAppInfo is passed, because getConfiguration is overridden for every section name.
        serviceMap.addService(TTPConfiguration.class, new TTPConfiguration(null) {
            @Override
            public JSONObject getConfiguration(String name) {
                try {
                    return new JSONObject(name.equals("rewardedAds") ? rewardedAds : additionalConfig);
                } catch (JSONException e) {
                    // A malformed test JSON surfaces as an unchecked exception, so the override
                    // needs no throws clause.
                    throw new IllegalArgumentException(e);
                }
            }
        });
        return new TTPRewardedAdsConfigParser(serviceMap);
    }

    @Test
    public void staticKeyTakesTheAdditionalConfigWaterfallAndNoKeyDisables() {
        // A static key combined with an additionalConfig waterfall gives Waterfall([a, b], "k"),
        // with the blank entry removed.
        assertEquals(new TTPRvMode.Waterfall(List.of("a", "b"), "k"), parser(KEY, WATERFALL).getConfiguration());
        // Without a static key the mode is Disabled, even though a waterfall is configured.
        assertEquals(new TTPRvMode.Disabled(""), parser("{}", WATERFALL).getConfiguration());
    }

    @Test
    public void remoteKeyAndModeOverrideUntilAnUpdateWithoutThem() throws JSONException {
        TTPRewardedAdsConfigParser parser = parser(KEY, "{}");
        parser.onRemoteConfigUpdate(new JSONObject(
                "{\"rewardedAdsAdMobKey\":\"r\",\"rvMode\":\"preloadCaching\",\"admobRvPreloadNumOfAds\":9}"));
        // The remote key replaces "k", and a preload count of 9 is capped at 5.
        assertEquals(new TTPRvMode.PreloadCaching(5, "r"), parser.getConfiguration());
        // An empty update discards the remote key and mode and returns to single caching with the
        // static key.
        parser.onRemoteConfigUpdate(new JSONObject("{}"));
        assertEquals(new TTPRvMode.SingleCaching("k"), parser.getConfiguration());
    }

    @Test
    public void disableKeyAndDisableAdsTurnRewardedAdsOff() throws JSONException {
        TTPRewardedAdsConfigParser parser = parser(KEY, WATERFALL);
        parser.onRemoteConfigUpdate(new JSONObject("{\"rewardedAdsAdMobKey\":\"disable\"}"));
        // The "disable" key value yields Disabled carrying that value.
        assertEquals(new TTPRvMode.Disabled("disable"), parser.getConfiguration());
        parser.onRemoteConfigUpdate(new JSONObject("{\"disableAds\":true}"));
        assertEquals(new TTPRvMode.Disabled("k"), parser.getConfiguration());
        assertEquals(List.of(), parser.getWaterfall());
    }

    @Test
    public void emptyRemoteWaterfallFallsBackToAdditionalConfigThenToSingleCaching() throws JSONException {
        // A remote waterfall holding only a blank entry counts as empty. The parser falls back to
        // the additionalConfig waterfall when there is one, and otherwise to single caching.
        JSONObject remote = new JSONObject("{\"rvMode\":\"waterfall\",\"rewardedAdsWaterfall\":[\"\"]}");
        TTPRewardedAdsConfigParser withLocal = parser(KEY, WATERFALL);
        withLocal.onRemoteConfigUpdate(remote);
        assertEquals(new TTPRvMode.Waterfall(List.of("a", "b"), "k"), withLocal.getConfiguration());
        TTPRewardedAdsConfigParser withoutLocal = parser(KEY, "{}");
        withoutLocal.onRemoteConfigUpdate(remote);
        assertEquals(new TTPRvMode.SingleCaching("k"), withoutLocal.getConfiguration());
    }
}
