/*
 * Downloads a zip named by a feature config's parameters.url, checks its MD5 against the config's
 * metaData md5checksum, and unpacks it into a cache folder under filesDir. It returns a JSONObject
 * that maps each extracted entry name to its future path in the features folder, plus the config's
 * metaData object. Those locations are saved in local storage under the checksum, so a later call
 * with the same checksum whose files all still exist skips the download. The returned paths only
 * become real once applyCache copies the cache folder over the features folder. applyCache and
 * cleanCache, which change the cache folder, hold FILES_LOCK.
 */
package com.privotec.ttplugins.analyticsagents.firebase.models

import android.content.Context
import android.util.Log
import com.privotec.ttplugins.ttpcore.common.TTPBreadCrumbs
import com.privotec.ttplugins.ttpcore.common.TTPErrorCenter
import com.privotec.ttplugins.ttpcore.common.TTPErrorCode
import com.privotec.ttplugins.ttpcore.common.httpconnector.TTPHttpConnectorFactory
import com.privotec.ttplugins.ttpcore.interfaces.TTPILocalStorage
import org.json.JSONObject
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.util.zip.ZipFile

/**
 * Holds no state of its own besides the lock; everything persistent lives in files under filesDir
 * and in localStorage.
 */
internal object FilesConfigDownloader {

    private const val TAG = "FilesConfigDownloader"
    private const val FILE_URL = "url"
    private const val CACHE_FOLDER_NAME = "downloadCache36738814"
    private const val FEATURES_FOLDER_NAME = "featureFiles"
    /**
     * 1024 * 1024 * 2 = 2,097,152 bytes; a larger download only logs a warning and is still used.
     */
    private const val MAX_FILE_SIZE = 1024L * 1024L * 2L
    /**
     * The checksum is appended to this prefix, so each archive gets its own stored entry.
     */
    private const val DOWNLOADED_FILES_LOCATIONS_KEY = "downloaded_files_locations_key"
    /**
     * Taken only by applyCache and cleanCache; the download and unzip steps write to the cache
     * folder without it.
     */
    private val FILES_LOCK = Any()
    const val FILE_MD5 = "md5checksum"

    suspend fun downloadFeatureFiles(newConfig: JSONObject, context: Context, localStorage: TTPILocalStorage, httpConnectorFactory: TTPHttpConnectorFactory): Result<JSONObject> {
        Log.d(TAG, "downloadFeatureFiles: for config: $newConfig")
        val extraMetaData = JSONObject()
        val urlAndMd5 = getUrlAndMd5FromConfig(newConfig)

        if (urlAndMd5 == null) {
            Log.e(TAG, "downloadFeatureFiles: Url and/or md5 not found")
            TTPErrorCenter.sharedInstance().recordErrorCode(TTPErrorCode.File_Download_Md5_Not_Found)

            // A config without a usable file still succeeds when it carries metaData, and the
            // result then holds only that metaData entry.
            return if (newConfig.has(FeatureConfig.CONFIG_KEY_META_DATA)) {
                extraMetaData.put(FeatureConfig.CONFIG_KEY_META_DATA, newConfig.getJSONObject(FeatureConfig.CONFIG_KEY_META_DATA))
                Result.success(extraMetaData)
            } else {
                Result.failure(Exception("Url and/or md5 not found"))
            }
        }
        // On a cache hit the returned map comes from local storage and already holds
        // features-folder paths, so the replace below leaves them unchanged.
        val downloadResult = downloadAndUnzipFile(urlAndMd5.first, urlAndMd5.second, context, localStorage, httpConnectorFactory)
        downloadResult.onSuccess { filesMap ->
            // Stored locations point to the features folder, where applyCache moves the cached files
            val modifiedMap = HashMap<String, String>()
            for (fileName in filesMap.keys) {
                // replace swaps every occurrence, so a path ending in
                // CACHE_FOLDER_NAME/pack/a.json becomes one ending in featureFiles/pack/a.json,
                // which is where applyCache puts the file.
                modifiedMap[fileName] = filesMap[fileName]?.replace(CACHE_FOLDER_NAME, FEATURES_FOLDER_NAME) ?: ""
            }
            // Saved before applyCache runs; if the files are never moved, the next lookup finds
            // them missing and downloads again.
            saveFileDownloaded(urlAndMd5.second, localStorage, modifiedMap)
            for (fileName in modifiedMap.keys) {
                // JSONObject.put can throw JSONException; runCatching drops just that entry.
                runCatching {
                    extraMetaData.put(fileName, modifiedMap[fileName]?.replace(CACHE_FOLDER_NAME, FEATURES_FOLDER_NAME))
                }
            }
        }.onFailure { e ->
            Log.e(TAG, "downloadFeatureFiles: Failed to download/unzip file: $e")
            TTPErrorCenter.sharedInstance().recordErrorCode(TTPErrorCode.File_Download_Fail)
            // onFailure is inline, so this return leaves downloadFeatureFiles itself.
            return Result.failure(e)
        }

        if (newConfig.has(FeatureConfig.CONFIG_KEY_META_DATA)) {
            extraMetaData.put(FeatureConfig.CONFIG_KEY_META_DATA, newConfig.getJSONObject(FeatureConfig.CONFIG_KEY_META_DATA))
        }
        return Result.success(extraMetaData)
    }

