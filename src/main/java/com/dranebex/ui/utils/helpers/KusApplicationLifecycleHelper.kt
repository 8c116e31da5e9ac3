/*
 * Registered as activity lifecycle callbacks, it records whether a KusMainActivity is between
 * resume and pause. The flag is volatile so other threads read the latest value, and only these
 * callbacks set it.
 */
package com.dranebex.ui.utils.helpers

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.dranebex.ui.activities.KusMainActivity

/**
 * Tells whether the chat screens (KusMainActivity) are in front.
 */
internal class KusApplicationLifecycleHelper : Application.ActivityLifecycleCallbacks {

    /**
     * False until the first resume, so it reads as not visible before any KusMainActivity is
     * shown.
     */
    @Volatile
    var isKusMainActivityVisible = false
        private set

    override fun onActivityResumed(activity: Activity) {
        if (activity is KusMainActivity) isKusMainActivityVisible = true
    }

    override fun onActivityPaused(activity: Activity) {
        if (activity is KusMainActivity) isKusMainActivityVisible = false
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
