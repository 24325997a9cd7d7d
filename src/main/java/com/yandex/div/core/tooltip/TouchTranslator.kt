package com.yandex.div.core.tooltip

import android.app.Activity
import android.view.View

// Uses the activity's decor view if the context is an Activity, otherwise walks up the parents.
private fun View.peekDecorView(): View? {
    // Falls back to the nearest ancestor whose context is an Activity; returns null when no such
    // ancestor exists.
    val activity = context as? Activity
    return if (activity != null) {
        activity.window.decorView
    } else {
        (parent as? View)?.let { it.peekDecorView() }
    }
}
