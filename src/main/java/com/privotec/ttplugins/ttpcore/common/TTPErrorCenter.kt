/*
 * Keeps a comma-separated log of error code raw values in app-private SharedPreferences behind a
 * process-wide singleton. setContext must be called first, because the prefs getter throws
 * IllegalStateException without a context. Recording appends under a lock and commits
 * synchronously; allErrorCodes returns the joined string and clear removes it.
 */
package com.privotec.ttplugins.ttpcore.common

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

class TTPErrorCenter private constructor() {
    companion object {
        private const val TAG = "TTPErrorCenter"
        const val PREFS_NAME = "ttplugins_error_center"
        const val KEY_TTP_ERROR_CODES = "ttpErrorCodes"

        @Volatile
        private var instance: TTPErrorCenter? = null

        /**
         * Double-checked locking on the volatile field, so only one instance is created across
         * threads.
         */
        fun sharedInstance(): TTPErrorCenter {
            return instance ?: synchronized(this) {
                instance ?: TTPErrorCenter().also { instance = it }
            }
        }
    }

    private val lock = Any()
    private var appContext: Context? = null

    /**
     * Looked up on each access, so it follows whichever context was set last.
     */
    private val prefs: SharedPreferences
        get() = appContext?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            ?: throw IllegalStateException("TTPErrorCenter: call setContext(Context) before use")

    fun setContext(context: Context) {
        appContext = context.applicationContext
    }

    fun recordErrorCode(code: TTPErrorCode) {
        synchronized(lock) {
            Log.d(TAG, "recordErrorCode:: $code")
            val existing = prefs.getString(KEY_TTP_ERROR_CODES, "") ?: ""
            // Adds a comma only when something is already stored, so the first code has no leading
            // comma; repeated codes are kept.
            val updated = if (existing.isBlank()) "${code.rawValue}" else "$existing,${code.rawValue}"
            prefs.edit().apply {
                putString(KEY_TTP_ERROR_CODES, updated)
                // commit writes synchronously, so the lock covers the write itself.
                commit()
            }
        }
    }

    fun allErrorCodes(): String {
        return synchronized(lock) {
            prefs.getString(KEY_TTP_ERROR_CODES, "") ?: ""
        }
    }

    /**
     * After this, allErrorCodes returns an empty string.
     */
    fun clear() {
        synchronized(lock) {
            prefs.edit().apply {
                remove(KEY_TTP_ERROR_CODES)
                commit()
            }
        }
    }
}
