/*
 * Maps a runtime permission to PermissionState and launches the system request dialog for it. A
 * missing permission counts as NOT_GRANTED only when the platform asks for a rationale. Otherwise,
 * or when there is no activity, it is reported as BLOCKED.
 */
package com.brirotra.batteryup.permissions.files

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class RuntimePermissionsManager(private val activity: Activity?, private val context: Context) {

    companion object {

        private const val PERMISSION_REQUEST_CODE = 1000

    }

    fun getPermissionState(permission: String): PermissionState {
        return if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
            if (activity == null) {
                PermissionState.BLOCKED
            } else {
                // The rationale check returns false before the first request, so a permission that
                // was never asked for also reads as BLOCKED.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    PermissionState.NOT_GRANTED
                } else {
                    PermissionState.BLOCKED
                }
            }
        } else {
            PermissionState.GRANTED
        }
    }

    fun requestPermission(permission: String) {
        // With no activity no dialog can be shown, so the request is silently skipped.
        if (activity == null) {
            return
        }
        ActivityCompat.requestPermissions(activity,
            arrayOf(permission),
            PERMISSION_REQUEST_CODE
        )
    }

}
