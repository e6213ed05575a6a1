/*
 * The single entry point that screens and handlers call to report a UserEvent.
 */
package com.brirotra.batteryup.analytic

import com.brirotra.batteryup.analytic.entities.UserEvent

interface Analytic {
    fun track(event: UserEvent)
}
