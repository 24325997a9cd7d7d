package com.privotec.ttplugins.ttpcore.common;

import android.util.Log;
import android.util.Pair;

import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.common.httpconnector.TTPHttpConnectorFactory;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;
import com.privotec.ttplugins.ttpcore.interfaces.AppsFlyer;
import com.privotec.ttplugins.ttpcore.interfaces.delegates.AttributionUnityMessenger;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPSetupListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * TTPAttribution - Handles install attribution reporting to the game and retry logic.
 * 
 * This service manages:
 * - Server-side attribution lookup with scheduled retries
 * - Setting attribution user properties in analytics
 * - Reporting attribution data to game client via Unity messenger
 */
public class TTPAttribution implements TTPSetupListener {
    private static final String TAG = TTPAttribution.class.getSimpleName();
    
    // Local storage keys for the reported attribution
    private static final String SAVED_UA_CAMPAIGN = "savedUaCampaign";
    private static final String SAVED_CAMPAIGN_NAME = "savedCampaignName";
    private static final String SAVED_MEDIA_SOURCE = "savedMediaSource";
    private static final String ATTRIBUTION_REPORTED_TO_GAME = "attributionReportedToGame";
    
    // Time thresholds
    private static final long TIME_SINCE_INSTALL_FOR_ATTRIBUTION = 24 * 60 * 60 * 1000; // 24 hours in ms
    
    // Configuration
    private final String mDomain;
    private final TTPHttpConnectorFactory mHttpConnectorFactory;
    private int mTimeout = 5; // seconds
    
    // Retry configuration
    private final ArrayList<Integer> mRetryDelaysList;
    private Timer mRetryTimer;
    private int mRetries = 0;
    
    // Services
    protected TTPGameTimeManager mGameTimeManager;
    protected TTPAppInfo mAppInfo;
    private final TTPLocalStorage mLocalStorage;
    private Analytics mAnalytics;
    private AppsFlyer mMmpService;
    
    /**
     * Registers for setup completion first, since mAnalytics and mMmpService are only filled in by
     * onSetupComplete and stay null until then.
     */
    public TTPAttribution(TTPServiceManager.ServiceMap serviceMap, TTPConfiguration config) {
        serviceMap.getService(TTPServiceManager.class).addSetupListener(this);
        
        mGameTimeManager = serviceMap.getService(TTPGameTimeManager.class);
        mAppInfo = serviceMap.getService(TTPAppInfo.class);
        
        // Parse configuration
        mDomain = config.getConfiguration("additionalConfig").optString("attributionDomain", "attribution-api.example");
        // The timeout is read in seconds and multiplied by 1000 at request time, so a configured 5
        // becomes a 5000 ms request timeout.
        mTimeout = config.getConfiguration("additionalConfig").optInt("attributionTimeout", mTimeout);
        
        // Parse retry thresholds (in seconds)
        JSONArray thresholds = config.getConfiguration("additionalConfig").optJSONArray("attributionRetryThresholds");
        if (thresholds != null && thresholds.length() > 0) {
            // The default list is built and then cleared, so only the configured values remain;
            // configured entries that are not integers become 0, meaning that retry fires without
            // delay.
            mRetryDelaysList = new ArrayList<>(Arrays.asList(20, 10, 10, 10, 10, 60, 120, 360));
            mRetryDelaysList.clear(); // Clear the defaults and use configured values
            for (int i = 0; i < thresholds.length(); i++) {
                mRetryDelaysList.add(thresholds.optInt(i));
            }
        } else {
            mRetryDelaysList = new ArrayList<>(Arrays.asList(20, 10, 10, 10, 10, 60, 120, 360));
        }
        
        mHttpConnectorFactory = serviceMap.getService(TTPHttpConnectorFactory.class);
        mLocalStorage = serviceMap.getService(TTPLocalStorage.class);
    }
    
    /**
     * Checks if it's too late to submit attribution request after identified install.
     * @return true if too late to handle deferred attribution
     */
    private boolean hasExceededInstallThreshold() {
        long installTime = mGameTimeManager.getInstallTime();
        long now = mGameTimeManager.now();
        long deltaInstallTime = now - installTime;
        
        Log.d(TAG, "hasExceededInstallThreshold: time since install: " + deltaInstallTime + " ms");
        return deltaInstallTime > TIME_SINCE_INSTALL_FOR_ATTRIBUTION;
    }
    
    /**
     * Cancels any pending retry timer.
     */
    private void cancelRetry() {
        if (mRetryTimer != null) {
            mRetryTimer.cancel();
            mRetryTimer = null;
        }
    }
    
