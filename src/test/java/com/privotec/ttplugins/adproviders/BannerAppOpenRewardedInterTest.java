/*
 * Robolectric tests that start the SDK, record consent, wait for mediation, and then drive the
 * banner, app open and rewarded interstitial providers taken from TTPAdProvider. A dynamic proxy
 * implements each game listener interface and records its calls in calls, while analytics events
 * are counted by name. Assertions combine those records with MaxAdView fields and the Amazon bid
 * requests that were sent. Static failure and request lists are cleared before each test because
 * they are shared across tests.
 */
package com.privotec.ttplugins.adproviders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazon.device.ads.DTBAdRequest;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdk;
import com.privotec.ttplugins.AdsTestSupport;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdProvider;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAppOpenListener;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAppOpenProvider;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPBannersAdProvider;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPBannersListener;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedInterstitialsListener;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedInterstitialsProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** Banners, app open ads and rewarded interstitials from the SDK's start. */
@RunWith(RobolectricTestRunner.class)
public class BannerAppOpenRewardedInterTest {
    /**
     * Every call on any proxied listener, in order, stored as "method" or "method:firstArg"; the
     * list starts empty in each test because JUnit creates a new instance for every test method.
     */
    private final List<String> calls = new ArrayList<>();
    private TTPServiceManager serviceManager;
    private TTPAdProvider adProvider;

    @Before
    public void setUp() {
        // Both lists are static, so a failing unit or a sent bid from an earlier test would
        // otherwise leak into this one.
        AppLovinSdk.failingAdUnitIds.clear();
        DTBAdRequest.sentRequests.clear();
        serviceManager = AdsTestSupport.start();
        adProvider = serviceManager.getServiceMap().getService(TTPAdProvider.class);
    }

    /**
     * recordConsent already waits up to 5 s; this loop waits up to about 3 s more and then fails
     * the test if mediation is still not up.
     */
    private void consentAndWaitForMediation() throws InterruptedException {
        AdsTestSupport.recordConsent(serviceManager, true, true, false);
        for (int i = 0; i < 300 && !adProvider.isMediationInitiated(); i++) {
            Thread.sleep(10);
            AdsTestSupport.idle();
        }
        assertTrue(adProvider.isMediationInitiated());
    }

