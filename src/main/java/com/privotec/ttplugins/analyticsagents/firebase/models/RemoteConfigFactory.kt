/*
 * Turns one remote config object into feature configs. The game key becomes one config, each key
 * with the clik prefix becomes its own config, and each files-prefixed object is downloaded into a
 * config. Keys left over go into a misc config. createMiscConfig finds the leftovers only through
 * the clik and game configs it is given, so those must be built first and passed in.
 */
package com.privotec.ttplugins.analyticsagents.firebase.models

import android.content.Context
import android.util.Log
import com.privotec.ttplugins.analyticsagents.firebase.RemoteConfigDataManager.Companion.CONFIG_KEY_CLIK_PREFIX
import com.privotec.ttplugins.analyticsagents.firebase.RemoteConfigDataManager.Companion.CONFIG_KEY_FILES
import com.privotec.ttplugins.analyticsagents.firebase.RemoteConfigDataManager.Companion.CONFIG_KEY_GAME
import com.privotec.ttplugins.ttpcore.common.httpconnector.TTPHttpConnectorFactory
import com.privotec.ttplugins.ttpcore.interfaces.TTPILocalStorage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.ensureActive
import org.json.JSONObject

internal object RemoteConfigFactory {
    val TAG = "RemoteConfigFactory"

    fun createMiscConfig(config: JSONObject, clikConfigs: List<FeatureConfig>?, gameConfig: FeatureConfig?) : FeatureConfig {
        Log.d(TAG, "createMiscConfig:")
        val miscJson = JSONObject()
        config.keys().forEach { key ->
            val value = config.get(key)
            // A null list or game config counts as not holding the key. Keys already in any clik
            // parameter map or in the game parameters are left out of misc, and so are the
            // reserved keys and prefixes.
            if ((clikConfigs?.containsCombined(key) != true)
                && (gameConfig?.contains(key) != true)
                && key != CONFIG_KEY_GAME
                && !key.startsWith(CONFIG_KEY_CLIK_PREFIX)
                && !key.startsWith(CONFIG_KEY_FILES )
            ) {
                miscJson.put(key, value)
            }

        }
        return FeatureConfig(miscJson,"configMisc")
    }

    fun createGameConfig(config: JSONObject) : FeatureConfig {
        // A missing game key gives an empty config. A game value that is not an object makes
        // getJSONObject throw.
        val gameConfig = if (config.has(CONFIG_KEY_GAME)) config.getJSONObject(CONFIG_KEY_GAME) else JSONObject()
        return FeatureConfig(gameConfig,CONFIG_KEY_GAME)
    }

    fun createClikConfigs(config: JSONObject) : List<FeatureConfig> {
        Log.d(TAG, "createClikConfig:")
        // Each config is named after its full key, and a prefixed value that is not an object
        // throws, which stops the whole list.
        return config.keys().asSequence().filter { it.startsWith(CONFIG_KEY_CLIK_PREFIX) }
            .map {
                FeatureConfig(config.getJSONObject(it),it)
            }.toList()
    }

    suspend fun createFileConfigs(newConfig: JSONObject, context: Context, localStorage: TTPILocalStorage, httpConnectorFactory: TTPHttpConnectorFactory, downloaderCoroutineScope: CoroutineScope): Result<List<FeatureConfig>> {
        Log.d(TAG, "createFileConfigs: start download")
        val deferreds =
            newConfig.keys().asSequence().filter { it.startsWith(CONFIG_KEY_FILES) }.mapNotNull {
                // ensureActive throws CancellationException once the scope is cancelled, which
                // ends the call at each of these checkpoints.
                downloaderCoroutineScope.ensureActive()
                newConfig.optJSONObject(it)?.let { json ->
                    downloaderCoroutineScope.async {
                        downloaderCoroutineScope.ensureActive()
                        it to FilesConfigDownloader.downloadFeatureFiles(json, context, localStorage, httpConnectorFactory)
                    }
                }
            }.toList()

        downloaderCoroutineScope.ensureActive()
        Log.d(TAG, "createFileConfigs:: files downloaded, ctx is still active.")

        val results = deferreds.awaitAll()

        downloaderCoroutineScope.ensureActive()
        // When downloads fail, the error returned is the exception of the last failure in key
        // order.
        if (results.any { pair -> pair.second.isFailure }) {
            return Result.failure(
                results.lastOrNull { pair -> pair.second.isFailure }?.second?.exceptionOrNull() ?: Exception("Download error occurred")
            )
        }

        // The cache is applied only after every download has succeeded.
        FilesConfigDownloader.applyCache(context)

        // Each config keeps its files key as its name, and a success with a null value becomes an
        // empty config.
        return Result.success(results.map { pair ->
            FeatureConfig(pair.second.getOrNull() ?: JSONObject(), pair.first)
        })
    }

}
