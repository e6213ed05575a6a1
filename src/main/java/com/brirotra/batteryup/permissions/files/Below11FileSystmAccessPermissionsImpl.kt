/*
 * Derives file access from the read and write external storage permissions, but requests only the
 * write one. The two states are merged into the stricter one. Any result that is not granted then
 * becomes GRANTED_FAKE once the settings-shown flag is true.
 */
package com.brirotra.batteryup.permissions.files

import android.Manifest

class Below11FileSystmAccessPermissionsImpl(
    private val permsManager: RuntimePermissionsManager,
    private val permisionsSettingsWasShown: PermisionsSettingsWasShown,
) : FileSystmAccessPermissions {

    override fun request() {
        permsManager.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    override val state: PermissionState
        get() {
            val r = permsManager.getPermissionState(Manifest.permission.READ_EXTERNAL_STORAGE)
            val w = permsManager.getPermissionState(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            // BLOCKED outranks NOT_GRANTED. For example, r NOT_GRANTED and w BLOCKED gives
            // BLOCKED.
            val state = if (r == PermissionState.BLOCKED || w == PermissionState.BLOCKED) {
                PermissionState.BLOCKED
            } else if (r == PermissionState.NOT_GRANTED || w == PermissionState.NOT_GRANTED) {
                PermissionState.NOT_GRANTED
            } else {
                PermissionState.GRANTED
            }
            val wasShown =  permisionsSettingsWasShown.get()
            // A real grant passes through unchanged, whatever the flag says.
            val stateV2 = when(state) {
                PermissionState.GRANTED -> PermissionState.GRANTED
                else -> if (wasShown) {
                    PermissionState.GRANTED_FAKE
                } else {
                    state
                }
            }
            return stateV2
        }

}
