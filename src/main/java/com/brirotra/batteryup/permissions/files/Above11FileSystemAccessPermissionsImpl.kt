/*
 * Reports and requests all-files access on Android 11 and up. request only opens the settings
 * screen. state is worked out again on every read, so it reflects the user's choice after they
 * come back. Once the screen has been shown, a denied access counts as GRANTED_FAKE rather than
 * NOT_GRANTED.
 */
package com.brirotra.batteryup.permissions.files

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.Settings

/**
 * All-files access (Android 11 and up): granted by the user on this app's all-files-access
 * settings screen rather than through a runtime prompt.
 */
class Above11FileSystemAccessPermissionsImpl(
    private val activity: Activity?,
    private val context: Context,
    private val permisionsSettingsWasShown: PermisionsSettingsWasShown,
) : FileSystmAccessPermissions {

    override fun request() {
        // Without an activity the request does nothing, as with the runtime permissions.
        activity?.startActivity(
            Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:${context.packageName}"))
        )
    }

    /**
     * Once the settings screen has been shown, no access reports GRANTED_FAKE.
     */
    override val state: PermissionState
        get() {
            // Asked for the primary external storage, the one the cleaners scan.
            @Suppress("DEPRECATION")
            val storage = Environment.getExternalStorageDirectory()
            return when {
                // Real access comes first: granted access with the screen already shown still
                // gives GRANTED.
                Environment.isExternalStorageManager(storage) -> PermissionState.GRANTED
                permisionsSettingsWasShown.get() -> PermissionState.GRANTED_FAKE
                else -> PermissionState.NOT_GRANTED
            }
        }
}
