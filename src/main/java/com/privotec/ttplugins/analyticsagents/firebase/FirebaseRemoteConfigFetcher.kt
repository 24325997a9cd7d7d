/*
 * Loads Firebase Remote Config and hands the resulting key-value JSON to a listener. startLoad
 * picks the path: a normal LOAD applies the fetch settings first, while RELOAD and MIDSESSION go
 * straight to loadConfig. loadConfig installs bundled defaults and reports the current values
 * before fetching. It then fetches and activates, passes the merged config to the listener with an
 * error or null, and reports the elapsed time in seconds. Values that come only from static
 * fallbacks are left out, and strings are converted to JSON objects, booleans or numbers where
 * they parse.
 */
package com.privotec.ttplugins.analyticsagents.firebase

import android.util.Log
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue
import com.google.firebase.remoteconfig.get
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.common.TTPBreadCrumbs
import com.privotec.ttplugins.ttpcore.common.TTPFileUtils
import com.privotec.ttplugins.ttpcore.common.TTPUtils
import com.privotec.ttplugins.ttpcore.interfaces.Analytics
import com.privotec.ttplugins.ttpcore.stopwatch.Stopwatch
import org.json.JSONException
import org.json.JSONObject

class FirebaseRemoteConfigFetcher(private val serviceMap: TTPServiceManager.ServiceMap, private val appInfo: TTPAppInfo, private val listener: FirebaseRemoteConfigFetcherListener, private val hasMidSessionConfigEnabled: Boolean){

    private val firebaseRemoteConfig: FirebaseRemoteConfig

    companion object{
        private const val TAG = "FirebaseRemoteConfigFetcher"
        /**
         * 10*60 = 600 seconds, used only when neither debug mode nor mid-session config is on.
         */
        private const val MINIMUM_FETCH_INTERVAL_IN_SECONDS: Long = 10*60
        private const val FETCH_TIMEOUT_IN_SECONDS: Long = 10

        /**
         * Falls back to an empty JSONObject when TTPAppInfo is missing or the bundled defaults
         * file gives nothing.
         */
        fun getDefaultConfig(serviceMap: TTPServiceManager.ServiceMap): JSONObject {
            val fileUtils = TTPFileUtils()
            val appInfo: TTPAppInfo? = serviceMap.getService(TTPAppInfo::class.java)
            var config: JSONObject? = null
            if(appInfo != null) {
                config = fileUtils.getConfiguration("ttpGameConfig/keyvalue/defaults.json", appInfo)
                if (config != null) {
                    return config
                }
            }
            return JSONObject()
        }
    }

    init{
        this.firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
    }

    /**
     * Only LOAD sets the fetch settings; the other reasons reuse whatever settings are already in
     * place.
     */
    fun startLoad(reason: FirebaseRemoteConfigFetchReason){
        when (reason){
            FirebaseRemoteConfigFetchReason.LOAD -> {
                Log.d(TAG, "startLoad:: normal config load")
                setConfigSettings { success ->
                    if (success) {
                        loadConfig(reason)
                    } else {
                        // When the settings cannot be applied, nothing is fetched and the listener
                        // gets the values already present, with an error.
                        sendConfigToListener(reason, Analytics.RemoteConfigError.RC_FETCH_ACTIVATION)
                    }
                }
            }
            FirebaseRemoteConfigFetchReason.RELOAD -> {
                Log.d(TAG, "startLoad:: force reload (new session on resume).")
                loadConfig(reason)
            }
            FirebaseRemoteConfigFetchReason.MIDSESSION -> {
                Log.d(TAG, "startLoad:: mid-session load")
                loadConfig(reason)
            }
        }
    }

    private fun sendConfigToListener(reason: FirebaseRemoteConfigFetchReason, error: Analytics.RemoteConfigError?){
        val config = getFirebaseConfigAsJson()
        listener.onConfigUpdate(config, reason, error)
    }

    /**
     * Static-source keys get a null value, and org.json's put with null removes the key, so they
     * are absent from the result.
     */
    private fun getFirebaseConfigAsJson(): JSONObject {
        val rootObject = JSONObject()
        val configValues = firebaseRemoteConfig.all
        for (configValue in configValues.entries){
            rootObject.put(configValue.key, getValueNotStatic(configValue.key)?.asCorrectObject())
        }
        return rootObject
    }

    private fun getValueNotStatic(key: String): FirebaseRemoteConfigValue? {
        val configValue: FirebaseRemoteConfigValue = firebaseRemoteConfig[key]
        var nonStaticValue: FirebaseRemoteConfigValue? = configValue
        // A static value means neither a fetched value nor a default exists for the key.
        if (configValue.source == FirebaseRemoteConfig.VALUE_SOURCE_STATIC)
            nonStaticValue = null
        return nonStaticValue
    }

