/*
 * Walks the start flow: App creation, the splash opened from the widget, the start button's chain
 * of widget request, storage prompt and scan, the choice between one-step and three-step mode, the
 * widget request rules, the options screen's scan types, and the locale rule. Each case serves
 * config fields first, then builds screens through startScreen and reads started intents or
 * requested permissions.
 */
package com.brirotra.batteryup

import android.Manifest
import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.brirotra.batteryup.rc.FirstScanType
import com.brirotra.batteryup.screens.OptionsActivity
import com.brirotra.batteryup.screens.SplashActivity
import com.brirotra.batteryup.screens.StartActivity
import com.brirotra.batteryup.screens.files.FilesProcessType
import com.brirotra.batteryup.widget.WidgetProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.Locale

/**
 * The cast to a non-null type makes the test fail if a started intent lacks the scan-type extra.
 */
fun processType(intent: Intent) = intent.getSerializableExtra("process_files_type") as FilesProcessType

/**
 * Returns the controller rather than the activity, so callers can pause, resume or stop the
 * screen.
 */
fun startScreen() = Robolectric.buildActivity(StartActivity::class.java, StartActivity.intent(app)).setup()

@RunWith(RobolectricTestRunner::class)
class StartFlowTest {

    @Test
    fun appCreateReachesEveryPart() {
        // Clean and uninstalled-app alarms, and the first session counted.
        assertEquals(2, shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.size)
        // Each test gets a new App and empty storage, so its onCreate has counted exactly one
        // session.
        assertEquals(1L, app.sessionCountValue.get())
        assertTrue(app.firstStartLocal)
        assertTrue("session_start" in analyticsIds())
    }

    @Test
    fun splashFromWidgetTracksClickAndSkipsDisabledStartInter() {
        // With the start interstitial disabled, the splash starts only StartActivity and not the
        // loading screen.
        serveFields("disableStartInter" to true)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, SplashActivity.intent(app, fromWidget = true))
            .setup().get()
        idleMainUntil { splash.isFinishing }
        assertTrue("widget_clicked" in analyticsIds())
        assertEquals(listOf(StartActivity::class.java.name), startedNames())
        assertEquals(false, app.firstStartValue.get())
    }

    @Test
    fun startButtonAsksWidgetThenFilesThenScans() {
        // The screen is set to three-step scans, runtime storage permissions and automatic widget
        // mode 2; setting up the screen already asks for notifications.
        serveFields("firstScanType" to "THREE_STEPS", "enableFilePermissions11" to false, "automaticWidget" to 2)
        val controller = startScreen()
        val start = controller.get()
        val shadow = shadowOf(start)
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadow.lastRequestedPermission.requestedPermissions.single())

        val button = start.findViewById<View>(R.id.btn_start)
        // The first click asks for the widget; the second click asks for storage and starts no
        // scan before the prompt returns.
        button.performClick()
        assertEquals(true, app.widgetWasRequested.get())
        button.performClick()
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadow.lastRequestedPermission.requestedPermissions.single())
        assertTrue(started().none { it.hasExtra("process_files_type") })
        // Back from the permission prompt.
        controller.pause().resume()
        val type = processType(started().single()) as FilesProcessType.ScanAllImages
        assertEquals(1L to 3L, type.step to type.allSteps)

        // The link opens the policy URL with ACTION_VIEW.
        start.findViewById<View>(R.id.txt_link).performClick()
        val link = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals(app.getString(R.string.policy_url), link.dataString)
    }

    @Test
    fun threeStepsByScanTypeAndFirstStart() {
        // Serves the scan type, sets firstStartLocal, and judges three-step mode by whether the
        // title is start_screen_description.
        fun is3Steps(type: FirstScanType, first: Boolean): Boolean {
            serveFields("firstScanType" to type.name)
            app.firstStartLocal = first
            val start = startScreen().get()
            return start.findViewById<TextView>(R.id.txt_main_title).text == app.getString(R.string.start_screen_description)
        }
        // The FIRST_SESSION types follow the first start; THREE_STEPS (as ONE_STEP, the default) does not.
        assertEquals(listOf(true, false, false, true, true), listOf(
            is3Steps(FirstScanType.THREE_STEPS_FIRST_SESSION, true), is3Steps(FirstScanType.THREE_STEPS_FIRST_SESSION, false),
            is3Steps(FirstScanType.ONE_STEP_FIRST_SESSION, true), is3Steps(FirstScanType.ONE_STEP_FIRST_SESSION, false),
            is3Steps(FirstScanType.THREE_STEPS, false)))
    }

    @Test
    fun widgetIsRequestedOncePerSessionAndAgainOnlyWhenSuggested() {
        val first = startScreen().get()
        // The same screen asks once; a second call in the same session returns false.
        assertEquals(listOf(true, false), listOf(first.requestWidget(), first.requestWidget()))
        // Asked before, not suggested: a new session does not ask.
        assertEquals(false, startScreen().get().requestWidget())
        // When the widget is suggested and mode 2 is set, a new session asks again. Mode 0
        // suppresses the request, and a widget already bound to WidgetProvider suppresses it too.
        serveFields("suggestWidget" to true, "automaticWidget" to 2)
        assertEquals(true, startScreen().get().requestWidget())
        serveFields("suggestWidget" to true, "automaticWidget" to 0)
        assertEquals(false, startScreen().get().requestWidget())
        serveFields("suggestWidget" to true, "automaticWidget" to 2)
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(1, ComponentName(app, WidgetProvider::class.java))
        assertEquals(false, startScreen().get().requestWidget())
    }

    @Test
    fun optionsOpenTheirScans() {
        val options = Robolectric.buildActivity(OptionsActivity::class.java, OptionsActivity.intent(app)).setup().get()
        // The ids are in the same order as the asserted types. Each click's intent is read before
        // the next click, so each type pairs with its button.
        val ids = listOf(R.id.opt_img, R.id.opt_img_dupl, R.id.opt_vid, R.id.opt_vid_dupl, R.id.opt_dwn, R.id.opt_apk)
        val types = ids.map {
            options.findViewById<View>(it).performClick()
            processType(shadowOf(app).nextStartedActivity)
        }
        assertEquals(
            listOf(FilesProcessType.Images::class, FilesProcessType.ImagesDuplicate::class, FilesProcessType.Videos::class,
                FilesProcessType.VideosDuplicate::class, FilesProcessType.Downloads::class, FilesProcessType.Ext::class),
            types.map { it::class }
        )
        // The last option is an Ext scan limited to the "apk" extension.
        assertEquals(setOf("apk"), types.last().exts)
    }

    @Test
    @Config(qualifiers = "de")
    fun localeStaysUnlessAllLanguagesIsMissing() {
        // The JVM default locale is restored afterwards, so a locale set by the screen does not
        // carry into later tests.
        val default = Locale.getDefault()
        try {
            // The "de" qualifier gives a German configuration, which the screen keeps under the
            // default config.
            assertEquals("de", startScreen().get().resources.configuration.locales[0].language)
            // A config of another server key carries no features, so English is set.
            serveFields("serverKey" to "other")
            assertEquals("en", startScreen().get().resources.configuration.locales[0].language)
        } finally {
            Locale.setDefault(default)
        }
    }
}
