/*
 * Re-arms the clean-notification alarm on every broadcast it receives, without inspecting the
 * intent or context.
 */
package com.brirotra.batteryup.scheduler.clean

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.brirotra.batteryup.App

class BootReceiver() : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        App.instance.notificationsModule.cleanNotificationScheduler.reschedule()
    }
}
