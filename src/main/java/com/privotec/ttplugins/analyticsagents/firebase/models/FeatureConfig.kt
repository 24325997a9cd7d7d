package com.privotec.ttplugins.analyticsagents.firebase.models

import android.util.Log
import com.privotec.ttplugins.analyticsagents.firebase.RemoteConfigDataManager
import org.json.JSONObject

internal open class FeatureConfig(newConfig : JSONObject, val featureName: String){
    companion object {
        val TAG = "FeatureConfig"
        val CONFIG_KEY_META_DATA = "metadata"
        const val PARAMETERS_KEY = "parameters"
    }

    /**
     * Declared before init, which fills them through setConfig, so their initializers run first.
     */
    private var data: JSONObject? = null
    var metadata: JSONObject? = null
        private set

    init {
        setConfig(newConfig)
    }

    /**
     * Top-level keys other than metadata and parameters are merged into the parameters object, so
     * a top-level key overwrites a parameter of the same name.
     */
    private fun setConfig(newConfig : JSONObject) {
        Log.d(TAG, "setConfig: featureName: $featureName")
        metadata = newConfig.optJSONObject(CONFIG_KEY_META_DATA)
        data = newConfig.optJSONObject(PARAMETERS_KEY)
        if (data == null) {
            // Data is never left null after setConfig, so the null-safe reads below only guard the
            // declaration type.
            data = JSONObject()
        }
        val keysIterator = newConfig.keys()
        while(keysIterator.hasNext()){
            val key = keysIterator.next()
            if (key == CONFIG_KEY_META_DATA || key == PARAMETERS_KEY) {
                continue
            }
            // A failing put, such as a non-finite number, skips only that key.
            runCatching {
                data?.put(key, newConfig.opt(key))
            }
        }
    }

    val isSticky: Boolean
        get() = metadata?.run {
            has(RemoteConfigDataManager.CONFIG_KEY_STICKY) && metadata?.optBoolean(
                RemoteConfigDataManager.CONFIG_KEY_STICKY
            ) == true
        } ?: false

    val json: JSONObject?
        get() = data

    fun getKeys(): List<String> = data?.keys()?.asSequence()?.toList() ?: ArrayList()
    fun get(key: String): Any? = data?.opt(key)

    fun contains(key: String?): Boolean = data?.has(key) == true

    fun getMD5Metadata() = metadata?.optString("md5checksum")

    fun getExperimentId() = metadata?.optString("experiment_id")
}
