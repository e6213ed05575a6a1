/*
 * Declares the moves between screens, plus the app settings and policy link, that screens request
 * through one router.
 */
package com.brirotra.batteryup

import com.brirotra.batteryup.screens.files.FilesProcessType

/**
 * Moves between the app's screens from the activity the router was built for.
 */
interface GlobalRouter {
    fun finish()
    fun openAppSettings()
    fun openPolicyLink()
    fun gotoProcess(process: FilesProcessType)
    fun gotoPermissions()
    fun gotoOptions()
    fun gotoStart()
}