    /**
     * Schedules a retry for attribution data lookup.
     */
    private void scheduleRetry(final AttributionUnityMessenger attributionUnityMessenger, final String mmpId) {
        // Any pending timer is cancelled first, so only one retry is ever waiting; calling this
        // again replaces the earlier schedule without resetting mRetries.
        cancelRetry();
        mRetryTimer = new Timer();
        
        // mRetries indexes the delay list directly; with the default list, retry #5 waits 60 s.
        // Once every delay has had its lookup, the run callback gives up at once.
        long deltaTimeInMilliseconds = mRetries < mRetryDelaysList.size() ? mRetryDelaysList.get(mRetries) * 1000L : 0L;
        
        // Adjust initial delay based on time since session start
        if (mRetries == 0) {
            long timeSinceSessionStart = mGameTimeManager.getTimeSinceSessionStart();
            deltaTimeInMilliseconds = Math.max(0L, deltaTimeInMilliseconds - timeSinceSessionStart);
        }
        
        Log.d(TAG, "scheduleRetry: scheduling retry #" + mRetries + " in " + deltaTimeInMilliseconds + " ms");
        
        mRetryTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // This timer has fired its only task: its thread ends here.
                cancelRetry();
                // Each delay is followed by one server lookup, so with 8 delays 8 lookups are made
                // before the not-found event is logged.
                mRetries++;
                if (mRetries <= mRetryDelaysList.size()) {
                    getAttributionData(attributionUnityMessenger, mmpId);
                } else {
                    Log.d(TAG, "getAttributionData: max retries reached, giving up");
                    if (mAnalytics != null) {
                        mAnalytics.logEvent(4L, "serverAttributionNotFound", null, false, false);
                    }
                }
            }
        }, deltaTimeInMilliseconds);
    }
    
    /**
     * Handles attribution data retrieved from the backend.
     */
    private void handleAttributionResponse(JSONObject attributionEvent, AttributionUnityMessenger attributionUnityMessenger) {
        // A null event reports nothing and does not mark the attribution as reported, so a later
        // call to handleAttributionReportToGame can still try again.
        if (attributionEvent != null) {
            // Depends on onSetupComplete having run, since mMmpService is only assigned there.
            // Missing fields default to "NA" rather than null.
            JSONObject parsedData = mMmpService.parseAttributionData(attributionEvent);
            String mediaSource = parsedData.optString("mediaSource", "NA");
            String campaign = parsedData.optString("campaign", "NA");
            String campaignId = parsedData.optString("campaignId", "NA");
            setUserProperties(mediaSource, campaign, campaignId);
            triggerMidSessionConfigFetch();
            
            mLocalStorage.setString(SAVED_UA_CAMPAIGN, campaignId);
            mLocalStorage.setString(SAVED_CAMPAIGN_NAME, campaign);
            mLocalStorage.setString(SAVED_MEDIA_SOURCE, mediaSource);
            
            // Report to game
            attributionUnityMessenger.onInstallationChanged(campaignId, campaign, mediaSource);
            // Mark attribution as reported to game so it won't be reported again
            mLocalStorage.setBoolean(ATTRIBUTION_REPORTED_TO_GAME, true);
        }
    }

    private void triggerMidSessionConfigFetch() {
        if (mAnalytics != null) {
            mAnalytics.triggerMidSessionConfigFetch(Analytics.MidSessionFetchTriggerReason.MSFTR_ATTRIBUTION);
        }
    }

    private void setUserProperties(String mediaSource, String campaignName, String campaignId) {
        Map<String, String> userProperties = new HashMap<>();
        // Prefer the campaign id, fall back to the campaign name when the id is empty
        String campaignVal = campaignId != null && !campaignId.isEmpty() ? campaignId : campaignName;
        userProperties.put("uaMediaSource", mediaSource);
        userProperties.put("uaCampaignCustomSignalValue", campaignVal);
        // For mintegral keep only the last 35 chars of the campaign value
        if (mediaSource.toLowerCase().contains("mintegral")) {
            // Only uaCampaign is truncated, never the custom signal value. Example: a 50-character
            // value keeps characters 15 to 49.
            campaignVal = campaignVal.length() > 35 ? campaignVal.substring(campaignVal.length() - 35) : campaignVal;
        }
        userProperties.put("uaCampaign", campaignVal);
        Log.d(TAG, "reportAttributionEventToFirebase:set firebase properties " + userProperties);
        if (mAnalytics != null) {
            mAnalytics.setUserProperties(userProperties);
        }
    }
    
    /**
     * Performs HTTP GET request to get attribution data.
     */
    private void getAttributionData(final AttributionUnityMessenger attributionUnityMessenger, final String mmpId) {
        Log.d(TAG, "getAttributionData: called: mmpId=" + mmpId);
        
        // With an empty domain there is no request and no retry, and nothing is reported.
        if (mDomain.isEmpty()) {
            Log.d(TAG, "getAttributionData: empty domain, cannot get attribution data");
            handleAttributionResponse(null, attributionUnityMessenger);
            return;
        }
        
        // Run in background thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                // mmpId is appended as it stands, without URL encoding.
                String endpoint = mDomain + "/attribution/gp/" + mAppInfo.getAppId() + "?mmp_id=" + mmpId;
                Pair<Integer, String> response = mHttpConnectorFactory.createHttpConnector().getData(endpoint, mTimeout * 1000, false); // timeout in ms
                
                // Only a 200 response with a body is parsed; a null response, any other status, or
                // a missing body all lead to another retry.
                if (response != null && response.first == 200 && response.second != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.second);
                        Log.d(TAG, "getAttributionData: raw response = " + response.second);
                        boolean found = jsonObject.optBoolean("found", false);
                        String statusMessage = jsonObject.optString("statusMessage", "");
                        
                        // A found response without an attributionEvent object passes null on,
                        // which ends the lookup without a report and without any further retry.
                        if (found) {
                            // Found attribution data
                            JSONObject attributionEvent = jsonObject.optJSONObject("attributionEvent");
                            Log.d(TAG, "getAttributionData: successfully got attribution data from " + mDomain + ": " + attributionEvent);
                            handleAttributionResponse(attributionEvent, attributionUnityMessenger);
                        } else {
                            // Not found yet, schedule retry
                            Log.d(TAG, "getAttributionData: no attribution data found from " + mDomain + ", status message: " + statusMessage);
                            scheduleRetry(attributionUnityMessenger, mmpId);
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "getAttributionData: failed to parse attribution data from " + mDomain + ", exception: " + e.getMessage());
                        scheduleRetry(attributionUnityMessenger, mmpId);
                    }
                } else {
                    Log.d(TAG, "getAttributionData: failed to get attribution data from " + mDomain + ", response code: " + response);
                    scheduleRetry(attributionUnityMessenger, mmpId);
                }
            }
        }).start();
    }
    
    /**
     * Reports install attribution to the game.
     * Organic installs are resolved through the attribution server with retries,
     * other installs are reported to the game immediately.
     * @param attributionUnityMessenger
     * @param mmpId
     * @param campaignId
     * @param campaign
     * @param mediaSource
     */
    public void handleAttributionReportToGame(AttributionUnityMessenger attributionUnityMessenger, String mmpId, String campaignId, String campaign, String mediaSource) {
        Log.d(TAG, "handleAttributionReportToGame: called with mmpId=" + mmpId + ", campaignId=" + campaignId + ", campaign=" + campaign + ", mediaSource=" + mediaSource);
        if (attributionUnityMessenger == null) {
            Log.d(TAG, "handleAttributionReportToGame: no messenger, cannot report attribution to game");
            return;
        }
        // The 24-hour install window is checked before the already-reported flag; either condition
        // stops the report.
        if (hasExceededInstallThreshold()) {
            Log.d(TAG, "handleAttributionReportToGame: time since install passed, will not report attribution to game");
            return; // too late to handle deferred attribution
        }
        // Also check if attribution was already reported to game
        else if (mLocalStorage.getBoolean(ATTRIBUTION_REPORTED_TO_GAME, false)) {
            Log.d(TAG, "handleAttributionReportToGame: attribution already reported to game, will not report again");
            return; // attribution already reported to game, no need to report again
        }

        // mediaSource must not be null here or equalsIgnoreCase throws. Organic installs go to the
        // server lookup; the passed campaign values are ignored.
        if (mediaSource.equalsIgnoreCase("organic"))
        {
            Log.d(TAG, "handleAttributionReportToGame: organic install, will go out to server to resolve attribution");
            // schedule an attempt to get the data from the server
            scheduleRetry(attributionUnityMessenger, mmpId);
        }
        else {
            Log.d(TAG, "handleAttributionReportToGame: calling onInstallationChanged with campaignId = " + campaignId +  ", campaignName = " + campaign + " and mediaSource = " + mediaSource);
            
            // Order matches the server path: user properties, config fetch, saved values, game
            // callback, then the reported flag.
            setUserProperties(mediaSource, campaign, campaignId);
            triggerMidSessionConfigFetch();
            
            mLocalStorage.setString(SAVED_UA_CAMPAIGN, campaignId);
            mLocalStorage.setString(SAVED_CAMPAIGN_NAME, campaign);
            mLocalStorage.setString(SAVED_MEDIA_SOURCE, mediaSource);
            // report the event to game immediately without retries
            attributionUnityMessenger.onInstallationChanged(campaignId, campaign, mediaSource);
            // Mark attribution as reported to game so it won't be reported again
            mLocalStorage.setBoolean(ATTRIBUTION_REPORTED_TO_GAME, true);
        }
    }
    
    @Override
    public void onSetupComplete(TTPServiceManager.ServiceMap serviceMap) {
        Log.d(TAG, "onSetupComplete");
        mAnalytics = serviceMap.getService(Analytics.class);
        mMmpService = serviceMap.getService(AppsFlyer.class);
    }
}
