package com.brirotra.batteryup.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.brirotra.batteryup.R
import com.brirotra.batteryup.app
import com.brirotra.batteryup.awaitRcInit
import com.brirotra.batteryup.idleMainUntil
import com.brirotra.batteryup.scheduler.clean.AlarmReceiverClean
import com.brirotra.batteryup.scheduler.settle
import com.brirotra.batteryup.screens.SplashActivity
import com.brirotra.batteryup.screens.StartActivity
import com.brirotra.batteryup.screens.files.FilesProcessType
import com.brirotra.batteryup.screens.files.actions.FilesList
import com.brirotra.batteryup.screens.files.actions.JunkFile
import com.brirotra.batteryup.screens.files.screens.ProcessFilesActivity
import com.brirotra.batteryup.serveFields
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class WidgetTest {

    private val widgets get() = shadowOf(AppWidgetManager.getInstance(app))

    @Before
    fun defaultConfig() = awaitRcInit()

    private fun file(name: String, size: Long) = listOf(listOf(JunkFile(name, name.substringAfter('.'), size, "/$name")))

    /** Adds a widget (its provider gets the update) and returns its id once drawn. */
    private fun addWidget(): Int {
        settle() // the update App.onCreate started (no widget yet) lands first
        val id = widgets.createWidget(WidgetProvider::class.java, R.layout.widget_layout)
        idleMainUntil { widgets.getViewFor(id).findViewById<TextView>(R.id.txt_data).text.isNotEmpty() }
        return id
    }

    private fun tap(id: Int) = widgets.getViewFor(id).findViewById<ImageView>(R.id.img_action).run {
        assertNotNull(drawable)
        performClick()
        shadowOf(app).nextStartedActivity
    }

    @Test
    fun updateShowsTheTotalAndTapOpensTheSplash() {
        app.inMemFilesList.saveList(FilesList.ALL_IMAGES, file("a.jpg", 1024))
        app.inMemFilesList.saveList(FilesList.ALL_VIDEOS, file("b.mp4", 2048))
        app.inMemFilesList.saveList(FilesList.UNUSED, file("c.zip", 1024))
        val id = addWidget()
        assertEquals("4 KB", widgets.getViewFor(id).findViewById<TextView>(R.id.txt_data).text.toString())

        val tap = tap(id)
        assertEquals(SplashActivity::class.java.name, tap.component!!.className)
        Robolectric.buildActivity(SplashActivity::class.java, tap).create()
        assertTrue(ShadowLog.getLogsForTag("<ANALYTICS>").any { it.msg.startsWith("widget_clicked") })
    }

    @Test
    fun sixStatesFollowsTheOperation() {
        serveFields("automaticWidget" to 1)
        app.cleanOp.set(AlarmReceiverClean.APK)
        app.inMemFilesList.saveList(FilesList.APK, file("a.apk", 2048))
        val id = addWidget()
        assertEquals("2 KB", widgets.getViewFor(id).findViewById<TextView>(R.id.txt_data).text.toString())

        val tap = tap(id)
        assertEquals(ProcessFilesActivity::class.java.name, tap.component!!.className)
        assertEquals(setOf("apk"), (tap.getSerializableExtra("process_files_type") as FilesProcessType.Ext).exts)
        assertTrue(tap.getBooleanExtra("from_widget", false))
    }

    @Test
    fun startButtonRequestsThePin() {
        widgets.setRequestPinAppWidgetSupported(true)
        val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        start.findViewById<Button>(R.id.btn_start).performClick()
        assertEquals(1, AppWidgetManager.getInstance(app).getAppWidgetIds(ComponentName(app, WidgetProvider::class.java)).size)
        assertEquals(true, app.widgetWasRequested.get())
    }
}
