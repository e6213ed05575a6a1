/*
 * Shared helpers for the scheduler tests that read pending alarms, posted notifications and their
 * drawn views through Robolectric shadows of the app's system services.
 */
package com.brirotra.batteryup.scheduler

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.widget.FrameLayout
import android.widget.RemoteViews
import com.brirotra.batteryup.app
import com.brirotra.batteryup.viewTexts
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm

/** The pending alarms whose broadcast goes to [receiver]. */
fun alarmsFor(receiver: Class<*>): List<ScheduledAlarm> =
    shadowOf(alarmManager()).scheduledAlarms.filter { shadowOf(it.operation).savedIntent.component?.className == receiver.name }

/**
 * Fetched from app on every call, so the shadow holds the alarms the code under test registered.
 */
fun alarmManager() = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager

fun notificationManager() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

/** The activity intent a notification's tap sends. */
fun tapIntent(n: Notification): Intent = shadowOf(n.contentIntent).savedIntent

/** The texts that [views] shows once drawn. */
fun remoteTexts(views: RemoteViews): List<String> = viewTexts(views.apply(app, FrameLayout(app)))