    /**
     * With overwrite set, same-named files in the features folder are replaced while other files
     * there are kept.
     */
    fun applyCache(context: Context) {
        val featuresDir = File(getFeatureFilesDir(context))
        if (!featuresDir.exists()) {
            featuresDir.mkdirs()
        }
        synchronized(FILES_LOCK){
            val cacheDir = File(getCacheDirLocation(context))
            if(!cacheDir.exists()){
                Log.d(TAG, "applyCache: cache dir doesn't exist, nothing to apply")
                return
            }
            // If copying throws, deleteRecursively is not reached and the cache folder stays in
            // place.
            cacheDir.copyRecursively(featuresDir, true)
            cacheDir.deleteRecursively()
        }
    }

    fun cleanCache(context: Context) {
        synchronized(FILES_LOCK){
            File(getCacheDirLocation(context)).deleteRecursively()
        }
    }

    private fun getUrlAndMd5FromConfig(newConfig: JSONObject): Pair<String, String>? {
        // A missing parameters or metaData object yields null, and optString gives an empty string
        // for a missing key, which the check below also turns into null.
        val parametersObj = newConfig.optJSONObject("parameters") ?: return null

        val url = parametersObj.optString(FILE_URL)

        val metaDataObj = newConfig.optJSONObject(FeatureConfig.CONFIG_KEY_META_DATA) ?: return null

        val md5 = metaDataObj.optString(FILE_MD5)

        if (url.isEmpty() || md5.isEmpty()) {
            return null
        }

        return Pair(url, md5)
    }

    private suspend fun downloadAndUnzipFile(
        url: String,
        md5: String,
        context: Context,
        localStorage: TTPILocalStorage,
        httpConnectorFactory: TTPHttpConnectorFactory,
        ): Result<HashMap<String, String>> {
        Log.d(TAG, "downloadAndUnzipFile: $url")

        Log.d(TAG, "downloadAndUnzipFile: check if file is already downloaded: $url")
        // Null or empty means no usable earlier download, so the zip is fetched again.
        val filesMap = getZipContentsLocationsIfAlreadyDownloaded(md5, localStorage)

        if (!filesMap.isNullOrEmpty()) {
            Log.d(TAG, "downloadAndUnzipFile: file already downloaded, will use that; for file: $url")
            return Result.success(filesMap)
        }

        val downloadResult = downloadFileInInternalStorage(url, md5, context, httpConnectorFactory)
        downloadResult.onSuccess { zipFileName ->
            val cacheDirFile = File(getCacheDir(context, zipFileName))
            // The archive is unpacked beside itself into a folder named without ".zip", so
            // "pack.zip" goes into cache/pack; every ".zip" in the name is removed.
            val unzippedFilesMap = unzipFile(cacheDirFile, getCacheDir(context, zipFileName.replace(".zip", "")))
            // The zip is deleted whether or not unpacking worked.
            cacheDirFile.delete()
            if (unzippedFilesMap.isEmpty()) {
                Log.w(TAG, "downloadAndUnzipFile: no unzipped files found")
                return Result.failure(Exception("failed to unzip file"))
            }
            return Result.success(unzippedFilesMap)
        }.onFailure { e ->
            return Result.failure(e)
        }
        return Result.failure(Exception("json file object doesn't contain 'url' or 'md5checksum'"))
    }

