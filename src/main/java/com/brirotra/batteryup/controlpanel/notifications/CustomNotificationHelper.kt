/*
 * Builds the ongoing low-importance notification for the control panel. On Android 8 and up it
 * first registers the channel that the notification needs. Each call registers the channel again
 * and asks for a PendingIntent under the same request code. With FLAG_UPDATE_CURRENT, each call
 * refreshes that one PendingIntent instead of adding another.
 */
package com.brirotra.batteryup.controlpanel.notifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import com.brirotra.batteryup.R
import com.brirotra.batteryup.controlpanel.notifications.data.ChannelTemplate
import com.brirotra.batteryup.screens.SplashActivity

/**
 * Builds the control panel's ongoing notification; a tap opens the app.
 */
class CustomNotificationHelper(private val context: Context) {

    private val channel by lazy {
        ChannelTemplate(CHANNEL_ID, context.getString(R.string.control_panel_channel), NotificationManager.IMPORTANCE_LOW)
    }

    fun createNotification(): Notification {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Registering an id that already exists is allowed; the system keeps the importance
            // the channel already has, so a later change to the priority here does not reach
            // existing channels.
            notificationManager.createNotificationChannel(
                NotificationChannel(channel.id, channel.name, channel.priority ?: NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
        // Its own request code, so the widget's splash PendingIntent keeps its extras.
        val contentIntent = PendingIntent.getActivity(
            context, REQUEST_CODE, SplashActivity.intent(context), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // setOngoing keeps the user from swiping the notification away; the channel id must match
        // the one registered above.
        return NotificationCompat.Builder(context, channel.id)
            .setSmallIcon(R.drawable.ntf_clean_img)
            .setContentTitle(context.getString(R.string.control_panel_title))
            .setContentText(context.getString(R.string.control_panel_text))
            .setOngoing(true)
            .setContentIntent(contentIntent)
            .build()
    }

    companion object {
        /**
         * Changing this id would register a separate channel in the system settings.
         */
        private const val CHANNEL_ID = "control_panel"
        private const val REQUEST_CODE = 1
    }
}
