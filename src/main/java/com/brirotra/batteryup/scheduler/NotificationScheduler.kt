/*
 * Schedules one exact wake-up alarm per call that broadcasts to the given receiver class at a
 * random minute inside a remote-config time window. reschedule cancels the previous alarm, picks
 * today's next window or else tomorrow's earliest one, adds a random offset within it and hands
 * the resulting epoch time to schedule. cancel and schedule build the same broadcast PendingIntent
 * (same receiver class, request code 0), which is what lets the cancel match the alarm set
 * earlier.
 */
package com.brirotra.batteryup.scheduler

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Range

import androidx.core.app.NotificationManagerCompat

import com.brirotra.batteryup.App
import com.brirotra.batteryup.rc.RemoteConfig

import java.util.Calendar

import kotlin.random.Random

class NotificationScheduler(
    private val context: Context,
    private val random: Random,
    private val receiver: Class<*>
) {
    private val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    /**
     * Resolved on first use, so the config is read only when reschedule runs, not at construction.
     */
    private val remoteConfig: RemoteConfig by lazy { App.instance.rc }

    fun areNotificationsEnabled(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mNotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            mNotificationManager.areNotificationsEnabled()
        } else {
            NotificationManagerCompat.from(context).areNotificationsEnabled()
        }
    }

    fun reschedule() {
        cancel(receiver)
        val periodsMin = remoteConfig.getConfig().notificationsPeriods
        with(Calendar.getInstance()) {
            val hourNow = get(Calendar.HOUR_OF_DAY)
            val dayNow = get(Calendar.DAY_OF_YEAR)
            val minuteNow = get(Calendar.MINUTE)
            // Periods are minutes of the day: take the next one still ahead today, otherwise the earliest one tomorrow
            val todayPeriod = periodsMin.firstOrNull { p -> p.lower > hourNow * 60 + minuteNow }
            if (todayPeriod != null) {
                set(Calendar.DAY_OF_YEAR, dayNow)
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, todayPeriod.lower + randomTimeMin(todayPeriod))
            } else {
                // Reached only when no window starts later today; throws when the config holds no
                // periods at all.
                val earliestPeriod = periodsMin.minByOrNull { p -> p.lower } ?: throw Exception("Period not found")
                set(Calendar.DAY_OF_YEAR, dayNow + 1)
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, earliestPeriod.lower + randomTimeMin(earliestPeriod))
            }
            schedule(receiver, time.time)
        }
    }

    /**
     * Offset in [0, upper - lower), so the alarm falls between lower and upper - 1 minutes; upper
     * must exceed lower or nextInt throws.
     */
    private fun randomTimeMin(range: Range<Int>): Int {
        val t = range.upper - range.lower
        return random.nextInt(t)
    }

    private fun cancel(receiver: Class<*>) {
        val i = Intent(context, receiver)
        val pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_IMMUTABLE)
        alarmManager.cancel(pi)
    }

    private fun schedule(receiver: Class<*>, notificationTime: Long) {
        val i = Intent(context, receiver)
        val pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_IMMUTABLE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On M and later the alarm fires at the exact time even while the device is idle.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, notificationTime, pi)
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, notificationTime, pi)
        }
    }

}
