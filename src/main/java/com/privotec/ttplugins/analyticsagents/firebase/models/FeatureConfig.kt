/*
 * Splits a feature's config object into metadata and a flat parameter map, and answers lookups
 * against that map. The constructor fills both through setConfig, and the getters read them
 * afterwards. The list extensions merge the parameter maps of several configs into one object,
 * where a later config in the list wins on a shared key. combine does the same merge on a plain
 * JSONObject.
 */
@file:JvmName("FeatureConfigKt")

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

    private fun setConfig(newConfig : JSONObject) {
        Log.d(TAG, "setConfig: featureName: $featureName")
        metadata = newConfig.optJSONObject(CONFIG_KEY_META_DATA)
        // When there is no parameters object, data starts empty so that the loop below and every
        // getter always have a map to work with.
        data = newConfig.optJSONObject(PARAMETERS_KEY)
        if (data == null) {
            data = JSONObject()
        }
        // Every top-level key other than metadata and parameters is copied into data, overwriting
        // a parameter of the same name; for example, {parameters:{a:1}, a:2} gives a=2.
        val keysIterator = newConfig.keys()
        while(keysIterator.hasNext()){
            val key = keysIterator.next()
            if (key == CONFIG_KEY_META_DATA || key == PARAMETERS_KEY) {
                continue
            }
            // A failing put skips only that key and keeps the rest of the copy going.
            runCatching {
                data?.put(key, newConfig.opt(key))
            }
        }
    }

    /**
     * True only when metadata exists, has the sticky key, and that value reads as boolean true.
     */
    val isSticky: Boolean
        get() = metadata?.run {
            has(RemoteConfigDataManager.CONFIG_KEY_STICKY) && metadata?.optBoolean(
                RemoteConfigDataManager.CONFIG_KEY_STICKY
            ) == true
        } ?: false

    /**
     * Returns the live parameter map itself, so callers that change it change this config.
     */
    val json: JSONObject?
        get() = data

    fun getKeys(): List<String> = data?.keys()?.asSequence()?.toList() ?: ArrayList()
    fun get(key: String): Any? = data?.opt(key)

    fun contains(key: String?): Boolean = data?.has(key) == true

    fun getMD5Metadata() = metadata?.optString("md5checksum")

    fun getExperimentId() = metadata?.optString("experiment_id")
}

/**
 * Builds a fresh merge on each call; for [A{x:1}, B{x:2}] the result has x=2.
 */
internal fun List<FeatureConfig>.combinedJson() : JSONObject {
    val configs = this.mapNotNull { it.json }
    val ret =  configs.fold(JSONObject()){a, b ->
        val keys = b.keys()
        keys.forEach {
            a.put(it,b.get(it))
        }
        a
    }
    return ret.takeIf { it.length() > 0 } ?: JSONObject()
}

internal fun List<FeatureConfig>.getFromCombined(key: String) : Any? = this.combinedJson().opt(key)

internal fun List<FeatureConfig>.getCombinedKeys() : List<String> = this.combinedJson().keys().asSequence().toList()

internal fun List<FeatureConfig>.containsCombined(key: String) : Boolean = this.combinedJson().has(key)


/**
 * Changes and returns the receiver, and values from the other object win; null leaves it as it is.
 */
fun JSONObject.combine(with: JSONObject?) : JSONObject {
    with?.let { otherJson ->
        otherJson.keys()?.forEach {
            this.put(it,otherJson.get(it))
        }
    }
    return this
}
