/*
 * Screen that asks the user for file-system access and closes itself once access is in place. Each
 * onResume reads the current PermissionState and either finishes through the router or shows one
 * of two explanation texts. The request button branches on the same state to start a request or
 * open the app settings. A remote feature flag, read once, changes how GRANTED_FAKE and BLOCKED
 * are treated in both places. Cancel sets the settings-shown flag and closes.
 */
package com.brirotra.batteryup.screens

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
import com.brirotra.batteryup.permissions.files.FileSystmAccessPermissions
import com.brirotra.batteryup.permissions.files.PermisionsSettingsWasShown
import com.brirotra.batteryup.permissions.files.PermissionState

class PermissionsActivity : AppCompatActivity() {

    private val globalRouter: GlobalRouter by lazy {
        App.instance.createRouter(this)
    }

    private val fileSystmAccessPermissions: FileSystmAccessPermissions by lazy {
        App.instance.getFileSystmAccessPermissions(this)
    }

    private val permisionsSettingsWasShown: PermisionsSettingsWasShown by lazy {
        App.instance.permisionsSettingsWasShown
    }

    private val analytic: Analytic by lazy {
        App.instance.analytic
    }

    /**
     * Read lazily on first access and kept for the life of this activity instance, so a later
     * change in remote features is not seen until the activity is recreated.
     */
    private val filePermissions11Enabled: Boolean
            by lazy {
                App.instance.rc.getRemoteFeatures().contains(RemoteFeature.EnableFilePermissions11)
            }
    private val localeHelper: LocaleHelper by lazy { LocaleHelper(this) }

    private var permissionRequested = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContentView, so any locale it applies is in place when the layout and its
        // strings are inflated.
        localeHelper.setLocale()
        setContentView(R.layout.activity_permissions)
        findViewById<TextView>(R.id.btn_request_permission).setOnClickListener {
            handlePermissionsRequest()
        }

        findViewById<TextView>(R.id.txt_cancel).setOnClickListener {
            // Cancel stores the same flag that the BLOCKED settings path sets, then closes the
            // screen.
            permisionsSettingsWasShown.set(true)
            globalRouter.finish()
        }

    }


    /**
     * Runs on first display and again after the user returns from the system permission dialog or
     * settings, so the state is checked anew each time. For example, if access was granted in
     * settings, the state is now GRANTED and the screen finishes.
     */
    override fun onResume() {
        super.onResume()
        // With the flag on, GRANTED_FAKE is treated like BLOCKED and shows the blocked text. With
        // it off, GRANTED_FAKE counts as granted and the screen closes.
        if (filePermissions11Enabled) {
            when (fileSystmAccessPermissions.state) {
                PermissionState.NOT_GRANTED -> showExplanation()
                PermissionState.BLOCKED -> showBlockedExplanation()
                PermissionState.GRANTED -> globalRouter.finish()
                PermissionState.GRANTED_FAKE -> showBlockedExplanation()
            }
        } else {
            when (fileSystmAccessPermissions.state) {
                PermissionState.NOT_GRANTED -> showExplanation()
                PermissionState.BLOCKED -> showBlockedExplanation()
                PermissionState.GRANTED -> globalRouter.finish()
                PermissionState.GRANTED_FAKE -> globalRouter.finish()
            }
        }
        // Cleared after the state check, so the mark set before a request or settings launch is
        // reset once the activity is back in the foreground.
        permissionRequested = false
    }

    private fun handlePermissionsRequest() {
        // With the flag on, every state except GRANTED goes through request(). With it off,
        // BLOCKED opens app settings instead, and GRANTED_FAKE does nothing, because onResume
        // already finishes the screen for that state.
        if (filePermissions11Enabled) {
            when (fileSystmAccessPermissions.state) {
                PermissionState.NOT_GRANTED -> {
                    permissionRequested = true
                    fileSystmAccessPermissions.request()
                }
                PermissionState.BLOCKED -> {
                    permissionRequested = true
                    fileSystmAccessPermissions.request()
                }
                PermissionState.GRANTED -> {
                    globalRouter.finish()
                }
                PermissionState.GRANTED_FAKE -> {
                    permissionRequested = true
                    fileSystmAccessPermissions.request()
                }
            }
        } else {
            when (fileSystmAccessPermissions.state) {
                PermissionState.NOT_GRANTED -> {
                    permissionRequested = true
                    fileSystmAccessPermissions.request()
                }
                PermissionState.BLOCKED -> {
                    permissionRequested = true
                    permisionsSettingsWasShown.set(true)
                    globalRouter.openAppSettings()
                }
                PermissionState.GRANTED -> {
                    globalRouter.finish()
                }
                PermissionState.GRANTED_FAKE -> {
                }
            }
        }
    }

    private fun showExplanation() {
        findViewById<TextView>(R.id.txt_explanation).text =
            resources.getString(R.string.permissions_screen_fs_explanation)
    }

    private fun showBlockedExplanation() {
        findViewById<TextView>(R.id.txt_explanation).text =
            resources.getString(R.string.permissions_screen_fs_blocked_explanation)
    }

    companion object {
        /**
         * The Intent carries no extras, since the screen reads all its state from App.instance.
         */
        fun intent(context: Context): Intent {
            return Intent(context, PermissionsActivity::class.java)
        }
    }
}
