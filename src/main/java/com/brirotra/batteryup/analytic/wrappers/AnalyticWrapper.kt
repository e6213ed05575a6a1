/*
 * Common interface through which each analytics backend is handed a UserEvent.
 */
package com.brirotra.batteryup.analytic.wrappers

import com.brirotra.batteryup.analytic.entities.UserEvent

interface AnalyticWrapper {
    fun track(event: UserEvent)
}
