/*
 * Checks for and requests home-screen placements of WidgetProvider's widget. isWidgetAdded is true
 * when the AppWidgetManager reports at least one id for the component. addWidget asks the launcher
 * to pin one, with a broadcast back to WidgetProvider on success.
 */
package com.brirotra.batteryup.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build

class WidgetManager(private val context: Context) {

    private val appWidgetManager by lazy { AppWidgetManager.getInstance(context) }

    private val packageName by lazy { context.packageName }

    private val component by lazy { ComponentName(context, WidgetProvider::class.java) }

    fun isWidgetAdded(): Boolean {
        return appWidgetManager.getAppWidgetIds(component).isNotEmpty()
    }

    fun addWidget() {

        // Pinning needs API 26 and launcher support; otherwise addWidget returns without doing
        // anything.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && appWidgetManager.isRequestPinAppWidgetSupported) {
            val myProvider = Intent(context, WidgetProvider::class.java)
            // Request code 0 with FLAG_IMMUTABLE; the launcher sends this broadcast once pinning
            // succeeds.
            val successCallback = PendingIntent.getBroadcast(context, 0, myProvider, PendingIntent.FLAG_IMMUTABLE)
            appWidgetManager.requestPinAppWidget(component, null, successCallback)
        }
    }

}
