/*
 * Sends two analytics health events after a session starts, one at ten seconds and one at one
 * minute, each carrying a snapshot of remote-config, consent, connectivity, error, purchase,
 * pop-up and monetization state. Callers push most of that state in through the setters, while the
 * service references stay null until the service manager's setup listener fills them. That
 * listener also starts the first pair of timers, and a resume into a new session starts them again
 * only when clickHealthEventOnNewSession is on. Each start cancels the previous timer, so at most
 * one pending pair runs. Each event drains the shared error center.
 */
package com.privotec.ttplugins.ttpcore

import android.util.Log
import com.google.common.annotations.VisibleForTesting
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration
import com.privotec.ttplugins.ttpcore.common.TTPConnectivityManager
import com.privotec.ttplugins.ttpcore.common.TTPErrorCenter
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage
import com.privotec.ttplugins.ttpcore.interfaces.Analytics
import com.privotec.ttplugins.ttpcore.interfaces.Billing
import com.privotec.ttplugins.ttpcore.interfaces.PrivacySettings
import com.privotec.ttplugins.ttpcore.interfaces.TTPIHealthEventsManager
import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger
import org.json.JSONObject
import java.util.Timer
import java.util.TimerTask
import kotlin.math.min

class TTPHealthEventsManager(serviceMap: TTPServiceManager.ServiceMap, configuration: TTPConfiguration) : TTPIHealthEventsManager {

    companion object {
        private const val TAG = "TTPHealthEventsManager"
        /**
         * Both delays count from the moment startEventTimers schedules, not from each other, so
         * the second event fires about 50 seconds after the first.
         */
        private const val TEN_SECONDS = 10 * 1000L // 10 seconds in milliseconds
        private const val ONE_MINUTE = 60 * 1000L // 60 seconds in milliseconds
    }

    /**
     * These six stay null until the setup listener runs; events built before then fall back to
     * defaults such as "offline", 0 and false.
     */
    private var analytics: Analytics? = null
    private var billing: Billing? = null
    private var privacy: PrivacySettings? = null
    private var unityMessenger: TTPUnityMessenger? = null
    private var localStorage: TTPLocalStorage? = null
    private var connectivityManager: TTPConnectivityManager? = null

    /**
     * Read once from additionalConfig at construction; later config changes do not affect resume
     * handling.
     */
    private var clickHealthEventOnNewSession: Boolean
    private var hasMidSessionConfig: Boolean = false
    private var interKey: String = ""
    private var rvKey: String = ""
    private var bannersKey: String = ""
    private var appOpenKey: String = ""
    /**
     * -1 means no setter call has happened yet; clokTimeoutStatus reports it as "null", distinct
     * from "yes" (1) and "no" (0).
     */
    private var clokTimeoutReached: Int = -1
    private var clokRemoteConfigReceived: String = ""
    // Replaced whole by the setters, so the timer thread always reads a complete list.
    @Volatile private var interWaterfall: List<String> = listOf()
    @Volatile private var rvWaterfall: List<String> = listOf()
    /**
     * Sent as at most two 100-character slices of its JSON text, built by
     * dividePopUpConfigIntoChunks.
     */
    private var popUpMgrConfiguration: JSONObject = JSONObject()

    /**
     * A Timer runs its tasks on its own thread, so the generators below read fields written by
     * setters on other threads.
     */
    private var timerInstance: Timer? = null

    init {
        Log.d(TAG, "init::")
        val additionalConfig: JSONObject = serviceMap.getService(TTPConfiguration::class.java).getConfiguration("additionalConfig")
        clickHealthEventOnNewSession = additionalConfig.optBoolean("clickHealthEventOnNewSession", false)

        serviceMap.getService(TTPServiceManager::class.java).addSetupListener{serviceMap: TTPServiceManager.ServiceMap ->
            analytics = serviceMap.getService(Analytics::class.java)
            billing =  serviceMap.getService(Billing::class.java)
            privacy =  serviceMap.getService(PrivacySettings::class.java)
            unityMessenger =  serviceMap.getService(TTPUnityMessenger::class.java)
            localStorage = serviceMap.getService(TTPLocalStorage::class.java)
            connectivityManager = serviceMap.getService(TTPConnectivityManager::class.java)
            Log.d(TAG, "init:: onSetupComplete")
            // Runs only after every service above is assigned, so the first pair of events sees
            // the real services.
            startEventTimers()
        }

        serviceMap.getService(TTPAppLifeCycleMgr::class.java).register(object : AppLifeCycleOptionalListener() {
            override fun onResume(sessionState: TTPSessionMgr.SessionState) {
                if (sessionState == TTPSessionMgr.SessionState.NEW_SESSION && clickHealthEventOnNewSession) {
                    Log.d(TAG, "onResume:: sessionState: $sessionState")
                    startEventTimers()
                }
            }
        })
    }

