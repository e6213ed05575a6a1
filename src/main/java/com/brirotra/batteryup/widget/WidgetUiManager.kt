/*
 * Redraws every placed widget for one cleaning target. updateWidget picks an icon and a
 * FilesProcessType from the Action. It sums the junk lists with calculateSize and formats the
 * total with toMemSize. updateWidgetUi builds one RemoteViews with that text and an icon shaped by
 * IconHelperImpl, and links a tap to a PendingIntent. It then pushes the same view to all widget
 * ids of WidgetProvider.
 */
package com.brirotra.batteryup.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.widget.RemoteViews
import com.brirotra.batteryup.R
import com.brirotra.batteryup.scheduler.clean.calculateSize
import com.brirotra.batteryup.scheduler.clean.toMemSize
import com.brirotra.batteryup.screens.SplashActivity
import com.brirotra.batteryup.screens.files.FilesProcessType
import com.brirotra.batteryup.screens.files.actions.JunkFile
import com.brirotra.batteryup.screens.files.screens.ProcessFilesActivity

class WidgetUiManager(private val context: Context) {

    private val appWidgetManager by lazy { AppWidgetManager.getInstance(context) }
    private val packageName by lazy { context.packageName }

    private val component by lazy { ComponentName(context, WidgetProvider::class.java) }

    fun updateWidget(list: List<List<JunkFile>>, action: Action) {
        // Every branch formats the size the same way; only the icon and the process type differ
        // between actions.
        when (action) {
            // ALL passes no process type, so tapping the widget opens SplashActivity instead of a
            // files screen.
            Action.ALL -> {
                updateWidgetUi(
                    R.drawable.widget_1x1,
                    list.calculateSize().toMemSize(),
                    null
                )
            }
            Action.IMG -> {
                updateWidgetUi(
                    R.drawable.widget_clean_imgs,
                    list.calculateSize().toMemSize(),
                    FilesProcessType.Images()
                )
            }
            Action.VID -> {
                updateWidgetUi(
                    R.drawable.widget_clean_vids,
                    list.calculateSize().toMemSize(),
                    FilesProcessType.Videos()
                )
            }
            Action.IMG_DUPL -> {
                updateWidgetUi(
                    R.drawable.widget_clean_dup_imgs,
                    list.calculateSize().toMemSize(),
                    FilesProcessType.ImagesDuplicate()
                )
            }
            Action.VID_DUPL -> {
                updateWidgetUi(
                    R.drawable.widget_clean_dup_vids,
                    list.calculateSize().toMemSize(),
                    FilesProcessType.VideosDuplicate()
                )
            }
            // APK has no dedicated type; it is expressed as an extension filter on "apk".
            Action.APK -> {
                updateWidgetUi(
                    R.drawable.widget_clean_apks,
                    list.calculateSize().toMemSize(),
                    FilesProcessType.Ext(setOf("apk"))
                )
            }
            Action.DOWNLOADS -> {
                updateWidgetUi(
                    R.drawable.widget_clean_other,
                    list.calculateSize().toMemSize(),
                    FilesProcessType.Downloads()
                )
            }
        }
    }

    private fun updateWidgetUi(imgId: Int, text: String, filesProcessType: FilesProcessType?) {
        val pendingIntent = toIntent(filesProcessType)
        // One RemoteViews instance is applied to all ids, so every placed widget shows the same
        // state.
        val appWidgetIds = appWidgetManager.getAppWidgetIds(component)
        val appWidgetView = RemoteViews(packageName, R.layout.widget_layout)
        appWidgetView.setTextViewText(R.id.txt_data, text)
        // A new IconHelperImpl is built per update, so the mask is looked up again each time.
        appWidgetView.setImageViewBitmap(R.id.img_action, IconHelperImpl(context).shapeImage(imgId))
        appWidgetView.setOnClickPendingIntent(R.id.img_action, pendingIntent)
        appWidgetManager.updateAppWidget(appWidgetIds, appWidgetView)
    }


    private fun toIntent(processType: FilesProcessType?): PendingIntent {
        // Both intents use request code 0. With FLAG_UPDATE_CURRENT, an existing matching
        // PendingIntent gets its extras replaced, so a tap carries the latest process type.
        // FLAG_IMMUTABLE stops receivers from changing the intent.
        return if (processType != null) {
            PendingIntent.getActivity(
                context, 0, ProcessFilesActivity.intent(
                    context, processType, fromWidget = true
                ), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        } else PendingIntent.getActivity(
            context, 0, SplashActivity.intent(context, fromWidget = true), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

}
