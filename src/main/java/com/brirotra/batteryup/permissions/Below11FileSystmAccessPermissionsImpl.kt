/*
 * Reports storage access by combining the read and write external-storage states, with the worse
 * state winning. If the persisted settings-shown flag is set, any non-granted result becomes
 * GRANTED_FAKE. A request asks only for the write permission.
 */
package com.brirotra.batteryup.permissions

import android.Manifest

class Below11FileSystmAccessPermissionsImpl(
    private val permsManager: RuntimePermissionsManager,
    private val permisionsSettingsWasShown: PermisionsSettingsWasShown,
) : FileSystmAccessPermissions {

    override fun getState(): PermissionState {
        val read =
            permsManager.getPermissionState(Manifest.permission.READ_EXTERNAL_STORAGE)
        val write =
            permsManager.getPermissionState(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // A when with a constant subject matches if either read or write equals it, so read
        // GRANTED with write BLOCKED gives BLOCKED, and read NOT_GRANTED with write GRANTED gives
        // NOT_GRANTED.
        val base = when (PermissionState.BLOCKED) {
            read, write -> PermissionState.BLOCKED
            else -> when (PermissionState.NOT_GRANTED) {
                read, write -> PermissionState.NOT_GRANTED
                else -> PermissionState.GRANTED
            }
        }
        val wasShown = permisionsSettingsWasShown.get()
        return when (base) {
            PermissionState.GRANTED -> PermissionState.GRANTED
            else -> if (wasShown) PermissionState.GRANTED_FAKE else base
        }
    }

    override fun request() {
        permsManager.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }
}
