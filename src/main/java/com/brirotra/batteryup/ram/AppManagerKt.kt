/*
 * Runs an activity query lazily inside a Single, maps each match to its package name, and emits an
 * empty list on any error.
 */
@file:JvmName("AppManagerKt")

package com.brirotra.batteryup.ram

import android.content.Intent
import android.content.pm.PackageManager
import io.reactivex.Single

fun PackageManager.queryIntentActivitiesRx(intent: Intent, flags: Int = 0): Single<List<String>> {
    return Single.fromCallable {
        queryIntentActivities(intent, flags)
    }.map {
        it.map { it.activityInfo.packageName }
    }.onErrorReturn {
        emptyList()
    }
}
