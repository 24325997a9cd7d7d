package com.privotec.ttplugins.ttpcore.common;

/**
 * Game clock: install time (saved on the first run) and the start of the current session (the
 * time this manager was created).
 */
public class TTPGameTimeManager {
    private static final String INSTALL_TIME_KEY = "ttpInstallTime";

    private final long mInstallTime;
    private final long mSessionStartTime;

    public TTPGameTimeManager(TTPLocalStorage localStorage) {
        mSessionStartTime = now();
        // Written only when absent, so the first run's session start stays the install time on
        // later runs.
        if (!localStorage.hasKey(INSTALL_TIME_KEY)) {
            localStorage.setLong(INSTALL_TIME_KEY, mSessionStartTime);
        }
        // Read back so that later runs get the stored first-run value. The default only matters if
        // the key is missing.
        mInstallTime = localStorage.getLong(INSTALL_TIME_KEY, mSessionStartTime);
    }

    /** Milliseconds since the epoch. */
    public long getInstallTime() {
        return mInstallTime;
    }

    public long now() {
        return System.currentTimeMillis();
    }

    /** Milliseconds. */
    public long getTimeSinceSessionStart() {
        // Based on the wall clock, so a change to the device clock shifts the result.
        return now() - mSessionStartTime;
    }
}
