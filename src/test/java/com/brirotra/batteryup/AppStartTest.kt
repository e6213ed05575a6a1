/*
 * Drives a cold launch under Robolectric: it looks up the manifest's launcher intent, runs that
 * activity until it finishes, checks the two screens it queued, and then builds the start screen
 * from the captured intent.
 */
package com.brirotra.batteryup

import android.app.Activity
import android.widget.TextView
import com.brirotra.batteryup.screens.LoadingActivity
import com.brirotra.batteryup.screens.StartActivity
import org.junit.Assert.assertEquals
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
        // The launcher class comes from the package manager, not from a literal, so the test
        // follows whatever the manifest declares; the !! fails the test when no launcher entry
        // exists.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcherClass = Class.forName(launch.component!!.className) as Class<Activity>
        val splash = Robolectric.buildActivity(launcherClass, launch).setup().get()
        // The splash works through the main looper, so the looper is pumped until the splash
        // finishes; only then are its started intents complete.
        idleMainUntil { splash.isFinishing }

        // The splash opens the start screen and, over it, the START interstitial's loading screen.
        val started = started()
        assertEquals(
            setOf(StartActivity::class.java.name, LoadingActivity::class.java.name),
            started.map { it.component!!.className }.toSet()
        )
        // The intent the splash queued is reused, so the start screen receives whatever extras the
        // splash put on it.
        val next = started.first { it.component!!.className == StartActivity::class.java.name }
        val start = Robolectric.buildActivity(StartActivity::class.java, next).setup().get()
        println("Screen: ${start.javaClass.simpleName}")
        screenTexts(start).forEach { println("  $it") }
        // The default config's one-step title; README's frc.file example serves the three-step one.
        val title = if (System.getProperty("frc.file") == null) R.string.scan_apps_title else R.string.start_screen_description
        assertEquals(app.getString(title), start.findViewById<TextView>(R.id.txt_main_title).text)
        // Going through the splash is expected to clear the stored first-start flag.
        assertEquals(false, app.firstStartValue.get())
    }
}
