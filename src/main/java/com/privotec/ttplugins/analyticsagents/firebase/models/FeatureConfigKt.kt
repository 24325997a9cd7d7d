@file:JvmName("FeatureConfigKt")

package com.privotec.ttplugins.analyticsagents.firebase.models

import org.json.JSONObject

internal fun List<FeatureConfig>.combinedJson() : JSONObject {
    val configs = this.mapNotNull { it.json }
    // Later configs in the list override earlier ones on shared keys, and the values are put into
    // a fresh object.
    val ret =  configs.fold(JSONObject()){a, b ->
        val keys = b.keys()
        keys.forEach {
            a.put(it,b.get(it))
        }
        a
    }
    // An empty merge returns a new empty object; every call rebuilds the whole merge.
    return ret.takeIf { it.length() > 0 } ?: JSONObject()
}

internal fun List<FeatureConfig>.getFromCombined(key: String) : Any? = this.combinedJson().opt(key)

internal fun List<FeatureConfig>.getCombinedKeys() : List<String> = this.combinedJson().keys().asSequence().toList()

internal fun List<FeatureConfig>.containsCombined(key: String) : Boolean = this.combinedJson().has(key)


/**
 * Mutates and returns the receiver; on shared keys the values from the other object win, and null
 * leaves it unchanged.
 */
fun JSONObject.combine(with: JSONObject?) : JSONObject {
    with?.let { otherJson ->
        otherJson.keys()?.forEach {
            this.put(it,otherJson.get(it))
        }
    }
    return this
}
