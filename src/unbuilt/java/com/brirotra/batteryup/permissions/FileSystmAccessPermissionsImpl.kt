/*
 * Hands state reads and requests to one of two implementations, picked on first use. The Android
 * 11 variant is used only when the feature switch returns true and the device runs API 30 or
 * higher. Otherwise the read/write runtime-permission variant is used.
 */
package com.brirotra.batteryup.permissions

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
     * Because of by lazy, the switch is read only once, so later changes to its result do not
     * change the chosen implementation.
     */
    private val fileSystemAccessPermissions: FileSystmAccessPermissions by lazy {
        if (filePermissions11Enabled()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Above11FileSystemAccessPermissionsImpl(
                    activity,
                    context,
                    permisionsSettingsWasShown
                )
            } else {
                Below11FileSystmAccessPermissionsImpl(permsManager, permisionsSettingsWasShown)
            }
        } else {
            Below11FileSystmAccessPermissionsImpl(permsManager, permisionsSettingsWasShown)
        }
    }

    override fun getState(): PermissionState {
        return fileSystemAccessPermissions.getState()
    }

    override fun request() {
        fileSystemAccessPermissions.request()
    }
}