    private fun startEventTimers() {
        Log.d(TAG, "startEventTimers::")
        // getTimerInstance cancels the earlier timer first, so a new session drops any event still
        // pending from the last one instead of sending it twice.
        getTimerInstance()?.apply {
            schedule(object : TimerTask() {
                override fun run() {
                    tenSecondsPassed()
                }
            }, TEN_SECONDS)
            schedule(object : TimerTask() {
                override fun run() {
                    oneMinutePassed()
                }
            }, ONE_MINUTE)
        }
    }

    /**
     * The return type is nullable, but the function always assigns and returns a fresh Timer. A
     * cancelled Timer cannot accept new tasks, which is why it is replaced rather than reused.
     */
    private  fun getTimerInstance(): Timer? {
        with(timerInstance) {
            this?.cancel()
            this?.purge()
        }
        timerInstance = Timer()
        return timerInstance
    }

    private fun tenSecondsPassed() {
        Log.d(TAG, "tenSecondsPassed::")
        val eventParams = generateEventParams()
        analytics?.logEvent(4, "session_started_initial", eventParams, false, true)
    }

    private fun oneMinutePassed() {
        Log.d(TAG, "oneMinutePassed::")
        val eventParams = generateEventParams()
        analytics?.logEvent(4, "session_started_2nd_try", eventParams, false, true)
    }

    @VisibleForTesting
    private fun generateEventParams(): JSONObject {
        val eventParams = JSONObject()
        eventParams.put("activeFirebaseRemoteConfigs", hasActiveFirebaseRemoteConfig())
        eventParams.put("clokRemoteConfigReceived", clokRemoteConfigReceived)
        eventParams.put("clokTimeoutStatus", clokTimeoutStatus())
        eventParams.put("tcfString", privacy?.consentTCFStringFromSharedPreferences)
        eventParams.put("onlineStatus", getOnlineStatus())
        // Each call clears the error center, so the one-minute event carries only codes recorded
        // after the ten-second event.
        eventParams.put("errorLog", getErrorLogAndCleanCodes())

        // A missing billing service reports 0 for both flags, the same as "not purchased".
        eventParams.put("noAdsStatus", billing?.let { if (it.isNoAdsItemPurchased) 1 else 0 } ?: 0)
        eventParams.put("subscriptionStatus", billing?.let { if (it.isSubscriptionActive) 1 else 0 } ?: 0)


        dividePopUpConfigIntoChunks().forEach { (key, value) ->
            eventParams.put(key, value)
        }

        getMonetizationEventDict().forEach { (key, value) ->
            eventParams.put(key, value)
        }

        return eventParams
    }

    private fun getErrorLogAndCleanCodes(): String {
        // Codes recorded between the read and the clear are dropped without being reported.
        val errorLog = TTPErrorCenter.sharedInstance().allErrorCodes()
        TTPErrorCenter.sharedInstance().clear()
        return errorLog
    }

    private fun getOnlineStatus(): String {
        // A null manager or any status other than WiFi or WWAN reports "offline".
        return when (connectivityManager?.connectionStatus) {
            TTPConnectivityManager.NetworkStatus.ReachableViaWiFi -> "online_wifi"
            TTPConnectivityManager.NetworkStatus.ReachableViaWWAN -> "online_cellular"
            else -> "offline"
        }
    }


    private fun getMonetizationEventDict(): Map<String, String> {
        val eventParams = HashMap<String, String>()

        // Unset keys still produce the entry: with both empty the value is ",", and with "i1" and
        // "r1" it is "i1,r1".
        eventParams["monetizationKeyInterRV"] = "$interKey,$rvKey"
        eventParams["monetizationkeyBannerAppopen"] = "$bannersKey,$appOpenKey"

        getWaterfallMap(interWaterfall, "monetizationKeyAuwInterTop", "monetizationKeyAuwInterBottom").forEach {
            eventParams[it.key] = it.value
        }

        getWaterfallMap(rvWaterfall, "monetizationKeyAuwRvTop", "monetizationKeyAuwRvBottom").forEach {
            eventParams[it.key] = it.value
        }

        return eventParams
    }

