/*
 * Writes the mapped id and payload of each tracked event to Logcat at info level, under one fixed
 * tag.
 */
package com.brirotra.batteryup.analytic.wrappers

import android.util.Log
import com.brirotra.batteryup.App
import com.brirotra.batteryup.analytic.entities.AnalyticInternalEvent
import com.brirotra.batteryup.analytic.entities.UserEvent
import com.brirotra.batteryup.analytic.toAnalytic

class LogCatWrapperImpl private constructor() : AnalyticWrapper {
    override fun track(event: UserEvent) {
        val analyticEvent: AnalyticInternalEvent? =
            event.toAnalytic(App.instance.firstStartLocal)
        // When toAnalytic returns null, the line reads "null + null" and is still logged, not
        // skipped.
        Log.i("<ANALYTICS>", "${analyticEvent?.id} + ${analyticEvent?.fullPayload}")
    }

    companion object {
        fun init(): LogCatWrapperImpl {
            return LogCatWrapperImpl()
        }
    }
}
