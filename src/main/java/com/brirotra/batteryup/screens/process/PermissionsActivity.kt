/*
 * Shows a screen asking for file-system access and handles what the user does there. Each time the
 * activity resumes, it reads the current permission state. It then either finishes and starts
 * updates, or shows one of two explanation texts. Tapping the request button asks for the
 * permission again or opens app settings, and the result is checked on the next resume. A remote
 * feature flag decides whether GRANTED_FAKE counts as granted or is handled like BLOCKED.
 */
package com.brirotra.batteryup.screens.process

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.brirotra.batteryup.App
import com.brirotra.batteryup.GlobalRouter
import com.brirotra.batteryup.LocaleHelper
import com.brirotra.batteryup.R
import com.brirotra.batteryup.RemoteFeature
import com.brirotra.batteryup.analytic.Analytic
import com.brirotra.batteryup.controlpanel.ServiceHelper
import com.brirotra.batteryup.permissions.files.FileSystmAccessPermissions
import com.brirotra.batteryup.permissions.files.PermisionsSettingsWasShown
import com.brirotra.batteryup.permissions.files.PermissionState

class PermissionsActivity : AppCompatActivity() {
    companion object {
        /**
         * Builds the explicit intent that callers use to open this screen.
         */
        fun intent(context: Context) =
            Intent(context, PermissionsActivity::class.java)
    }

    private var permissionRequested = false
    private val globalRouter: GlobalRouter by lazy { App.instance.createRouter(this) }
    private val fileSystmAccessPermissions: FileSystmAccessPermissions by lazy { App.instance.getFileSystmAccessPermissions(this) }
    private val permisionsSettingsWasShown: PermisionsSettingsWasShown by lazy { App.instance.permisionsSettingsWasShown }
    private val analytic: Analytic by lazy { App.instance.analytic }
    private val serviceHelper: ServiceHelper by lazy { App.instance.notificationsModule.controlPanelServiceHelper }
    /**
     * Because this is lazy, the flag is read once per activity instance, so a later change to
     * remote features is not seen until the activity is recreated.
     */
    private val filePermissions11Enabled: Boolean by lazy { App.instance.rc.getRemoteFeatures().contains(RemoteFeature.EnableFilePermissions11) }
    private val localeHelper: LocaleHelper by lazy { LocaleHelper(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        localeHelper.setLocale()
        setContentView(R.layout.activity_permissions)

        findViewById<TextView>(R.id.btn_request_permission).setOnClickListener { handlePermissionsRequest() }
        findViewById<TextView>(R.id.txt_cancel).setOnClickListener {
            // Cancel sets the same flag that the BLOCKED branch sets before opening app settings,
            // and then finishes.
            permisionsSettingsWasShown.set(true)
            globalRouter.finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // With the flag on, only GRANTED closes the screen, and GRANTED_FAKE gets the blocked
        // text.
        if (filePermissions11Enabled) {
            when (fileSystmAccessPermissions.state) {
                PermissionState.GRANTED_FAKE -> showBlockedExplanation()
                PermissionState.GRANTED -> {
                    globalRouter.finish()
                    // Updates start only after finishing, and only on a resume that finds the
                    // permission granted.
                    serviceHelper.startUpdates(true)
                }
                PermissionState.NOT_GRANTED -> showExplanation()
                PermissionState.BLOCKED -> showBlockedExplanation()
            }
        } else {
            when (fileSystmAccessPermissions.state) {
                // With the flag off, GRANTED_FAKE is treated exactly like GRANTED.
                PermissionState.GRANTED_FAKE, PermissionState.GRANTED -> {
                    globalRouter.finish()
                    serviceHelper.startUpdates(true)
                }
                PermissionState.NOT_GRANTED -> showExplanation()
                PermissionState.BLOCKED -> showBlockedExplanation()
            }
        }
        // This is cleared on every resume, so it stays true only between a button tap and the next
        // resume.
        permissionRequested = false
    }

    private fun handlePermissionsRequest() {
        if (filePermissions11Enabled) {
            when (fileSystmAccessPermissions.state) {
                // With the flag on, every state except GRANTED goes through request(), including
                // BLOCKED, so app settings are never opened on this path.
                PermissionState.GRANTED_FAKE, PermissionState.NOT_GRANTED, PermissionState.BLOCKED -> {
                    permissionRequested = true
                    fileSystmAccessPermissions.request()
                }
                PermissionState.GRANTED -> globalRouter.finish()
            }
        } else {
            when (fileSystmAccessPermissions.state) {
                PermissionState.GRANTED -> globalRouter.finish()
                PermissionState.NOT_GRANTED -> {
                    permissionRequested = true
                    fileSystmAccessPermissions.request()
                }
                // Without the flag, BLOCKED sends the user to the app settings screen instead of
                // calling request().
                PermissionState.BLOCKED -> {
                    permissionRequested = true
                    permisionsSettingsWasShown.set(true)
                    globalRouter.openAppSettings()
                }
                else -> {}
            }
        }
    }

    /**
     * This and showBlockedExplanation only change the text of txt_explanation; both buttons keep
     * their listeners.
     */
    private fun showExplanation() {
        findViewById<TextView>(R.id.txt_explanation).text = resources.getString(R.string.permissions_screen_fs_explanation)
    }

    private fun showBlockedExplanation() {
        findViewById<TextView>(R.id.txt_explanation).text = resources.getString(R.string.permissions_screen_fs_blocked_explanation)
    }
}