    private fun saveFileDownloaded(md5: String, localStorage: TTPILocalStorage, filesMap: HashMap<String, String>) {
        val filesMapJSON = JSONObject()
        for (fileName in filesMap.keys) {
            runCatching {
                filesMapJSON.put(fileName, filesMap[fileName])
            }
        }
        // Overwrites any earlier entry for the same checksum.
        localStorage.setString(DOWNLOADED_FILES_LOCATIONS_KEY + md5, filesMapJSON.toString())
    }

    private fun getZipContentsLocationsIfAlreadyDownloaded(md5: String, localStorage: TTPILocalStorage): HashMap<String, String>? {
        runCatching {
            val data = localStorage.getString(DOWNLOADED_FILES_LOCATIONS_KEY + md5)
            // A missing entry falls through to the warning below and returns null.
            if (data != null) {
                val fileLocationMaps = JSONObject(data)
                val fileLocationMapsValidated = HashMap<String, String>()
                for (fileName in fileLocationMaps.keys()) {
                    // A single missing file invalidates the whole set, so the archive is
                    // downloaded again instead of being partly reused.
                    if (!File(fileLocationMaps.getString(fileName)).exists()) {
                        Log.w(TAG, "getZipContentsLocationsIfAlreadyDownloaded: file ${fileLocationMaps.getString(fileName)} not found in storage, will re-download zip")
                        return null
                    }
                    fileLocationMapsValidated[fileName] = fileLocationMaps.getString(fileName)
                }
                return fileLocationMapsValidated
            }
        }.onFailure { e ->
            TTPBreadCrumbs.reportNonFatalException(e)
        }
        Log.w(TAG, "getZipContentsLocationsIfAlreadyDownloaded: error getting saved files list, will re-download zip")
        return null
    }

    /**
     * Returns entry name to absolute path for file entries only; folder entries are created but
     * not listed.
     */
    fun unzipFile(zipFilePath: File, destDirectory: String): HashMap<String, String> {
        val filesMap = HashMap<String, String>()
        val destDir = File(destDirectory)
        if (!destDir.exists()) {
            destDir.mkdirs()
        }
        runCatching {
            ZipFile(zipFilePath).use { zipFile ->
                zipFile.entries().asSequence().forEach { entry ->

                    zipFile.getInputStream(entry).use { input ->

                        val destinationFile = destDirectory + File.separator + entry.name
                        // An entry that would land outside the destination folder fails the unzip.
                        if (!File(destinationFile).canonicalPath.startsWith(destDir.canonicalPath + File.separator)) {
                            throw IOException("zip entry outside of the destination folder: ${entry.name}")
                        }
                        // Folder entries only make the folder, and extractFile creates missing
                        // parents, so entry order inside the zip does not matter.
                        if (!entry.isDirectory) {
                            extractFile(input, destinationFile)
                            filesMap[entry.name] = destinationFile
                        } else {
                            val dir = File(destinationFile)
                            dir.mkdir()
                        }
                    }
                }
            }
        }.onFailure { e ->
            // A partly extracted archive counts as failed: an empty map is returned.
            filesMap.clear()
            Log.w(TAG, "unzipFile: error unzipping file: ${e.message}")
            TTPErrorCenter.sharedInstance().recordErrorCode(TTPErrorCode.File_Unzip_Fail)
            TTPBreadCrumbs.reportNonFatalException(e)
        }
        return filesMap
    }

