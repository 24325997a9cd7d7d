/*
 * Registers application-wide activity lifecycle callbacks but acts only on the resume and pause of
 * the one activity passed in. On resume it first asks TTPSessionMgr for the session state and then
 * passes that state to each listener. On pause it records the pause in the session manager before
 * telling the listeners. Listeners sit in a copy-on-write list, so registering during a
 * notification loop does not disturb it.
 */
package com.privotec.ttplugins.ttpcore;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the game's activity and tells the registered listeners when it resumes (with the
 * session state from TTPSessionMgr) and when it pauses.
 */
public class TTPAppLifeCycleMgr {
    private final Activity mActivity;
    private final TTPSessionMgr mSessionMgr;
    private final List<AppLifeCycleOptionalListener> mListeners = new CopyOnWriteArrayList<>();

    public TTPAppLifeCycleMgr(Activity activity, TTPSessionMgr sessionMgr) {
        mActivity = activity;
        mSessionMgr = sessionMgr;
        // Registered on the Application, so it hears every activity's events; the identity checks
        // below filter them down to mActivity.
        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                if (activity == mActivity) {
                    // The session manager is updated before the listeners run, so one reading it
                    // already sees a new session number.
                    TTPSessionMgr.SessionState sessionState = mSessionMgr.onResume();
                    for (AppLifeCycleOptionalListener listener : mListeners) {
                        listener.onResume(sessionState);
                    }
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (activity == mActivity) {
                    // The pause time is stored first, and the next resume compares against it.
                    mSessionMgr.onPause();
                    for (AppLifeCycleOptionalListener listener : mListeners) {
                        listener.onPaused();
                    }
                }
            }

            // The remaining lifecycle events are not used.
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * A listener added later hears only later events. Adding the same listener twice makes it hear
     * each event twice.
     */
    public void register(AppLifeCycleOptionalListener listener) {
        mListeners.add(listener);
    }
}
