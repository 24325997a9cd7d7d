/*
 * Tracks rewarded-ad viewing and app-start history in local storage and answers queries about it
 * through the bridge methods. On construction it registers for lifecycle callbacks and reads the
 * previous start time before storing the current one. It then loads the saved active-day set,
 * rewarded count and timestamps, and marks today active; each resume marks today again.
 * trackAdWatched raises the count and adds to the capped timestamp set, and the query methods read
 * that state. Counts and sets are changed and queried under stateLock, and each change is written
 * straight back to storage.
 */
package com.privotec.ttplugins.ttpcore.clikinfo

import android.util.Log
import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.TTPSessionMgr
import com.privotec.ttplugins.ttpcore.common.TTPBreadCrumbs
import com.privotec.ttplugins.ttpcore.common.TTPGameTimeManager
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType
import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TreeSet
import java.util.concurrent.TimeUnit
import kotlin.math.ceil

class TTPClikInfoService(serviceMap: TTPServiceManager.ServiceMap) : AppLifeCycleOptionalListener(), ClikInfoUnityBridge, ClikOffer {
    companion object {
        private const val TAG = "TTPClikInfoService"
        private const val ACTIVE_DAYS_KEY = "clikInfoActiveDays"
        private const val ACTIVE_DAYS_RV_WATCHED_KEY = "clikInfoActiveDaysRvWatched"
        private const val RV_WATCHED_TIMESTAMPS_KEY = "clikInfoRvWatchedTimestamps"
        private const val APP_PREVIOUS_START_TIMESTAMP_KEY = "clikInfoAppPreviousStartTimestamp"
        /**
         * Cap on stored timestamps: the oldest are dropped before each add, so at most this many
         * remain.
         */
        private const val RV_WATCHED_TIMESTAMPS_MAX_COUNT = 100
    }
    /**
     * Guards activeDays, activeDaysRvWatched and rvWatchedTimestamps across threads.
     */
    private val stateLock = Any()
    private lateinit var localStorage: TTPLocalStorage
    private lateinit var gameTimeManager: TTPGameTimeManager
    private var previousAppTimestamp = 0L
    /**
     * Day keys in yyyyMMdd form; the set's size is the divisor for the average.
     */
    private lateinit var activeDays: HashSet<String>
    /**
     * Running total of rewarded views, never capped, unlike the timestamp set.
     */
    private var activeDaysRvWatched = 0
    /**
     * Sorted ascending, so the oldest can be polled and a time window taken with tailSet.
     */
    private var rvWatchedTimestamps = sortedSetOf<Long>()

    init {
        serviceMap.getService(TTPAppLifeCycleMgr::class.java).register(this)
        localStorage = serviceMap.getService(TTPLocalStorage::class.java)
        gameTimeManager = serviceMap.getService(TTPGameTimeManager::class.java)
        // Reads the last stored start before overwriting it; on first run the default is the
        // current time, so the previous start is this start.
        previousAppTimestamp = localStorage.getLong(APP_PREVIOUS_START_TIMESTAMP_KEY, System.currentTimeMillis())
        localStorage.setLong(APP_PREVIOUS_START_TIMESTAMP_KEY, System.currentTimeMillis())
        activeDays = (localStorage.getStringSet(ACTIVE_DAYS_KEY)?.toHashSet()) ?: hashSetOf<String>()
        activeDaysRvWatched = localStorage.getInt(ACTIVE_DAYS_RV_WATCHED_KEY, 0)
        // Timestamps are kept as strings in a string set; entries that don't parse as Long are
        // dropped.
        rvWatchedTimestamps = (localStorage.getStringSet(RV_WATCHED_TIMESTAMPS_KEY).orEmpty().mapNotNull { it.toLongOrNull() }.toCollection(TreeSet()))
        Log.d(TAG, "Initialized $TAG with previousAppTimestamp=$previousAppTimestamp, activeDays=$activeDays, activeDaysRvWatched=$activeDaysRvWatched, rvWatchedTimestamps=$rvWatchedTimestamps")
        // Runs after activeDays is loaded, so today is added to the saved set rather than to an
        // empty one that would overwrite it.
        trackActiveDay()
    }

