/*
 * Picks one file access implementation on first use and forwards both state and request to it.
 * Above11FileSystemAccessPermissionsImpl is used only when the supplied flag returns true and the
 * device runs Android R or newer. In every other case the permission-based Below11 variant is
 * used.
 */
package com.brirotra.batteryup.permissions.files

import android.app.Activity
import android.content.Context
import android.os.Build

class FileSystmAccessPermissionsImpl(
    private val activity: Activity?,
    private val context: Context,
    private val permsManager: RuntimePermissionsManager,
    private val permisionsSettingsWasShown: PermisionsSettingsWasShown,
    private val filePermissions11Enabled: () -> Boolean,
) : FileSystmAccessPermissions {

    /**
     * Because of lazy, the flag and the SDK check run once per instance, so later changes to the
     * flag have no effect here.
     */
    private val fileSystemAccessPermissions: FileSystmAccessPermissions by lazy {
        if (filePermissions11Enabled.invoke()) {
            val android11OrAbove = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
            if (android11OrAbove) {
                Above11FileSystemAccessPermissionsImpl(activity, context, permisionsSettingsWasShown)
            } else {
                Below11FileSystmAccessPermissionsImpl(permsManager, permisionsSettingsWasShown)
            }
        } else {
            Below11FileSystmAccessPermissionsImpl(permsManager, permisionsSettingsWasShown)
        }
    }

    override val state: PermissionState
        get() = fileSystemAccessPermissions.state

    override fun request() {
        fileSystemAccessPermissions.request()
    }

}
