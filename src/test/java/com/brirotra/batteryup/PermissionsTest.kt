/*
 * Checks the storage and notification permission screens. Each case sets the app-op mode, runtime
 * grants, rationale flags or served config fields, builds a screen, and then reads the explanation
 * text and what the request button launched. The App's permisionsSettingsWasShown flag carries
 * over between screens and decides between the normal and the blocked explanation. Helpers that
 * read started intents drain Robolectric's queue, so each call sees only what happened since the
 * previous one.
 */
package com.brirotra.batteryup

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.activity.ComponentActivity
import com.brirotra.batteryup.controlpanel.ControlService
import com.brirotra.batteryup.screens.OptionsActivity
import com.brirotra.batteryup.screens.PermissionsActivity
import com.brirotra.batteryup.screens.files.FilesProcessType
import com.brirotra.batteryup.screens.files.screens.ProcessFilesActivity
import com.valvoria.comm.adv.appopen.AppOpenEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.brirotra.batteryup.screens.process.PermissionsActivity as OldPermissionsActivity

@RunWith(RobolectricTestRunner::class)
class PermissionsTest {

    /**
     * These are the two legacy runtime storage permissions; they are flagged for rationale and
     * granted together when the all-files feature is off.
     */
    private val storage = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    /**
     * Builds a new screen and fully sets it up; a screen that is already finishing after setup
     * means access was already present.
     */
    private fun screen(): Activity =
        Robolectric.buildActivity(PermissionsActivity::class.java, PermissionsActivity.intent(app)).setup().get()

    private fun text(activity: Activity) = activity.findViewById<TextView>(R.id.txt_explanation).text.toString()

    /** All-files access, which Robolectric's app ops allow unless told otherwise. */
    private fun allFilesAccess(mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, mode)

    /** What a tap on the request button started: a permission prompt or a settings screen. */
    private fun tap(activity: Activity): String? {
        activity.findViewById<View>(R.id.btn_request_permission).performClick()
        // started() drains the queue. The method returns null when nothing was started, and
        // singleOrNull also returns null when more than one intent was started.
        val intent = started().singleOrNull() ?: return null
        // A runtime request on this activity wins and yields its single permission name; otherwise
        // the started intent's action, such as a settings action, is returned.
        return shadowOf(activity).lastRequestedPermission?.requestedPermissions?.single() ?: intent.action
    }

    @Test
    fun permissionScreenExplainsAndCancels() {
        allFilesAccess(AppOpsManager.MODE_IGNORED)
        val from = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The screen is reached through the app's router from a plain activity, so the test also
        // checks that the router targets PermissionsActivity.
        app.createRouter(from).gotoPermissions()
        val screen = Robolectric.buildActivity(PermissionsActivity::class.java, started().single()).setup().get()
        assertEquals(app.getString(R.string.permissions_screen_fs_explanation), text(screen))
        screen.findViewById<View>(R.id.txt_cancel).performClick()
        assertTrue(screen.isFinishing)
        // Cancelling records that the settings path was shown; that flag later turns the text into
        // the blocked explanation.
        assertTrue(app.permisionsSettingsWasShown.get())
    }

    @Test
    fun permissionScreenByStateAndFeature() {
        val explanation = app.getString(R.string.permissions_screen_fs_explanation)
        val blocked = app.getString(R.string.permissions_screen_fs_blocked_explanation)

        // EnableFilePermissions11 on (default config): all-files access.
        allFilesAccess(AppOpsManager.MODE_IGNORED)
        var s = screen()
        assertEquals(explanation to Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, text(s) to tap(s))
        // With the flag set, only the text changes to the blocked one; the button still opens
        // all-files settings.
        app.permisionsSettingsWasShown.set(true)
        s = screen()
        assertEquals(blocked to Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, text(s) to tap(s))
        allFilesAccess(AppOpsManager.MODE_ALLOWED)
        // Once all-files access is allowed, the screen finishes during setup.
        assertTrue(screen().isFinishing)

        // Off: runtime storage permissions; never asked reads as blocked.
        serveFields("enableFilePermissions11" to false)
        // With the feature off, no rationale and the flag clear, the screen reads as blocked and
        // sends the user to app-details settings; that tap sets the flag.
        app.permisionsSettingsWasShown.set(false)
        s = screen()
        assertEquals(blocked to Settings.ACTION_APPLICATION_DETAILS_SETTINGS, text(s) to tap(s))
        assertTrue(app.permisionsSettingsWasShown.get())
        assertTrue(screen().isFinishing) // GRANTED_FAKE
        app.permisionsSettingsWasShown.set(false)
        // With a rationale for both permissions, the normal text returns and a tap asks at
        // runtime; the single requested name is WRITE_EXTERNAL_STORAGE.
        storage.forEach { shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(it, true) }
        s = screen()
        assertEquals(explanation to Manifest.permission.WRITE_EXTERNAL_STORAGE, text(s) to tap(s))
        shadowOf(app).grantPermissions(*storage)
        assertTrue(screen().isFinishing)
    }