    /** The game's listener: records "method" or "method:firstArg". */
    private <T> T listener(Class<T> type) {
        // The handler returns null for every method, so it suits only listener methods returning
        // void or an object; args is null for a method with no parameters, giving just the name,
        // for example onAdClicked.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, args) -> {
            calls.add(m.getName() + (args == null ? "" : ":" + args[0]));
            return null;
        }));
    }

    /**
     * The space after eventName keeps longer names with the same start from matching; part further
     * narrows the match to events whose text contains it.
     */
    private static long count(String eventName, String part) {
        return AdsTestSupport.analyticsEvents().stream()
                .filter(e -> e.startsWith(eventName + " ") && e.contains(part)).count();
    }

    /**
     * Mediation must be up before the provider is fetched; the listener, ad key and sizes are then
     * set before initBanners(false), which gives every banner test the same starting point.
     */
    private TTPBannersAdProvider initBanners() throws InterruptedException {
        consentAndWaitForMediation();
        TTPBannersAdProvider banners = adProvider.getBannersAdProvider();
        banners.setListener(listener(TTPBannersListener.class));
        banners.setAdKey("banner-key");
        banners.calculateBannerSizes(false);
        banners.initBanners(false);
        return banners;
    }

    @Test
    public void bannerLoadsWhileShownIsClickedAndFollowsAnAdUnitChange() throws Exception {
        TTPBannersAdProvider banners = initBanners();
        // The second value of the real banner size reads 50 after calculateBannerSizes(false).
        assertEquals(50, (int) banners.getRealBannerSize().second);
        banners.requestBanner();
        banners.notifyShow();
        // Idling runs the posted load, so the loaded callback and one impression for the shown
        // banner are both in by the next checks.
        AdsTestSupport.idle();
        assertTrue(calls.contains("onAdLoaded:max-applovin"));
        assertEquals(1, count("Banner Ad Impression", ""));
        MaxAdView view = (MaxAdView) banners.getAdView();
        // autoRefresh is on while the banner is shown and is switched off by notifyHide.
        assertTrue(view.autoRefresh);
        view.performClick();
        assertTrue(calls.contains("onAdClicked"));
        assertEquals(1, count("Banner Ad Click", ""));
        banners.notifyHide();
        assertFalse(view.autoRefresh);

        banners.notifyShow();
        // Shown again, then switched to banner-key-2 and rebuilt with initBanners(true): the view
        // takes the new unit, the listener gets disablePendingResponse, and a second impression is
        // logged.
        banners.setAdKey("banner-key-2");
        banners.initBanners(true);
        AdsTestSupport.idle();
        assertEquals("banner-key-2", ((MaxAdView) banners.getAdView()).getAdUnitId());
        assertTrue(calls.contains("disablePendingResponse"));
        assertEquals(2, count("Banner Ad Impression", ""));
    }

    @Test
    public void bannerLoadedWhileHiddenLogsItsImpressionOnTheNextShowOnly() throws Exception {
        TTPBannersAdProvider banners = initBanners();
        banners.requestBanner();
        AdsTestSupport.idle();
        // Loaded while hidden gives no impression; the first show logs one, and the later hide and
        // show add none, so the count stays at 1.
        assertEquals(0, count("Banner Ad Impression", ""));
        banners.notifyShow();
        banners.notifyHide();
        banners.notifyShow();
        assertEquals(1, count("Banner Ad Impression", ""));
    }

    @Test
    public void amazonBidIsAskedBeforeTheFirstBannerRequestOnly() throws Exception {
        TTPBannersAdProvider banners = initBanners();
        // MAX now fails loads for banner-key, so the first request ends in "No fill".
        AppLovinSdk.failingAdUnitIds.add("banner-key");
        banners.requestBanner();
        AdsTestSupport.idle();
        // One Amazon bid was sent and its response was attached to the view under
        // amazon_ad_response.
        assertEquals(1, DTBAdRequest.sentRequests.size());
        assertTrue(((MaxAdView) banners.getAdView()).localExtraParameters.containsKey("amazon_ad_response"));
        assertTrue(calls.contains("onAdFailedToLoad:No fill"));

        // With the failure cleared, the second request loads, but no second bid is sent: the count
        // is still 1.
        AppLovinSdk.failingAdUnitIds.clear();
        banners.requestBanner();
        AdsTestSupport.idle();
        assertEquals(1, DTBAdRequest.sentRequests.size());
        assertTrue(calls.contains("onAdLoaded:max-applovin"));
    }

    @Test
    public void appOpenLoadsAfterMediationInitThenShowsAndCloses() throws Exception {
        TTPAppOpenProvider appOpen = adProvider.getAppOpenProvider();
        appOpen.setListener(listener(TTPAppOpenListener.class));
        // The app open provider reports that it waits for mediation init, so its load is
        // registered as a callback that runs once mediation is up.
        assertTrue(appOpen.shouldWaitForMediationInit());
        adProvider.register(() -> appOpen.loadAd("app-open-key", false, true));
        consentAndWaitForMediation();
        AdsTestSupport.idle();
        assertTrue(appOpen.loaded());
        assertEquals(1, count("adRequest", "appOpen"));
        appOpen.show();
        AdsTestSupport.idle();
        // The ILRD argument varies, so it is cut down to its prefix before the exact order of the
        // calls is compared.
        assertEquals(List.of("onAdLoaded:max-applovin", "onILRD:", "onAdShown:max-applovin", "onAdClosed:max-applovin"),
                calls.stream().map(c -> c.startsWith("onILRD:") ? "onILRD:" : c).toList());
        assertEquals(1, count("custom_ad_impression", "appOpen"));
        // Showing uses up the loaded ad, so loaded() is false afterwards.
        assertFalse(appOpen.loaded());
    }

    @Test
    public void appOpenPreloadOfZeroTurnsPreloadingOff() throws Exception {
        consentAndWaitForMediation();
        TTPAppOpenProvider appOpen = adProvider.getAppOpenProvider();
        appOpen.setPreloadNumberOfAds(2);
        appOpen.loadAd("app-open-key", false, true);
        // With a preload count of 2, loadAd logs no adRequest; after it is set to 0, the same call
        // logs one, taking the count from 0 to 1.
        assertEquals(0, count("adRequest", "appOpen"));
        appOpen.setPreloadNumberOfAds(0);
        appOpen.loadAd("app-open-key", false, true);
        assertEquals(1, count("adRequest", "appOpen"));
    }

    @Test
    public void rewardedInterstitialSendsItsRequestAndNeverLoads() throws Exception {
        consentAndWaitForMediation();
        TTPRewardedInterstitialsProvider rewardedInter = adProvider.getRewardedInterstitialsProvider();
        rewardedInter.setListener(listener(TTPRewardedInterstitialsListener.class));
        rewardedInter.loadAd("ri-key");
        AdsTestSupport.idle();
        // One adRequest is logged, yet loaded() stays false, and show then reaches no listener
        // method, so calls stays empty.
        assertEquals(1, count("adRequest", "rewardedInterstitial"));
        assertFalse(rewardedInter.loaded());
        rewardedInter.show("menu");
        AdsTestSupport.idle();
        assertTrue(calls.isEmpty());
    }
}
