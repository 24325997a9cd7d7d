/*
 * Callbacks for a config before it is fetched, for each update with its fetch reason and an
 * optional error, and for each fetch's end with its duration, success flag and exception.
 */
package com.privotec.ttplugins.analyticsagents.firebase

import com.privotec.ttplugins.ttpcore.interfaces.Analytics
import org.json.JSONObject

interface FirebaseRemoteConfigFetcherListener {
    fun configPreFetch(config: JSONObject)
    fun onConfigUpdate(config: JSONObject, reason: FirebaseRemoteConfigFetchReason, error: Analytics.RemoteConfigError?)
    fun onConfigFetchFinished(duration: Double, success: Boolean, exception: Exception?)
}
