package com.brirotra.batteryup

import android.app.Activity
import com.brirotra.batteryup.screens.LoadingActivity
import com.brirotra.batteryup.screens.StartActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app as Android does: the manifest's App, then the manifest's launcher activity, and
 * follows it to the screen it opens. Prints that screen (README's start command).
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun launcherOpensStartScreen() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcherClass = Class.forName(launch.component!!.className) as Class<Activity>
        val splash = Robolectric.buildActivity(launcherClass, launch).setup().get()
        idleMainUntil { splash.isFinishing }
        assertTrue(splash.isFinishing)

        // The splash opens the start screen and, over it, the START interstitial's loading screen.
        val started = started()
        assertEquals(
            setOf(StartActivity::class.java.name, LoadingActivity::class.java.name),
            started.map { it.component!!.className }.toSet()
        )
        val next = started.first { it.component!!.className == StartActivity::class.java.name }
        val start = Robolectric.buildActivity(StartActivity::class.java, next).setup().get()
        val texts = screenTexts(start)
        println("Screen: ${start.javaClass.simpleName}")
        texts.forEach { println("  $it") }
        assertTrue(texts.isNotEmpty())
        assertEquals(false, app.firstStartValue.get())
    }
}
