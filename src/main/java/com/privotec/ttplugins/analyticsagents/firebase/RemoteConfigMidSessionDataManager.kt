/*
 * Limits a mid-session Remote Config update to a chosen set of keys before handing it to the
 * shared parsing in the base class. File keys pass only when listed through setMidSessionKeys, and
 * clik keys always pass the filter. Event metadata is narrowed the same way: listed keys always,
 * and clik keys only when the clik flag is enabled. Both the key list and the flag are set from
 * outside and start empty and false.
 */
package com.privotec.ttplugins.analyticsagents.firebase

import android.util.ArraySet
import android.util.Log
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.interfaces.Analytics
import com.privotec.ttplugins.ttpcore.interfaces.TTPILocalStorage
import com.privotec.ttplugins.ttpcore.stopwatch.Stopwatch
import org.json.JSONObject

class RemoteConfigMidSessionDataManager(appInfo: TTPAppInfo, localStorage: TTPILocalStorage, serviceMap: TTPServiceManager.ServiceMap) :
    RemoteConfigDataManager(appInfo, localStorage, serviceMap) {

    private val TAG = "RemoteConfigMidSessionDataManager"

    private var clikMidSessionConfigEnabled: Boolean = false
    /**
     * Allowed mid-session key names; they filter file keys in the config and pick the metadata
     * parameters.
     */
    private val midSessionKeysList: ArraySet<String> = ArraySet()

    /**
     * Replaces the list entirely, and a null list leaves it empty, which blocks every file key.
     */
    fun setMidSessionKeys(newKeys: List<String>?){
        midSessionKeysList.clear()
        if(newKeys!=null) {
            midSessionKeysList.addAll(newKeys)
        }
    }

    fun setClikMidSessionConfigEnabled(enabled: Boolean){
        clikMidSessionConfigEnabled = enabled
    }

    override fun getTAG() : String{
        return TAG
    }

    override fun manageNewConfig(newConfig: JSONObject, newConfigReady: (Analytics.RemoteConfigError?) -> Unit) {
        Log.d(TAG, "manageNewConfig:: newConfig: $newConfig")
        Stopwatch.getStopwatchInstance().start("RCParseDownload")

        // The filtered config goes to the base parser with false as its second argument, and the
        // parser's error is passed straight to the caller.
        loadAndParseConfig(filterConfig(newConfig), false) { error ->
            newConfigReady(error)
        }
    }

    /**
     * Keeps only listed keys that appear in the base metadata. For example, with list {a} and base
     * {a:1, b:2}, the result is {a:1}, plus any clik-prefixed entries when the flag is on.
     */
    override fun getMetadataParamsForEvent(): Map<String, String> {
        val params: MutableMap<String, String> = mutableMapOf()
        val rawParams: Map<String, String> = super.getMetadataParamsForEvent()
        val it = midSessionKeysList.iterator()
        while(it.hasNext()){
            val key = it.next()
            if(rawParams.containsKey(key)){
                params[key] = rawParams[key] ?: ""
            }
        }
        if(clikMidSessionConfigEnabled){
            for((key, value) in rawParams){
                if(key.startsWith(CONFIG_KEY_CLIK)){
                    params[key] = value
                }
            }
        }
        return params
    }

    private fun filterConfig(config: JSONObject): JSONObject {
        Log.d(TAG, "filterConfig:: original result: $config")
        // Keep file keys only when listed as mid-session keys, and all clik keys
        val it = config.keys()
        val filteredResult = JSONObject()
        while (it.hasNext()) {
            val key = it.next()
            // Keys with neither prefix are dropped, and clik keys are kept here whatever the clik
            // flag says.
            if (key.startsWith(CONFIG_KEY_FILES)) {
                if(midSessionKeysList.contains(key)){
                    filteredResult.put(key, config[key])
                }
            }else if(key.startsWith(CONFIG_KEY_CLIK)){
                filteredResult.put(key, config[key])
            }
        }
        Log.d(TAG, "filterConfig:: filtered result: $filteredResult")
        return filteredResult
    }
}