    private fun extractFile(inputStream: InputStream, destFilePath: String) {
        val destFile = File(destFilePath)
        val parentFile = destFile.parentFile
        parentFile?.mkdirs()
        // createNewFile does nothing if the file exists, and FileOutputStream then truncates it,
        // so an older copy is fully replaced.
        destFile.createNewFile()
        BufferedOutputStream(FileOutputStream(destFile)).use { bos ->
            val bytesIn = ByteArray(4096)
            var read: Int
            while (inputStream.read(bytesIn).also { read = it } != -1) {
                bos.write(bytesIn, 0, read)
            }
        }
    }

    private suspend fun downloadFileInInternalStorage(
        link: String,
        md5: String,
        context: Context,
        httpConnectorFactory: TTPHttpConnectorFactory
    ): Result<String> {
        Log.d(TAG, "downloadFileInInternalStorage: $link")
        // The name is rebuilt from the link's last path segment because the file is looked up in
        // the cache folder under it after startDownload; for example ".../my pack..zip" becomes
        // "my_pack.zip", since spaces turn into underscores and runs of two or more dots collapse
        // to one.
        var fName = link.split(File.separator).last()
        fName = fName.replace(" ", "_")
        fName = fName.replace("[.][.]+".toRegex(), ".")
        val success = httpConnectorFactory.createHttpConnector().startDownload(link, getCacheDirLocation(context))

        // Checked after a reported success too, since a successful download whose file is not
        // under the expected name is still a failure.
        val file = File(getCacheDir(context, fName))
        if (!success) {
            Log.w(TAG, "downloadFileInInternalStorage: file: $link failed failed to download.")
            return Result.failure(Exception("file download failed"))
        }else if (!file.exists()) {
            Log.w(TAG, "downloadFileInInternalStorage: file: $link download success but file not found.")
            return Result.failure(Exception("file downloaded but not found"))
        }

        if (file.length() > MAX_FILE_SIZE) {
            Log.w(TAG, "downloadFileInInternalStorage: file: $link is larger than max recommended file size.")
        }
        // A checksum mismatch fails the whole download, so the file is never unzipped.
        if (!validateMD5(file, md5)) {
            Log.w(TAG, "downloadFileInInternalStorage: file: $link failed md5 validation, is corrupted.")
            TTPErrorCenter.sharedInstance().recordErrorCode(TTPErrorCode.File_Md5_Validation_Failed)
            return Result.failure(Exception("file md5 validation failed for $link"))
        }

        return Result.success(fName)
    }

    /**
     * Compares the full digest as lowercase hex, so the configured checksum must be 32 lowercase
     * hex digits to match.
     */
    private fun validateMD5(file: File?, md5: String): Boolean {
        if (file == null) return false

        var inputStream: FileInputStream? = null
        try {
            val messageDigest = MessageDigest.getInstance("MD5")
            inputStream = FileInputStream(file)
            val buffer = ByteArray(8192)
            var length = 0
            while (true) {
                length = inputStream.read(buffer)
                // read returns -1 at end of file, which ends the loop.
                if (length <= 0) break
                messageDigest.update(buffer, 0, length)
            }
            // Each byte is printed as two hex digits, a negative byte as its unsigned value, so -1
            // becomes "ff".
            val hexaResult = messageDigest.digest().joinToString(separator = "") {
                String.format("%02x", it)
            }
            return hexaResult == md5
        } catch (e: Exception) {
            Log.w(TAG, "validateMD5: file: failed to validate md5 because: ${e.message}.")
            TTPBreadCrumbs.reportNonFatalException(e)
            return false
        } finally {
            // Errors while closing are ignored, so they cannot change the returned result.
            kotlin.runCatching {
                inputStream?.close()
            }
        }
    }

    private fun getFeatureFilesDir(context: Context): String {
        return context.filesDir.path + File.separator + FEATURES_FOLDER_NAME
    }

    private fun getCacheDir(context: Context, fName: String): String {
        return getCacheDirLocation(context) + File.separator + fName
    }

    /**
     * Creates the folder on each call, so the download target directory exists before
     * startDownload writes to it.
     */
    private fun getCacheDirLocation(context: Context): String {
        val filesDir = context.filesDir.path + File.separator + CACHE_FOLDER_NAME
        val file = File(filesDir)
        if (!file.exists()) {
            file.mkdirs()
        }
        return filesDir
    }
}
