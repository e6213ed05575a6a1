/*
 * Lazily builds and holds the notification objects the app shares: a time-seeded random source,
 * the clean-notification order, two alarm schedulers aimed at different receivers, and the
 * custom-notification and control-panel helpers. Nothing is built until first access. Both
 * schedulers get the same random instance. initAll reschedules the apps scheduler on every call,
 * and the clean scheduler only when notificationsOrder.next is not empty.
 */
package com.brirotra.batteryup

import android.content.Context
import com.brirotra.batteryup.analytic.Analytic
import com.brirotra.batteryup.controlpanel.ControlPanelServiceHelperImpl
import com.brirotra.batteryup.controlpanel.notifications.CustomNotificationHelper
import com.brirotra.batteryup.rc.RemoteConfig
import com.brirotra.batteryup.scheduler.NotificationScheduler
import com.brirotra.batteryup.scheduler.appsmonitor.AppsReceiver
import com.brirotra.batteryup.scheduler.clean.AlarmReceiverClean
import com.brirotra.batteryup.scheduler.clean.AlarmReceiverClean.Companion.APK
import com.brirotra.batteryup.scheduler.clean.AlarmReceiverClean.Companion.DOWNLOADS
import com.brirotra.batteryup.scheduler.clean.AlarmReceiverClean.Companion.IMG
import com.brirotra.batteryup.scheduler.clean.AlarmReceiverClean.Companion.IMG_DUPL
import com.brirotra.batteryup.scheduler.clean.AlarmReceiverClean.Companion.VID
import com.brirotra.batteryup.scheduler.clean.AlarmReceiverClean.Companion.VID_DUPL
import com.brirotra.batteryup.scheduler.clean.NotifiationHelper
import com.brirotra.batteryup.scheduler.clean.NotificationOrder
import kotlin.random.Random

class NotificationsModule(
    private val applicationContext: Context,
    private val analytic: Analytic,
    private val rc: RemoteConfig
) {

    /**
     * Seeded with the current time, so each process start gives a different sequence.
     */
    private val random by lazy { Random(System.currentTimeMillis()) }

    val notificationHelper by lazy { NotifiationHelper(applicationContext) }

    val notificationsOrder by lazy {
        val order = listOf(
            IMG,
            VID,

            IMG_DUPL,
            VID_DUPL,

            APK,
            DOWNLOADS
            )
        // Passes IMG, the list's first element, together with the whole list.
        NotificationOrder(order.first(), order)
    }

    val cleanNotificationScheduler by lazy { NotificationScheduler(applicationContext, random, AlarmReceiverClean::class.java) }

    /**
     * Alarms from this scheduler are delivered to AppsReceiver.
     */
    val appsNotificationScheduler by lazy { NotificationScheduler(applicationContext, random, AppsReceiver::class.java) }

    /**
     * Null when custom notifications are off; ControlService then stays in the background.
     */
    val customNotificationHelper: CustomNotificationHelper? by lazy {
        // Gets the same flag that controlPanelServiceHelper receives, so the two are built under
        // one setting.
        if (Config.CUSTOM_PUSHES) CustomNotificationHelper(applicationContext) else null
    }

    val controlPanelServiceHelper by lazy { ControlPanelServiceHelperImpl(applicationContext, Config.CUSTOM_PUSHES) }

    fun initAll() {
        // Reading notificationsOrder here also creates it if this is its first use.
        if (notificationsOrder.next.isNotEmpty()) {
            cleanNotificationScheduler.reschedule()
        }
        appsNotificationScheduler.reschedule()
    }
}
