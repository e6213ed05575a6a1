/*
 * Sends mapped events to Firebase Analytics, reading the first-start flag from App at the moment
 * each event is tracked.
 */
package com.brirotra.batteryup.analytic.wrappers

import android.os.Bundle
import com.brirotra.batteryup.App
import com.brirotra.batteryup.analytic.entities.UserEvent
import com.brirotra.batteryup.analytic.toAnalytic
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Logs toAnalytic's id with its payload as strings; events without a mapping (paid ones) are not
 * logged.
 */
class FirabeseAnalyticsWrapperImpl(private val firebaseAnalytics: FirebaseAnalytics) : AnalyticWrapper {
    override fun track(event: UserEvent) {
        // A null mapping drops the event here; every other value is put in as a string, so count 3
        // arrives as "3".
        val analyticEvent = event.toAnalytic(App.instance.firstStartLocal) ?: return
        val bundle = Bundle().apply {
            analyticEvent.fullPayload.forEach { (key, value) -> putString(key, "$value") }
        }
        firebaseAnalytics.logEvent(analyticEvent.id, bundle)
    }
}
