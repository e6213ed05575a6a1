/*
 * Hands each event to every wrapper in turn. Each wrapper does its own mapping, so one event can
 * be dropped by one wrapper and logged by another.
 */
package com.brirotra.batteryup.analytic

import com.brirotra.batteryup.analytic.entities.UserEvent
import com.brirotra.batteryup.analytic.wrappers.AnalyticWrapper

/**
 * Hands each event to every wrapper, in the order given.
 */
class AnalyticImpl(
    private val gdprAccepted: Boolean,
    private vararg val wrappers: AnalyticWrapper
) : Analytic {

    override fun track(event: UserEvent) {
        wrappers.forEach { it.track(event) }
    }
}
