/*
 * Requests the notification permission on Android 13 and newer, throttled by a remote-config
 * schedule. request raises showValue on each eligible call, and needToRequest then advances the
 * stored attempt counter and decides whether the dialog launches. A grant is tracked with the show
 * count read before the increment.
 */
package com.brirotra.batteryup.permissions.notifications

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import com.brirotra.batteryup.analytic.Analytic
import com.brirotra.batteryup.analytic.entities.UserEvent
import com.brirotra.batteryup.rc.RemoteConfig
import com.brirotra.batteryup.values.LongValue

class NotificationPermissionsManager(
    private val activity: ComponentActivity,
    private val attemptValue: LongValue,
    private val showValue: LongValue,
    private val remoteConfig: RemoteConfig,
    private val analytic: Analytic,
) {

    fun request() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return
        }
        val notificationPermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
        if (notificationPermission == PackageManager.PERMISSION_GRANTED) {
            return
        }

        // attemptValue stays null until needToRequest first runs, so the first call always reaches
        // the schedule check.
        val firstAttempt = attemptValue.get() == null
        val rationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.POST_NOTIFICATIONS)
        if (firstAttempt || rationale) {
            val show = showValue.get() ?: 0L
            showValue.set(show + 1)
            val needToRequest = needToRequest()
            if (needToRequest) {
                val launcher = activity.registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
                    if (granted) {
                        analytic.track(UserEvent.NotifPermissionGranted(show))
                    }
                }
                launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    class Schedule(val start: Long, val period: Long)

    fun needToRequest(): Boolean {
        /**
         * The counter starts at 0. For example, with start 1 and period 3, attempts 0 to 4 give
         * -1, 0, 1, 2, 3, and Kotlin % yields 0 only at attempts 1 and 4.
         */
        val attempt = (attemptValue.get() ?: -1L) + 1
        attemptValue.set(attempt)
        val schedule = getSchedule()
        val needToRequest = (attempt - schedule.start) % schedule.period == 0L
        return needToRequest
    }

    private fun getSchedule(): Schedule {
        val config = remoteConfig.getConfig()
        // With no config values, start 0 and period 1 request on every attempt.
        val start = config.notifPermRequestStart ?: 0L
        val period = config.notifPermRequestPeriod ?: 1L
        return Schedule(start, period)
    }

}
