/*
 * Finds the current process's name by matching Process.myPid() against ActivityManager's running
 * app processes, returning null when the service or the list is missing or no entry matches.
 */
package com.brirotra.batteryup.utils

import android.app.ActivityManager
import android.content.Context
import android.os.Process

fun Context.getProcessName(): String? {
    val manager = getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return null
    val runningApps = manager.runningAppProcesses ?: return null

    val myPid = Process.myPid()
    runningApps.filterNotNull().forEach { app ->
        if (app.pid == myPid)
            return app.processName
    }
    return null
}
