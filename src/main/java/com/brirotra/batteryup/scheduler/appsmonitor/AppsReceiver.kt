/*
 * On each broadcast, calls reschedule on the apps notification scheduler, then asks
 * GetUninstalledApps which apps were removed since the stored snapshot and posts one notification
 * per removed app. The lookup runs on the io scheduler and notifications are posted on the main
 * thread.
 */
package com.brirotra.batteryup.scheduler.appsmonitor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.brirotra.batteryup.App
import com.brirotra.batteryup.R
import com.brirotra.batteryup.analytic.AnalyticImpl
import com.brirotra.batteryup.scheduler.clean.NotifiationHelper
import com.brirotra.batteryup.screens.files.FilesProcessType
import com.brirotra.batteryup.screens.files.screens.ProcessFilesActivity

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class AppsReceiver : BroadcastReceiver() {

    /**
     * Assigned at the start of onReceive; notificationHelper and showNotification read it, so
     * neither works before a broadcast arrives.
     */
    private lateinit var context: Context
    private var recieveDisposable: Disposable? = null
    private val analytic: AnalyticImpl by lazy { App.instance.analytic }
    /**
     * Lazy, so it is built only after context has been assigned.
     */
    private val notificationHelper by lazy { NotifiationHelper(context) }
    private val getUninstalledApps by lazy { App.instance.getUninstalledApps }

    override fun onReceive(context: Context?, intent: Intent?) {
        // Must come first because everything below uses context; a null context throws here.
        this.context = context!!
        // Runs before the lookup starts, so the reschedule does not depend on the lookup's result.
        App.instance.notificationsModule.appsNotificationScheduler.reschedule()
        recieveDisposable = getUninstalledApps
            .invoke()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { apps -> apps.forEachIndexed { i, info -> showNotification(info.id, info.name, NotifiationHelper.APPS_ID + i) } }
    }

    /**
     * One notification per removed app, named in the main text; a tap opens the downloads scan.
     */
    fun showNotification(packageId: String, name: String?, id: Int) {
        // A null app name falls back to the package id in the text.
        notificationHelper.showNotificationCustom(
            main = notificationHelper.format(
                context.getString(R.string.notif_app_removed_start),
                name ?: packageId,
                context.getString(R.string.notif_app_removed_end)
            ),
            secondary = context.getString(R.string.notif_app_removed_secondary),
            iconNotification = R.drawable.ntf_clean_dwn,
            iconBigNotification = R.drawable.fs_clean_dwn,
            action = context.getString(R.string.notif_action_button),
            notificationId = id,
            intent = ProcessFilesActivity.intent(context, FilesProcessType.Downloads(), null, true)
        )
    }
}
