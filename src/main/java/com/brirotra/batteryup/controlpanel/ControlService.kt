/*
 * A foreground service that shows a notification from the custom notification helper and listens
 * for screen on/off broadcasts while it runs. onCreate posts the notification and registers the
 * receiver, each start command re-posts it, and onDestroy unregisters the receiver. If the helper
 * is null, neither the foreground notification nor the receiver is set up.
 */
package com.brirotra.batteryup.controlpanel

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import com.brirotra.batteryup.App
import com.brirotra.batteryup.controlpanel.notifications.CustomNotificationHelper

class ControlService : Service() {
    companion object {
        fun intent(context: Context): Intent {
            return Intent(context, ControlService::class.java)
        }

        private const val NOTIFICATION_ID = 1002
    }

    private var screenReceiver: ScreenOnOffReceiver? = null

    private val notificationHelper: CustomNotificationHelper? by lazy {
        App.instance.notificationsModule.customNotificationHelper
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }


    override fun onCreate() {
        super.onCreate()
        // The receiver is registered only when a notification helper exists, so screenReceiver can
        // still be null in onDestroy.
        notificationHelper?.let {
            startForeground(NOTIFICATION_ID, it.createNotification())
            registerScreenStatusReceiver()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        notificationHelper?.let {
            startForeground(NOTIFICATION_ID, it.createNotification())
        }

        // The system does not restart the service if it is killed. The helper's 30-second timer
        // sends the start intent again.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterScreenStatusReceiver()
    }

    private fun registerScreenStatusReceiver() {
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_SCREEN_OFF)
        filter.addAction(Intent.ACTION_SCREEN_ON)
        screenReceiver = ScreenOnOffReceiver()
        registerReceiver(screenReceiver, filter)
    }

    private fun unregisterScreenStatusReceiver() {
        // Catching IllegalArgumentException covers a receiver that is no longer registered.
        try {
            if (screenReceiver != null) {
                unregisterReceiver(screenReceiver)
            }
        } catch (e: IllegalArgumentException) {
            // Ignore
        }
    }
}
