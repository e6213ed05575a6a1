/*
 * Checks that the control panel's periodic updates keep restarting ControlService as a foreground
 * service on a 30 s timer, that a screen-on broadcast asks for them again, and that stopping the
 * updates stops both the service and the timer. The computation scheduler is swapped for a
 * TestScheduler, so virtual time alone decides when a tick fires. Service starts are counted from
 * the shadow application's record, which only grows, so each assertion names the running total.
 */
package com.brirotra.batteryup.controlpanel

import android.content.Intent
import com.brirotra.batteryup.app
import com.brirotra.batteryup.awaitRcInit
import com.brirotra.batteryup.idleMainUntil
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ControlPanelTest {

    @Before
    fun defaultConfig() = awaitRcInit()

    /**
     * Filters by class name because the shadow application records every service start in the app,
     * and a start without a component is dropped by the safe call.
     */
    private fun starts() = shadowOf(app).allStartedServices.filter { it.component?.className == ControlService::class.java.name }

    /** Runs the main looper and the 30 s timer's due ticks until [count] service starts, and no more. */
    private fun assertStarts(clock: TestScheduler, count: Int) {
        // triggerActions runs only tasks already due and never moves the virtual clock, so a new
        // tick needs an earlier advanceTimeBy; the assertEquals after the loop catches a start
        // beyond count.
        idleMainUntil { clock.triggerActions(); starts().size >= count }
        assertEquals(count, starts().size)
    }

    @Test
    fun updatesKeepTheForegroundServiceUntilStopped() {
        val clock = TestScheduler()
        // Installed before startUpdates so the timer it creates is scheduled on the virtual clock
        // rather than a real one.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        try {
            val helper = app.notificationsModule.controlPanelServiceHelper
            helper.startUpdates(true)
            assertStarts(clock, 1)
            // The service is built from the very intent the helper sent, so onStartCommand sees
            // the same action and extras.
            val service = Robolectric.buildService(ControlService::class.java, starts().first()).create().startCommand(0, 1).get()
            val n = shadowOf(service).lastForegroundNotification
            assertEquals("BatteryUp", n.extras.getString("android.title"))
            assertEquals("Tap to free up space", n.extras.getCharSequence("android.text").toString())

            clock.advanceTimeBy(30, TimeUnit.SECONDS)
            assertStarts(clock, 2)

            // Screen off changes nothing; screen on asks for the updates again.
            service.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
            assertStarts(clock, 2)
            service.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
            assertStarts(clock, 3)

            helper.startUpdates(false)
            assertEquals(ControlService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
            // Sixty virtual seconds would hold two ticks of the 30 s timer; the total staying at 3
            // shows the timer was disposed with the service.
            clock.advanceTimeBy(60, TimeUnit.SECONDS)
            assertStarts(clock, 3)
        } finally {
            // Cleared in finally so later tests get the real computation scheduler even when an
            // assertion above fails.
            RxJavaPlugins.setComputationSchedulerHandler(null)
        }
    }
}
