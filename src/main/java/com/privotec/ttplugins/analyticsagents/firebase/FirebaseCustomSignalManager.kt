/*
 * Forwards Remote Config custom signals to Firebase and keeps a copy of every signal set since the
 * last pause, so each pause can log them as one analytics event. The constructor registers the
 * object with the app lifecycle manager, and onPaused sends that event and then empties the copy.
 * setExistingUserPropertiesIfNeeded goes through the same path once, guarded by a stored flag, to
 * turn saved user properties into signals. The analytics service must be injected through
 * setAnalyticsService; until then the pause event is skipped.
 */
package com.privotec.ttplugins.analyticsagents.firebase

import android.util.Log
import android.util.Pair
import com.google.firebase.remoteconfig.CustomSignals
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.privotec.ttplugins.analytics.LocalUserPropertyManager
import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage
import com.privotec.ttplugins.ttpcore.interfaces.Analytics
import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener
import org.json.JSONObject

class FirebaseCustomSignalManager(serviceMap: TTPServiceManager.ServiceMap) : AppLifeCycleOptionalListener() {

    private val TAG: String = "FirebaseCustomSignalManager"
    /**
     * Signals set since the last pause, keyed by signal name; a repeated key keeps only its latest
     * value.
     */
    private val currentSessionCustomSignals: HashMap<String, String> = HashMap()
    private var analytics:Analytics? = null
    private val appInfo: TTPAppInfo?
    private val localStorage: TTPLocalStorage?

    init {
        this.appInfo = serviceMap.getService(TTPAppInfo::class.java)
        this.localStorage = serviceMap.getService(TTPLocalStorage::class.java)

        // Registration is what makes onPaused fire, so the per-session event depends on this line.
        serviceMap.getService(TTPAppLifeCycleMgr::class.java).register(this)
    }

    fun setAnalyticsService(analyticsService: Analytics) {
        this.analytics = analyticsService
    }

    fun setCustomSignal(key: String, value: String) {
        Log.d(TAG, "setting current session custom signal $key:$value")
        // Each call sends a one-entry batch to Firebase rather than rebuilding the whole signal
        // set.
        FirebaseRemoteConfig.getInstance().setCustomSignals(CustomSignals.Builder().put(key, value).build())
        currentSessionCustomSignals[key] = value
    }

    fun setCustomSignals(signals: List<Pair<String,String>>) {
        Log.d(TAG, "setting current session custom signals: count = ${signals.count()}")
        val newCustomSignalsToSet = CustomSignals.Builder()
        for (pair in signals) {
            newCustomSignalsToSet.put(pair.first, pair.second)
            currentSessionCustomSignals[pair.first] = pair.second
        }
        // The whole list goes to Firebase as a single batch, after the session map has been
        // updated.
        FirebaseRemoteConfig.getInstance().setCustomSignals(newCustomSignalsToSet.build())
    }

    fun setExistingUserPropertiesIfNeeded() {
        val localStorage = localStorage
        // Runs at most once per stored flag; without local storage it never runs and never marks
        // itself done.
        if(localStorage == null || localStorage.getBoolean("ttpInitialCustomSignalsSent", false)){
            return
        }
        // appInfo must be non-null here, or the !! throws; the result is cast unchecked to string
        // keys and values.
        val existingUserProperties = LocalUserPropertyManager.getInstance(appInfo!!.activity.applicationContext)
            .getAllUserProperties() as Map<String, String>
        for (propertyKeyAndValue in existingUserProperties.entries) {
            val key = propertyKeyAndValue.key
            val value = propertyKeyAndValue.value
            Log.d(TAG, "setting existing user property as custom signal $key:$value")
            setCustomSignal(key, value)
        }
        // The flag is set only after all properties are sent, so an exception midway leaves it
        // unset for a later retry.
        this.localStorage?.setBoolean("ttpInitialCustomSignalsSent", true)
    }

    override fun onPaused() {
        Log.d(TAG, "onPaused :: $currentSessionCustomSignals")
        super.onPaused()
        sendEventAndClearCustomSignals()
    }

    private fun sendEventAndClearCustomSignals() {
        val eventParams = JSONObject()
        for(customSignal in currentSessionCustomSignals.entries) {
            eventParams.put(customSignal.key, customSignal.value)
        }
        // Also fires when the map is empty, and then logs an event with no parameters.
        analytics?.logEvent(4L, "signalsSetInSession", eventParams, false, true)
        currentSessionCustomSignals.clear()
    }
}
