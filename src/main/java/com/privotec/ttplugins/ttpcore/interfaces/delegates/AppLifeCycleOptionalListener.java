package com.privotec.ttplugins.ttpcore.interfaces.delegates;

import com.privotec.ttplugins.ttpcore.TTPSessionMgr;

/**
 * App life cycle listener whose methods do nothing unless overridden.
 */
public abstract class AppLifeCycleOptionalListener {
    /**
     * Empty defaults let a subclass override only the event it needs.
     */
    public void onResume(TTPSessionMgr.SessionState sessionState) {
    }

    public void onPaused() {
    }
}
