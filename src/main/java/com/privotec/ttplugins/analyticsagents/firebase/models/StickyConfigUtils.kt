package com.privotec.ttplugins.analyticsagents.firebase.models

import android.util.Log
import com.privotec.ttplugins.analyticsagents.firebase.RemoteConfigDataManager
import com.privotec.ttplugins.ttpcore.interfaces.TTPILocalStorage
import org.json.JSONObject

/**
 * Merges a fresh remote config with features saved as sticky, so a user stays on the variant of an
 * experiment they first got while that experiment is still listed as active.
 */
object StickyConfigUtils {

  private const val TAG = "StickyConfigUtils"
  private val STICKY_FEATURES_JSON_KEY       = "sticky_features_json"
  private const val ACTIVE_CLOK_EXPERIMENTS = "active_clok_experiments" // semicolon separated list of active experiment ids

  fun getAndHandleStickyData(newConfig: JSONObject, localStorage: TTPILocalStorage): JSONObject {
    Log.d(TAG, "getAndHandleStickyData: newConfig: $newConfig")

    val stickyConfigToReturn = JSONObject()
    val stickyConfigToSave   = JSONObject()
    val savedStickyConfig    = getSavedStickyConfig(localStorage)

    Log.d(TAG, "getAndHandleStickyData: saved sticky features: $savedStickyConfig")

    // An absent key gives an empty string, which splits into one empty id; only a non-empty
    // experiment_id of a saved feature can match an active id.
    val activeExperimentsFromConfig = newConfig.optString(ACTIVE_CLOK_EXPERIMENTS).split(";")
    val gameJSON: JSONObject? = newConfig.optJSONObject(RemoteConfigDataManager.CONFIG_KEY_GAME)
    // Keys found in game.parameters are dropped from the top level below, so only the copy inside
    // game is returned.
    val parameters = gameJSON?.optJSONObject("parameters")

    // deal with new config
    for (key in newConfig.keys()) {
      if (isFeature(key)) {
        //feature
        Log.d(TAG, "getAndHandleStickyData: $key is a feature")
        val featureJSON = newConfig.optJSONObject(key) ?: continue
        val savedFeature = savedStickyConfig.optJSONObject(key)
        val experimentId  = getIdForFeature(savedFeature)
        // Saved wins only when it has an experiment id and that id is in the active list;
        // otherwise the new feature replaces it and the saved copy is dropped.
        if (savedFeature != null && !experimentId.isNullOrEmpty() && activeExperimentsFromConfig.contains(experimentId)) {
          Log.d(TAG, "getAndHandleStickyData: saved sticky $key is still active, using and saving saved sticky $key")
          // the saved sticky feature's experiment is still active
          runCatching {
            stickyConfigToSave.put(key, savedFeature)
            stickyConfigToReturn.put(key, savedFeature)
          }
        } else {
          Log.d(TAG, "getAndHandleStickyData: saved sticky $key not found or is not active, using new $key feature")
          // use new config, and if it's marked as sticky, save the new config feature
          if (getStickyForFeature(featureJSON)) {
            Log.d(TAG, "getAndHandleStickyData: new $key feature is marked as sticky, saving new $key feature")
            stickyConfigToSave.put(key, featureJSON)
          }
          stickyConfigToReturn.put(key, featureJSON)
        }
      } else {
        // not a feature
        Log.d(TAG, "getAndHandleStickyData: $key is not a feature")
        if(parameters != null && parameters.has(key)) {
          // it's a parameter that we need to ignore
          Log.d(TAG, "getAndHandleStickyData: $key is not a feature but it is a parameter that we need to ignore.")
        } else {
          // not a parameter, just put it in the resulting config object
          runCatching {
            stickyConfigToReturn.put(key, newConfig.get(key))
          }
        }
      }
    }

    // now, go over the the saved config and see if anything is missing from the resulting configuration
    for (key in savedStickyConfig.keys()) {
      // Saved entries absent from the new config are kept in both the result and storage, so
      // sticky features survive until a config brings that key back.
      if (!stickyConfigToReturn.has(key)) {
        // a feature was saved, but isn't present in the new config, we will use the save config feature
        Log.d(TAG, "getAndHandleStickyData: saved feature $key found, but doesn't exist in new config, will use saved feature")
        runCatching {
          stickyConfigToReturn.put(key, savedStickyConfig.opt(key))
          stickyConfigToSave.put(key, savedStickyConfig.opt(key))
        }
      }
    }

    // Overwrites storage every call, so anything not put in stickyConfigToSave here is forgotten.
    localStorage.setString(STICKY_FEATURES_JSON_KEY, stickyConfigToSave.toString())

    return stickyConfigToReturn
  }

  private fun getIdForFeature(feature: JSONObject?) =
    feature?.optJSONObject(FeatureConfig.CONFIG_KEY_META_DATA)?.optString("experiment_id")

  private fun getStickyForFeature(feature: JSONObject) =
    feature.optJSONObject(FeatureConfig.CONFIG_KEY_META_DATA)
      ?.optBoolean(RemoteConfigDataManager.CONFIG_KEY_STICKY)
      ?: false

  private fun isFeature(key: String): Boolean {
    return key.startsWith(RemoteConfigDataManager.CONFIG_KEY_CLIK_PREFIX) || key == RemoteConfigDataManager.CONFIG_KEY_GAME || key.startsWith(RemoteConfigDataManager.CONFIG_KEY_FILES)
  }

  /**
   * Missing or unparsable stored JSON yields an empty object, so all features come from the new
   * config.
   */
  private fun getSavedStickyConfig(localStorage: TTPILocalStorage): JSONObject {
    var savedStickyConfigFromStorage = JSONObject()
    val recentStoredStickyConfig = localStorage.getString(STICKY_FEATURES_JSON_KEY)
    if (recentStoredStickyConfig != null) {
      runCatching {
        savedStickyConfigFromStorage = JSONObject(recentStoredStickyConfig)
      }
    }
    return savedStickyConfigFromStorage
  }
}
