/*
 * Posts the app's cleaning notifications on one high-importance channel and builds partly coloured
 * text for them. The public showNotificationCustom picks a builder by API level. That builder
 * creates the channel, fills a RemoteViews layout with the two texts, wraps the caller's Intent in
 * a PendingIntent keyed by the notification id, and posts under that id, so a later post with the
 * same id replaces the earlier one.
 */
package com.brirotra.batteryup.scheduler.clean

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat

import com.brirotra.batteryup.R

class NotifiationHelper(private val context: Context) {
    companion object {
        /**
         * Fixed id used for every clean notification from NotificationUiManager, so each new one
         * replaces the previous one instead of stacking.
         */
        val CLEAN_ID = 300

        /**
         * First id of the removed-app notifications; each app adds its index.
         */
        val APPS_ID = 400
    }

    /**
     * Sends API 31 and above to one builder and older versions to the other, and a null
     * notificationId becomes 1. iconBigNotification reaches only the older builder, since the
     * newer one sets no image.
     */
    fun showNotificationCustom(
        main: SpannableString,
        secondary: String,
        iconNotification: Int,
        iconBigNotification: Int,
        action: String,
        notificationId: Int? = null,
        intent: Intent
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            showNotificationCustom13(
                main, secondary, iconNotification, notificationId = notificationId ?: 1,
                intent = intent
            )
        } else {
            showNotificationCustomBelow13(
                main,
                secondary,
                iconNotification,
                iconBigNotification,
                notificationId = notificationId ?: 1,
                intent = intent

            )
        }
    }

    private fun showNotificationCustom13(
        main: SpannableString,
        secondaryText: String,
        iconNotification: Int,
        chanelId: String = "cache_hints",
        chanelName: String = "Cache hints",
        notificationId: Int,
        intent: Intent
    ) {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Always true when reached from showNotificationCustom, because API 31 is above API 26.
        // Creating a channel that already exists keeps any importance the user set and only
        // updates its name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_HIGH
            val mChannel = NotificationChannel(chanelId, chanelName, importance)
            notificationManager.createNotificationChannel(mChannel)
        }
        // The main text keeps its spans here, so colour added by format shows in the layout.
        val contentView = RemoteViews(context.packageName, R.layout.notification_custom_13).apply {
            setTextViewText(
                R.id.txt_main,
                main
            )
            setTextViewText(R.id.txt_secondary, secondaryText)
        }
        // Unlike the older builder, this one also sets the main text as content text. Auto-cancel
        // removes the notification once it is tapped.
        val builder = NotificationCompat.Builder(context, chanelId)
            .setSmallIcon(iconNotification)
            .setCustomContentView(contentView)
            .setContentText(main)
            .setAutoCancel(true)
        // The notification id is the request code, so with FLAG_UPDATE_CURRENT later posts under
        // the same id reuse one PendingIntent and overwrite its extras, while the widget's
        // (request code 0) and other ids' taps stay apart. From API 31 a mutability flag is
        // mandatory, hence FLAG_IMMUTABLE.
        val contentIntent = PendingIntent.getActivity(
            context,
            notificationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        builder.setContentIntent(contentIntent)
        val notification = builder.build()
        notificationManager.notify(notificationId, notification)
    }

    /**
     * Pre-API 31 path with the same channel and intent handling, but a layout that also shows
     * iconBigNotification in its image view and sets no content text.
     */
    private fun showNotificationCustomBelow13(
        main: SpannableString,
        secondaryText: String,
        iconNotification: Int,
        iconBigNotification: Int,
        chanelId: String = "cache_hints",
        chanelName: String = "Cache hints",
        notificationId: Int,
        intent: Intent
    ) {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_HIGH
            val mChannel = NotificationChannel(chanelId, chanelName, importance)
            notificationManager.createNotificationChannel(mChannel)
        }
        val contentView = RemoteViews(context.packageName, R.layout.notification_custom).apply {
            setTextViewText(
                R.id.txt_main,
                main
            )
            setTextViewText(R.id.txt_secondary, secondaryText)
            setImageViewResource(R.id.img_avatar, iconBigNotification)
        }
        val builder = NotificationCompat.Builder(context, chanelId)
            .setSmallIcon(
                iconNotification
            )
            .setCustomContentView(contentView)
            .setAutoCancel(true)
        // Uses the same request-code scheme and flags as the newer builder, so taps on a given id
        // behave alike on both paths.
        val contentIntent = PendingIntent.getActivity(
            context, notificationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        builder.setContentIntent(contentIntent)
        val notification = builder.build()
        notificationManager.notify(notificationId, notification)
    }


    /**
     * Joins the parts with single spaces and colours part2 together with the space before it,
     * because end adds one to part2's length. For "Free", "2 GB", "now" the text is "Free 2 GB
     * now", start 4 and end 9, so " 2 GB" is coloured. An empty part2 colours only that one space.
     */
    fun format(part1: String, part2: String, part3: String): SpannableString {
        val text = part1 + " " + part2 + " " + part3
        return SpannableString(text).apply {
            val startIndex = part1.length
            val endIndex = startIndex + part2.length + 1
            setSpan(
                ForegroundColorSpan(context.resources.getColor(R.color.notif_accent)),
                startIndex,
                endIndex,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
    }

}