    private fun loadConfig(reason: FirebaseRemoteConfigFetchReason){
        Log.d(TAG, "loadConfig::")
        setDefaultConfig()

        // The listener sees defaults and the last activated values before the network fetch
        // starts.
        listener.configPreFetch(getFirebaseConfigAsJson())

        val rcStart = TTPUtils.nowInMillis()
        TTPBreadCrumbs.writeBreadCrumb("remoteConfigStartDownload:")
        Stopwatch.getStopwatchInstance().start("RCFetch")
        Stopwatch.getStopwatchInstance().start("RCTotal")
        firebaseRemoteConfig.fetch().addOnCompleteListener { task ->
            synchronized(this) {
                if (task.isSuccessful) {
                    firebaseRemoteConfig.activate().addOnCompleteListener { task2 ->
                        Stopwatch.getStopwatchInstance().stop("RCFetch")
                        Log.d(TAG, "loadConfig:: remote config activated.")

                        if (task2.isSuccessful) {
                            TTPBreadCrumbs.writeBreadCrumb("remoteConfigDownloaded")
                        } else {
                            TTPBreadCrumbs.writeBreadCrumb("remoteConfigActivationFailed")
                        }

                        // The error is null only when activation succeeded; a failed activation
                        // still delivers the config present at that point.
                        sendConfigToListener(reason, if(task2.isSuccessful){null} else Analytics.RemoteConfigError.RC_FETCH_ACTIVATION)

                        val rcEnd = TTPUtils.nowInMillis()
                        // Milliseconds become fractional seconds, for example 2500 ms becomes 2.5.
                        val rcDuration = (rcEnd - rcStart) / 1000.0
                        listener.onConfigFetchFinished(rcDuration, task2.isSuccessful, null)
                    }
                } else {
                    TTPBreadCrumbs.writeBreadCrumb("remoteConfigFetchFailed")
                    sendConfigToListener(reason, Analytics.RemoteConfigError.RC_FETCH_ACTIVATION)
                    val rcEnd = TTPUtils.nowInMillis()
                    val rcDuration = (rcEnd - rcStart) / 1000.0
                    // Unlike the activation path, this passes the fetch exception on to the
                    // listener.
                    listener.onConfigFetchFinished(rcDuration, false, task.exception)
                }
            }
        }
    }

    private fun setDefaultConfig() {
        val defaultConfig = getDefaultConfig(serviceMap)
        // If JSON conversion throws, an empty map is used, so no defaults are installed.
        var defaultConfigMap: Map<String, Any> = LinkedHashMap()
        try {
            defaultConfigMap = TTPUtils.jsonKeyValueToMap(defaultConfig)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        firebaseRemoteConfig.setDefaultsAsync(defaultConfigMap)
    }

    private fun setConfigSettings(callback: (Boolean) -> Unit) {
        val configSettings: FirebaseRemoteConfigSettings

        // An interval of 0 allows a fetch on every call; otherwise Firebase may serve cached
        // values that are less than 600 seconds old.
        val minimumFetchIntervalSeconds = if(TTPUtils.isDebugMode() || hasMidSessionConfigEnabled) {0L}else{ MINIMUM_FETCH_INTERVAL_IN_SECONDS }

        Log.w(TAG, "setConfigSettings:: firebase minimum fetch interval set to $minimumFetchIntervalSeconds; debugMode: ${TTPUtils.isDebugMode()}; midSession: ${hasMidSessionConfigEnabled}")
        configSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(minimumFetchIntervalSeconds)
            .setFetchTimeoutInSeconds(FETCH_TIMEOUT_IN_SECONDS) // 10 seconds
            .build()
        firebaseRemoteConfig.setConfigSettingsAsync(configSettings).addOnCompleteListener { task ->
            callback(task.isSuccessful)
        }
    }


    /**
     * Tries the types in order: JSON object, then boolean for a case-insensitive "true" or
     * "false", then long, then double, then raw string. So "42" becomes Long 42, "3.5" fails the
     * long parse and becomes Double 3.5, and "[1,2]" fails every parse and stays a string.
     */
    private fun FirebaseRemoteConfigValue.asCorrectObject(): Any {
        val str = this.asString()
        try {
            return JSONObject(str)
        }catch (e2:Throwable) {
            if (str.equals("true", true) || str.equals("false", true)) {
                try {
                    return this.asBoolean()
                }catch (e2:Throwable){

                }
            }
            try {
                return this.asLong()
            }catch (e2:Throwable) {
                try {
                    return this.asDouble()
                }catch (e2:Throwable) {
                    return this.asString()
                }
            }
        }
    }
}
