/*
 * Times named intervals in wall-clock milliseconds through one shared instance, keyed by string
 * id. start stores the start time in running, stop moves the id into done as a StopwatchResult,
 * and lap builds a result without ending the timing. Nothing in this class removes entries from
 * done, so each id can be timed only once.
 */
package com.privotec.ttplugins.ttpcore.stopwatch

import android.util.Log

class Stopwatch private constructor() {

    private val running = hashMapOf<String, Long>()
    private val done = hashMapOf<String, StopwatchResult>()

    fun start(id: String) {
        // An id already in done is also refused, so a stopped id cannot be restarted.
        if (running.containsKey(id) || done.containsKey(id)) {
            Log.e(TAG, "Start:: stopwatch with id = \"$id\" already exists.")
            return
        }
        running[id] = System.currentTimeMillis()
    }

    fun stop(id: String): StopwatchResult? {
        if (!running.containsKey(id)) {
            Log.e(TAG, "Start:: stopwatch with id = \"$id\" not started.")
            return null
        }
        if (done.containsKey(id)) {
            Log.e(TAG, "Start:: stopwatch with id = \"$id\" already finished.")
            return null
        }
        // The id leaves running here, so calling stop again on it returns null.
        running[id]?.let { startTime ->
            done[id] = StopwatchResult(startTime, System.currentTimeMillis(), id)
            running.remove(id)
        }
        return done[id]
    }

    fun lap(id: String, lap: String): StopwatchResult? {
        if (!running.containsKey(id)) {
            Log.e(TAG, "Start:: stopwatch with id = \"$id\" not started.")
            return null
        }
        if (done.containsKey(id)) {
            Log.e(TAG, "Start:: stopwatch with id = \"$id\" already finished.")
            return null
        }
        // The id stays in running, so each lap measures from the same start: started at 1000 and
        // lapped at 1500 gives 500.
        running[id]?.let { startTime ->
            return StopwatchResult(startTime, System.currentTimeMillis(), id, lap)
        }
        return null
    }

    fun getFinished(id: String): StopwatchResult? {
        if (!done.containsKey(id)) {
            Log.e(TAG, "getFinished:: stopwatch with id = \"$id\" not found.")
            return null
        }
        return done[id]
    }

    companion object {
        @Volatile private var instance: Stopwatch? = null
        fun getStopwatchInstance() : Stopwatch {
            // The lock is taken only while instance is null, and the inner check keeps a second
            // caller from creating another Stopwatch.
            return instance ?: synchronized(this) {
                instance ?: Stopwatch().also { instance = it }
            }
        }
        const val TAG = "Stopwatch"
    }

    class StopwatchResult(
        val startTime: Long,
        val endTime: Long,
        stopwatchTag: String,
        lap: String? = null,
    ) {
        /**
         * Logging on creation means every stop and lap writes a debug line.
         */
        init {
            if (lap == null) {
                Log.d(TAG, "StopwatchResult:: \"$stopwatchTag\"; measured ${inMillis()}ms")
            } else {
                Log.d(TAG, "StopwatchResult:: \"$stopwatchTag\" lap \"$lap\"; stopwatch measured ${inMillis()}ms")
            }
        }

        fun inMillis() = endTime - startTime
        /**
         * Integer division truncates: 1999 ms gives 1 second.
         */
        fun inSeconds() = inMillis() / 1000
        fun inMinutes() = inSeconds() / 60
        fun inHours() = inMinutes() / 60
    }

}
