/*
 * Leaves drawing to the clean handler and ignores the given manager and ids, so the handler alone
 * decides what the widgets show.
 */
package com.brirotra.batteryup.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import com.brirotra.batteryup.App

/**
 * Every widget update draws the current size through the clean handler.
 */
class WidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        App.instance.cleanHandler.handleWidget()
    }
}
