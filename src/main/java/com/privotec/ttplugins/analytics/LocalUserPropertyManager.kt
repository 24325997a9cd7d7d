package com.privotec.ttplugins.analytics

import android.content.Context
import android.content.SharedPreferences

/**
 * Keeps the game's user properties in the app's local storage, so they can be read back later.
 */
class LocalUserPropertyManager private constructor(context: Context) {

    companion object {
        private const val PREFS_NAME = "ttpLocalUserProperties"

        /**
         * A new instance on each call, but all share one preferences file, so they see the same
         * values.
         */
        fun getInstance(context: Context): LocalUserPropertyManager {
            return LocalUserPropertyManager(context)
        }
    }

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Keys not in the map are kept and listed ones overwritten; apply writes to disk in the
     * background.
     */
    fun setUserProperties(properties: Map<String, String>) {
        val editor = prefs.edit()
        for ((key, value) in properties) {
            editor.putString(key, value)
        }
        editor.apply()
    }

    fun getAllUserProperties(): Map<String, *> {
        // Every key ever set, not just the last batch.
        return prefs.all
    }
}
