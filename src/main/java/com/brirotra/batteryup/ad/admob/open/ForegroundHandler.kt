/*
 * Tells the app's move to the foreground apart from moves between screens. It counts activities
 * that have started and not yet stopped. It must be registered once with the Application, because
 * the count is only right if it sees every start and stop.
 */
package com.brirotra.batteryup.ad.admob.open

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Counts started activities: an activity that starts while none is started brings the app to the
 * foreground and gets handleFirstAction; later activity starts get handleAction.
 */
class ForegroundHandler(
    private val handleFirstAction: (Activity) -> Unit,
    private val handleAction: (Activity) -> Unit
) : Application.ActivityLifecycleCallbacks {

    private var started = 0
    /**
     * Set by the last stop when it came from a configuration change; the next start reads it and
     * then clears it.
     */
    private var changingConfigurations = false

    override fun onActivityStarted(activity: Activity) {
        // An activity recreated for a configuration change does not bring the app to the
        // foreground.
        if (started++ == 0 && !changingConfigurations) handleFirstAction(activity) else handleAction(activity)
        changingConfigurations = false
    }

    override fun onActivityStopped(activity: Activity) {
        // Rotating with one screen: the stop takes the count to 0 with this flag true, so the
        // recreated activity's start goes to handleAction.
        changingConfigurations = activity.isChangingConfigurations
        started--
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
