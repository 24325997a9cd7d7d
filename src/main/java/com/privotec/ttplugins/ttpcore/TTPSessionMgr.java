package com.privotec.ttplugins.ttpcore;

import android.os.SystemClock;

import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage;

/**
 * Counts the app's sessions. A session starts when this manager is created (the app starts) and
 * again when the app resumes after it was paused for longer than NEW_SESSION_PAUSE_MS; a shorter
 * pause continues the same session. The counter is kept in local storage across app starts.
 */
public class TTPSessionMgr {
    public enum SessionState {
        NEW_SESSION,
        SAME_SESSION
    }

    /**
     * 5 * 60 * 1000 = 300000 ms, five minutes.
     */
    static final long NEW_SESSION_PAUSE_MS = 5 * 60 * 1000L;
    private static final String SESSION_NUMBER_KEY = "ttpSessionNumber";

    private final TTPLocalStorage mLocalStorage;
    private int mSessionNumber;
    /** Elapsed realtime of the last pause; -1 while the app is in the foreground. */
    private long mPausedAt = -1;

    public TTPSessionMgr(TTPLocalStorage localStorage) {
        mLocalStorage = localStorage;
        startNewSession();
    }

    public int getSessionNumber() {
        return mSessionNumber;
    }

    void onPause() {
        mPausedAt = SystemClock.elapsedRealtime();
    }

    SessionState onResume() {
        // With no pause recorded (-1), the resume continues the session. A pause of exactly 300000
        // ms still continues it. Paused at 1000000 and resumed at 1300001, it starts a new
        // session. elapsedRealtime counts time in deep sleep.
        boolean newSession = mPausedAt >= 0 && SystemClock.elapsedRealtime() - mPausedAt > NEW_SESSION_PAUSE_MS;
        mPausedAt = -1;
        if (newSession) {
            startNewSession();
            return SessionState.NEW_SESSION;
        }
        return SessionState.SAME_SESSION;
    }

    private void startNewSession() {
        // On the first start the stored value defaults to 0, so the first session is number 1.
        mSessionNumber = mLocalStorage.getInt(SESSION_NUMBER_KEY, 0) + 1;
        mLocalStorage.setInt(SESSION_NUMBER_KEY, mSessionNumber);
    }
}