    /** With the feature off, a scan without storage access asks once; back without a grant goes to options. */
    @Test
    fun scanAsksForStorageOnceThenGoesToOptions() {
        serveFields("enableFilePermissions11" to false)
        val scan = Robolectric.buildActivity(ProcessFilesActivity::class.java, ProcessFilesActivity.intent(app, FilesProcessType.Images())).setup()
        // Setting up a scan without access starts the permission screen at once.
        assertEquals(listOf(PermissionsActivity::class.java.name), startedNames())
        // Pause and resume stand in for coming back without a grant; the scan then opens options
        // instead of asking a second time.
        scan.pause().resume()
        assertEquals(listOf(OptionsActivity::class.java.name), startedNames())
    }

    @Test
    fun olderPermissionScreenStartsControlPanelOnGrant() {
        allFilesAccess(AppOpsManager.MODE_IGNORED)
        val controller = Robolectric.buildActivity(OldPermissionsActivity::class.java, OldPermissionsActivity.intent(app)).setup()
        val screen = controller.get()
        assertEquals(app.getString(R.string.permissions_screen_fs_explanation), text(screen))
        // The older screen also sends the user to all-files settings when access is ignored.
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, tap(screen))
        allFilesAccess(AppOpsManager.MODE_ALLOWED)
        // Returning after the grant lets the screen see access and finish.
        controller.pause().resume()
        assertTrue(screen.isFinishing)
        val services = mutableListOf<String?>()
        // The control service may start only after the looper runs further. Each round drains the
        // started-service queue into services, and the list accumulates because draining empties
        // the queue.
        idleMainUntil {
            services += generateSequence { shadowOf(app).nextStartedService }.map { it.component?.className }
            ControlService::class.java.name in services
        }
        assertTrue(ControlService::class.java.name in services)
    }

    @Test
    fun notificationPermissionFollowsSchedule() {
        // With start 2 and period 3, the counter advances on each needToRequest call, so calls 0
        // to 8 give true at 2, 5 and 8.
        serveFields("notifPermRequestStart" to 2, "notifPermRequestPeriod" to 3, "requestNotifPermAfterClean" to true)
        // Asked for after a clean: the start screen does not ask.
        val start = startScreen().get()
        assertEquals(null, shadowOf(start).lastRequestedPermission)
        val manager = app.createNotificationPermissionsManager(start)
        assertEquals(listOf(false, false, true, false, false, true, false, false, true), (0..8).map { manager.needToRequest() })

        serveFields()
        // The default config is back in force, and a later attempt count is set.
        app.attemptValue.set(3)
        val skipped = startScreen()
        assertEquals(null, shadowOf(skipped.get()).lastRequestedPermission) // no rationale after the first attempt
        // A rationale is now available, but an app-open ad is about to show, so restarting the
        // screen still asks nothing.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true)
        app.advModule.appOpen.getAdEvents().onNext(AppOpenEvent.TryToShow())
        skipped.stop().start()
        assertEquals(null, shadowOf(skipped.get()).lastRequestedPermission)
        // Once that ad is dismissed, a new start screen makes the notification request.
        app.advModule.appOpen.getAdEvents().onNext(AppOpenEvent.OnAdDismissed())
        val asked = startScreen().get()
        val request = shadowOf(asked).lastRequestedPermission
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions.single())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The result is delivered by hand with the request's own code and permissions, after the
        // grant is applied to the app.
        asked.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue("notif_permission_granted" in analyticsIds())
        // Once the permission is granted, later start screens no longer ask.
        assertEquals(null, shadowOf(startScreen().get()).lastRequestedPermission)
    }
}
