/*
 * Raises the stored session count on each app start and reports the new number.
 */
package com.brirotra.batteryup.analytic

import android.content.Context
import com.brirotra.batteryup.analytic.entities.UserEvent
import com.brirotra.batteryup.values.LongValue

/**
 * Counts app starts in sessionsCount; the first start is session 1.
 */
class SessionsCountHandlerImpl(
    private val context: Context,
    private val analytic: Analytic,
    private val sessionsCount: LongValue
) {

    fun onAppStart() {
        val count = (sessionsCount.get() ?: 0L) + 1
        // The count is stored before it is tracked, so the saved value is not left behind the
        // reported one.
        sessionsCount.set(count)
        analytic.track(UserEvent.SessionStart(count))
    }
}