    /**
     * A negative timeInHours returns every kept timestamp, which is at most
     * RV_WATCHED_TIMESTAMPS_MAX_COUNT, so older views fall out of any count.
     */
    override fun getTotalRvsWatchedCount(timeInHours: Long): Int {
        Log.d(TAG, "GetTotalRvsWatchedCount called with timeInHours=$timeInHours")
        synchronized(stateLock) {
            if (timeInHours < 0) {
                return rvWatchedTimestamps.size
            } else {
                val timeThreshold = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(timeInHours)
                // tailSet keeps timestamps at or after the threshold; e.g. timeInHours=2 at
                // now=10,000,000 ms gives a threshold of 2,800,000.
                return rvWatchedTimestamps.tailSet(timeThreshold).size
            }
        }
    }

    /**
     * Total rewarded views divided by distinct active days; e.g. 9 views over 4 days gives 2.25.
     * With no days recorded it reports a non-fatal error and returns 0.
     */
    override fun getAvgRvsWatchedInActiveDays(): Float {
        Log.d(TAG, "GetAvgRvsWatchedInActiveDays called")
        var result = 0.0f
        synchronized(stateLock) {
            if (activeDays.isNotEmpty()) {
                result = activeDaysRvWatched / activeDays.size.toFloat()
            } else {
                TTPBreadCrumbs.reportNonFatalException(Throwable("TTPClikInfoService::GetAvgRvsWatchedInActiveDays: No active days recorded, this should not happen as we track active day on init"))
            }
        }
        return result
    }

    override fun getTimeSincePreviousAppStart(): Int {
        Log.d(TAG, "GetTimeSincePreviousAppStart called")
        return hoursSince(previousAppTimestamp)
    }

    override fun getTimeSinceFirstAppStart(): Int {
        Log.d(TAG, "GetTimeSinceFirstAppStart called")
        return hoursSince(gameTimeManager.getInstallTime())
    }

    /**
     * Rounds elapsed time up to whole hours: 90 minutes gives 2, and any positive elapsed time
     * gives at least 1.
     */
    private fun hoursSince(timestamp: Long): Int {
        val currentTime = System.currentTimeMillis()
        return (ceil((currentTime - timestamp) / 3_600_000.0)).toInt()
    }

    override fun trackAdWatched(adType: TTPAdType) {
        Log.d(TAG, "trackAdWatched called with adType=$adType")
        // Only rewarded ads are counted; other types return at once.
        if (adType != TTPAdType.REWARDED_ADS) {
            return
        }
        synchronized(stateLock) {
            // Incremented before storing, so the stored value matches the in-memory total.
            localStorage.setInt(ACTIVE_DAYS_RV_WATCHED_KEY, ++activeDaysRvWatched)
            // Drops the oldest entries until there is room, so the set holds 100 or fewer after
            // the add.
            while (rvWatchedTimestamps.size >= RV_WATCHED_TIMESTAMPS_MAX_COUNT) {
                rvWatchedTimestamps.pollFirst()
            }
            val timestamp = System.currentTimeMillis()
            // Two views in the same millisecond share one entry since the set holds no duplicates,
            // while the count still rises by two.
            rvWatchedTimestamps.add(timestamp)

            // Rewrites the whole set on every rewarded view.
            localStorage.setStringSet(RV_WATCHED_TIMESTAMPS_KEY, rvWatchedTimestamps.map { it.toString() }.toSet())
        }
    }

    private fun trackActiveDay() {
        Log.d(TAG, "trackActiveDay called")
        // Locale.US keeps the key in ASCII digits whatever the device locale; the day follows the
        // default time zone.
        val dateFormat = java.text.SimpleDateFormat("yyyyMMdd", Locale.US)
        val todayDate = dateFormat.format(System.currentTimeMillis())
        synchronized(stateLock) {
            // add returns false for a day already present, so storage is written at most once per
            // day.
            if (activeDays.add(todayDate)) {
                Log.d(TAG, "trackActiveDayEvent: New active day added: $todayDate")
                localStorage.setStringSet(ACTIVE_DAYS_KEY, activeDays)
            }
        }
    }

    /**
     * Marks the day on every resume, so a session spanning midnight counts the new day once it
     * resumes.
     */
    override fun onResume(sessionState: TTPSessionMgr.SessionState) {
        super.onResume(sessionState)
        trackActiveDay()
    }
}