    /**
     * Splits a waterfall into its first two entries and the rest. For example, [A,B,C,D] gives top
     * "A,B" and bottom "C,D"; [A] gives only top "A"; an empty list gives an empty map, so neither
     * key appears in the event.
     */
    private fun getWaterfallMap(
        waterfall: List<String>,
        topKey: String,
        bottomKey: String
    ): Map<String, String> {
        var topKeyString = ""
        var bottomKeyString = ""
        val outputMap = mutableMapOf<String, String>()

        if (waterfall.isNotEmpty()) {
            val waterfallSize = waterfall.size
            val indexLen = min(2, waterfallSize)
            val highestEcpm = waterfall.subList(0, indexLen)
            // Null when the list has two or fewer entries, which keeps the bottom key out of the
            // map.
            val lowestEcpm = if (waterfallSize > indexLen) waterfall.subList(indexLen, waterfallSize) else null
            if (highestEcpm.isNotEmpty()) {
                topKeyString = highestEcpm.joinToString(",")
                outputMap[topKey] = topKeyString
            }
            if (lowestEcpm != null && lowestEcpm.isNotEmpty()) {
                bottomKeyString = lowestEcpm.joinToString(",")
                outputMap[bottomKey] = bottomKeyString
            }

        }

        return outputMap
    }

    /**
     * Example: a 250-character JSON text gives popUpMgrService_1 as characters 0–99 and
     * popUpMgrService_2 as 100–199, and the last 50 are not sent. An empty object "{}" gives a
     * single chunk "{}".
     */
    private fun dividePopUpConfigIntoChunks(): Map<String, String> {
        Log.d(TAG, "dividePopUpConfigIntoChunks:: forConfig: $popUpMgrConfiguration")
        val maxLength = 100 // 100 symbols per chunk
        val result = HashMap<String, String>()
        val jsonString = popUpMgrConfiguration.toString()
        var startIndex = 0
        var index = 1
        while (startIndex < jsonString.length && index <= 2) {
            // Takes the smaller of 100 and the remaining length, so the last slice never runs past
            // the end of the string.
            val endIndex = min(maxLength, jsonString.length - startIndex) + startIndex
            val key = "popUpMgrService_$index"
            val value = jsonString.substring(startIndex, endIndex)
            result[key] = value
            startIndex = endIndex
            index++
        }
        return result
    }

    private fun clokTimeoutStatus(): String {
        return when (clokTimeoutReached) {
            0 -> "no"
            1 -> "yes"
            else -> "null"
        }
    }

    private fun hasActiveFirebaseRemoteConfig(): Boolean {
        Log.d(TAG, "hasActiveFirebaseRemoteConfig::")
        // A mid-session config counts as active regardless of local storage. Otherwise only the
        // key's presence matters, and a missing storage service reports false.
        if (hasMidSessionConfig) {
            Log.d(TAG, "hasActiveFirebaseRemoteConfig:: has mid session config return true")
            return true
        }

        return localStorage?.hasKey("lastGoodConfigWasLoadedFromThisFirebaseConfig") ?: false
    }

    override fun setInterKey(key: String) {
        interKey = key
    }

    override fun setRvKey(key: String) {
        rvKey = key
    }

    override fun setBannersKey(key: String) {
        bannersKey = key
    }

    override fun setAppOpenKey(key: String) {
        appOpenKey = key
    }

    override fun setInterWaterfall(waterfall: List<String>) {
        // The setter stores a fresh ArrayList, so later changes to the caller's list do not reach
        // the timer thread, and the volatile write publishes the new list whole.
        interWaterfall = ArrayList(waterfall)
    }

    override fun setRVWaterfall(waterfall: List<String>) {
        rvWaterfall = ArrayList(waterfall)
    }

    override fun setClokTimeoutReached(clokTimeoutReached: Boolean) {
        // Stored as 1 or 0 so that -1 can still mean "never set".
        this.clokTimeoutReached = if (clokTimeoutReached) 1 else 0
    }

    override fun setClokRemoteConfigReceived(clokRemoteConfigReceived: String) {
        this.clokRemoteConfigReceived = clokRemoteConfigReceived
    }

    override fun setHasMidSessionConfig(hasMidSessionConfig: Boolean) {
        this.hasMidSessionConfig = hasMidSessionConfig
    }

    override fun setPopUpMgrConfig(config: JSONObject) {
        popUpMgrConfiguration = config
    }
}
