/*
 * Set of apps saved as the last known installed apps.
 */
package com.brirotra.batteryup.scheduler.appsmonitor

import java.io.Serializable

data class AppsSnapshot(val apps: Set<AppInfo>) : Serializable
