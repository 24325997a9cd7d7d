/*
 * Turns a remote config JSON into named features and keeps them in an insertion-ordered map,
 * guarded by a lock on the map itself. manageNewConfig first runs the config through
 * StickyConfigUtils with local storage. It then calls loadAndParseConfig, which builds the
 * features on an IO coroutine and merges them into the map. File features are built with the HTTP
 * connector factory and the downloader scope. The merged config and the per-feature metadata
 * params read snapshots of that map under the same lock. shareFeaturesOf makes a second manager
 * read and write that very map.
 */
package com.privotec.ttplugins.analyticsagents.firebase

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.privotec.ttplugins.analyticsagents.firebase.models.FeatureConfig
import com.privotec.ttplugins.analyticsagents.firebase.models.FilesConfigDownloader
import com.privotec.ttplugins.analyticsagents.firebase.models.RemoteConfigFactory
import com.privotec.ttplugins.analyticsagents.firebase.models.StickyConfigUtils
import com.privotec.ttplugins.analyticsagents.firebase.models.combinedJson
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.common.httpconnector.TTPHttpConnectorFactory
import com.privotec.ttplugins.ttpcore.interfaces.Analytics
import com.privotec.ttplugins.ttpcore.interfaces.TTPILocalStorage
import com.privotec.ttplugins.ttpcore.stopwatch.Stopwatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Splits a remote config into features (game, clik, misc and downloaded files), keeping sticky
 * features across configs.
 */
open class RemoteConfigDataManager(
    private val appInfo: TTPAppInfo,
    private val localStorage: TTPILocalStorage,
    private val serviceMap: TTPServiceManager.ServiceMap
) {
    /**
     * Config key names. CONFIG_KEY_FILES is matched as a prefix of feature names in
     * getMetadataParamsForEvent.
     */
    companion object {
        const val CONFIG_KEY_GAME = "game"
        const val CONFIG_KEY_CLIK = "clik"
        const val CONFIG_KEY_CLIK_PREFIX = "clik_"
        const val CONFIG_KEY_FILES = "files_"
        const val CONFIG_KEY_STICKY = "sticky"
    }

    private val TAG = "RemoteConfigDataManager"
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so later loads still launch.
     * The same scope is also handed to createFileConfigs for its own work.
     */
    private val downloaderCoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Keyed by featureName, and its insertion order sets the merge order in config. It is also the
     * lock object: shareFeaturesOf swaps the reference, so managers that share a map lock the same
     * instance.
     */
    private var features = LinkedHashMap<String, FeatureConfig>()

    /**
     * The parameters of every feature merged into one object.
     */
    val config: JSONObject
        get() = synchronized(features) { features.values.toList() }.combinedJson()

    /** From now on this manager works on the features of [base]: there is one set of features. */
    fun shareFeaturesOf(base: RemoteConfigDataManager) {
        // Replaces the reference, so features loaded into this manager's old map are no longer
        // seen. After the call, a load on either manager changes both.
        features = base.features
    }

    /**
     * Open so that a subclass can log under its own tag.
     */
    open fun getTAG() : String {
        return TAG
    }

    /**
     * Always a full load. The sticky handling runs on the caller's thread before the background
     * work starts. The timer started here is stopped on the main thread just before newConfigReady
     * runs.
     */
    open fun manageNewConfig(newConfig: JSONObject, newConfigReady: (Analytics.RemoteConfigError?) -> Unit) {
        Log.d(getTAG(), "manageNewConfig:: newConfig: $newConfig")
        Stopwatch.getStopwatchInstance().start("RCParseDownload")
        loadAndParseConfig(StickyConfigUtils.getAndHandleStickyData(newConfig, localStorage), true, newConfigReady)
    }

    /**
     * A full load replaces every feature; otherwise only the clik and files features found in the
     * config are replaced. The result is reported on the main thread.
     */
    fun loadAndParseConfig(newConfig: JSONObject, fullLoad: Boolean, configReady: (Analytics.RemoteConfigError?) -> Unit) {
        // Read on the calling thread before launching, so appInfo.activity must already be set.
        val context = appInfo.activity.applicationContext
        val httpConnectorFactory = serviceMap.getService(TTPHttpConnectorFactory::class.java)
        downloaderCoroutineScope.launch {
            // Any exception while building features, including a file config failure rethrown by
            // getOrThrow, becomes a failed result instead of escaping the coroutine.
            val result = runCatching {
                val clikConfigs = RemoteConfigFactory.createClikConfigs(newConfig)
                val newFeatures = ArrayList<FeatureConfig>()
                // The misc config is built from the clik and game configs, so the game config is
                // created first. On a full load the cleared map is refilled in this order: misc,
                // game, then each clik feature, then each files feature.
                if (fullLoad) {
                    val gameConfig = RemoteConfigFactory.createGameConfig(newConfig)
                    newFeatures.add(RemoteConfigFactory.createMiscConfig(newConfig, clikConfigs, gameConfig))
                    newFeatures.add(gameConfig)
                }
                newFeatures.addAll(clikConfigs)
                newFeatures.addAll(RemoteConfigFactory.createFileConfigs(newConfig, context, localStorage, httpConnectorFactory, downloaderCoroutineScope).getOrThrow())
                newFeatures
            }
            result.onSuccess { newFeatures ->
                synchronized(features) {
                    // Clearing and putting happen under one lock, so config readers see either the
                    // old set or the complete new one. On a partial load, an existing featureName
                    // is overwritten in place and keeps its position in the LinkedHashMap, while a
                    // new name goes to the end.
                    if (fullLoad) {
                        features.clear()
                    }
                    newFeatures.forEach { features[it.featureName] = it }
                }
            }.onFailure { e ->
                Log.e(getTAG(), "loadAndParseConfig:: failed: $e")
                // On failure nothing is merged, so the previous features stay in effect, and the
                // files cache is cleaned.
                FilesConfigDownloader.cleanCache(context)
            }
            // Posted to the main thread on both success and failure, so the callback runs once per
            // load, with null meaning success.
            Handler(Looper.getMainLooper()).post {
                Stopwatch.getStopwatchInstance().stop("RCParseDownload")
                configReady(if (result.isSuccess) null else Analytics.RemoteConfigError.RC_PARSE_DOWNLOAD)
            }
        }
    }

    /**
     * One entry per feature that has metadata: the md5 checksum for files features, otherwise the
     * experiment id.
     */
    open fun getMetadataParamsForEvent(): Map<String, String> {
        val params: MutableMap<String, String> = mutableMapOf()
        synchronized(features) {
            for ((name, feature) in features) {
                // Features without metadata get no entry at all.
                if (feature.metadata == null) {
                    continue
                }
                // For features files_a and game, both with metadata, the result maps files_a to
                // its MD5 and game to its experiment id. A null from either getter becomes an
                // empty string.
                params[name] = (if (name.startsWith(CONFIG_KEY_FILES)) feature.getMD5Metadata() else feature.getExperimentId()) ?: ""
            }
        }
        return params
    }
}
