/*
 * Checks and requests one permission at a time. The grant check needs only the context. Telling
 * NOT_GRANTED from BLOCKED, and sending a request, both need an activity. Without one, a denied
 * permission reads as BLOCKED and a request does nothing.
 */
package com.brirotra.batteryup.permissions

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class RuntimePermissionsManager(
    private val activity: Activity?,
    private val context: Context
) {
    fun getPermissionState(permission: String): PermissionState {
        val isGranted = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
        if (isGranted) {
            return PermissionState.GRANTED
        } else {
            activity?.let {
                // A true rationale means the user denied before but can be asked again. False
                // while not granted counts as BLOCKED, which also covers a permission that was
                // never requested.
                return when (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    true -> PermissionState.NOT_GRANTED
                    else -> PermissionState.BLOCKED
                }
            } ?: return PermissionState.BLOCKED
        }
    }

    fun requestPermission(permission: String) {
        activity?.let {
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(permission),
                PERMISSION_REQUEST_CODE
            )
        }
    }

    companion object {
        private const val PERMISSION_REQUEST_CODE = 1000
    }
}
