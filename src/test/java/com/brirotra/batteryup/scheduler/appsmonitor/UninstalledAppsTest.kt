/*
 * Checks the uninstalled-apps monitor: a snapshot of launcher apps is kept under "apps2" in the
 * "local" preferences, AppsReceiver's alarm compares it with the installed apps, and an app that
 * vanished yields one APPS_ID notification leading to the downloads scan. GetUninstalledApps is
 * also tested alone for an empty baseline and for reporting a removal once. install and uninstall
 * touch both the launcher resolve info and the package so each lookup agrees.
 */
package com.brirotra.batteryup.scheduler.appsmonitor

import android.content.Context
import android.content.Intent
import com.brirotra.batteryup.app
import com.brirotra.batteryup.idleMainUntil
import com.brirotra.batteryup.installLauncherApp
import com.brirotra.batteryup.scheduler.alarmManager
import com.brirotra.batteryup.scheduler.alarmsFor
import com.brirotra.batteryup.scheduler.clean.NotifiationHelper
import com.brirotra.batteryup.scheduler.notificationManager
import com.brirotra.batteryup.scheduler.remoteTexts
import com.brirotra.batteryup.scheduler.tapIntent
import com.brirotra.batteryup.screens.files.FilesProcessType
import com.brirotra.batteryup.screens.files.screens.ProcessFilesActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UninstalledAppsTest {

    /**
     * A getter, so each read returns the preferences as they stand now.
     */
    private val prefs get() = app.getSharedPreferences("local", Context.MODE_PRIVATE)
    private val launcher = Intent(Intent.ACTION_MAIN, null).addCategory(Intent.CATEGORY_LAUNCHER)

    /** App.initAll seeds the first snapshot. */
    @Before
    fun seeded() {
        // Waits for the seeded snapshot so the first alarm compares against a baseline.
        idleMainUntil { prefs.contains("apps2") }
    }

    private fun install() {
        installLauncherApp(GAME) { nonLocalizedLabel = "Game" }
    }

    private fun uninstall() {
        shadowOf(app.packageManager).removeResolveInfosForIntent(launcher, GAME)
        shadowOf(app.packageManager).deletePackage(GAME)
    }

    private fun fireAppsAlarm() {
        shadowOf(alarmManager()).fireAlarm(alarmsFor(AppsReceiver::class.java).single())
    }

    @Test
    fun alarmNotifiesOfTheRemovedApp() {
        install()
        fireAppsAlarm()
        // The install alone posts nothing; the alarm only adds the game to the snapshot.
        idleMainUntil { prefs.getString("apps2", "")!!.contains(GAME) }
        assertEquals(0, shadowOf(notificationManager()).size())

        uninstall()
        fireAppsAlarm()
        idleMainUntil { shadowOf(notificationManager()).size() > 0 }
        val n = shadowOf(notificationManager()).getNotification(NotifiationHelper.APPS_ID)
        assertEquals(listOf("Uninstalled Game left files behind", "Check your downloads for the files it left"),
            remoteTexts(n.contentView))
        assertEquals(ProcessFilesActivity::class.java.name, tapIntent(n).component!!.className)
        assertTrue(tapIntent(n).getSerializableExtra("process_files_type") is FilesProcessType.Downloads)
        // Still a single pending alarm after firing.
        assertEquals(1, alarmsFor(AppsReceiver::class.java).size)
    }

    /** No baseline reports nothing; a removal is reported once. */
    @Test
    fun snapshotDiff() {
        // commit removes the baseline synchronously before GetUninstalledApps reads it.
        prefs.edit().remove("apps2").commit()
        install()
        val uninstalled = GetUninstalledApps(app)
        // With no baseline the first call reports nothing and stores the current apps.
        assertEquals(listOf<AppInfo>(), uninstalled().blockingGet())
        uninstall()
        // An entry prints as label(package).
        assertEquals("Game(com.example.game)", uninstalled().blockingGet().single().toString())
        // The snapshot was updated by the previous call, so the same removal is not reported
        // again.
        assertEquals(listOf<AppInfo>(), uninstalled().blockingGet())
    }

    companion object {
        const val GAME = "com.example.game"
    }
}
