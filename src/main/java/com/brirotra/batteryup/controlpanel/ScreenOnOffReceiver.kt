/*
 * Starts the control panel updates again through the notifications module whenever the screen
 * turns on; any other action, or a null intent, is ignored.
 */
package com.brirotra.batteryup.controlpanel

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.brirotra.batteryup.App

/**
 * Registered by ControlService. When the screen comes on, the updates start again; screen off
 * changes nothing.
 */
class ScreenOnOffReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action == Intent.ACTION_SCREEN_ON) {
            App.instance.notificationsModule.controlPanelServiceHelper.startUpdates(true)
        }
    }
}
