/*
 * Contract for reading the file access state and requesting that access.
 */
package com.brirotra.batteryup.permissions.files

interface FileSystmAccessPermissions {

    val state: PermissionState

    fun request()

}
