/*
 * Contract for reading the storage-access state and for requesting access.
 */
package com.brirotra.batteryup.permissions

interface FileSystmAccessPermissions {
    fun getState(): PermissionState
    fun request()
}
