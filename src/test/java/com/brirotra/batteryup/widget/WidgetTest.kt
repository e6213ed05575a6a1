/*
 * Robolectric tests of the home-screen widget. Each test seeds lists in app.inMemFilesList, adds a
 * widget through the shadow AppWidgetManager, reads its size text and follows a tap on the action
 * image. awaitRcInit runs before each test. The first test leaves cleanOp alone and expects
 * SplashActivity. The second serves automaticWidget and sets cleanOp to APK, and expects
 * ProcessFilesActivity.
 */
package com.brirotra.batteryup.widget

import android.appwidget.AppWidgetManager
import android.widget.ImageView
import android.widget.TextView
import com.brirotra.batteryup.R
import com.brirotra.batteryup.analyticsIds
import com.brirotra.batteryup.app
import com.brirotra.batteryup.awaitRcInit
import com.brirotra.batteryup.idleMainUntil
import com.brirotra.batteryup.scheduler.clean.AlarmReceiverClean
import com.brirotra.batteryup.screens.SplashActivity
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

@RunWith(RobolectricTestRunner::class)
class WidgetTest {

    private val widgets get() = shadowOf(AppWidgetManager.getInstance(app))

    @Before
    fun defaultConfig() = awaitRcInit()

    /**
     * Builds one group of one JunkFile, taking the extension from after the first dot and giving
     * the path "/name". Nothing is written to disk, so the size is taken as given: file("a.jpg",
     * 1024) gives a.jpg, jpg, 1024, /a.jpg.
     */
    private fun file(name: String, size: Long) = listOf(listOf(JunkFile(name, name.substringAfter('.'), size, "/$name")))

    /** Adds a widget (its provider gets the update) and returns its id once drawn. */
    private fun addWidget(): Int {
        Thread.sleep(300) // the update App.onCreate started (no widget yet) lands first
        val id = widgets.createWidget(WidgetProvider::class.java, R.layout.widget_layout)
        // Empty text means the provider has not drawn the widget yet.
        idleMainUntil { widgets.getViewFor(id).findViewById<TextView>(R.id.txt_data).text.isNotEmpty() }
        return id
    }

    /**
     * Fails if the action image has no drawable, and returns the intent Robolectric recorded for
     * the activity the click started.
     */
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
        // 1024 + 2048 + 1024 = 4096 bytes, shown as 4 KB.
        assertEquals("4 KB", widgets.getViewFor(id).findViewById<TextView>(R.id.txt_data).text.toString())

        val tap = tap(id)
        assertEquals(SplashActivity::class.java.name, tap.component!!.className)
        // The widget_clicked event is expected once the splash is created with the tap's intent.
        Robolectric.buildActivity(SplashActivity::class.java, tap).create()
        assertTrue("widget_clicked" in analyticsIds())
    }

    @Test
    fun sixStatesFollowsTheOperation() {
        serveFields("automaticWidget" to 1)
        // With cleanOp at APK, the widget shows only the APK list (2048 bytes, as 2 KB), and its
        // tap carries an Ext of apk and the from_widget flag.
        app.cleanOp.set(AlarmReceiverClean.APK)
        app.inMemFilesList.saveList(FilesList.APK, file("a.apk", 2048))
        val id = addWidget()
        assertEquals("2 KB", widgets.getViewFor(id).findViewById<TextView>(R.id.txt_data).text.toString())

        val tap = tap(id)
        assertEquals(ProcessFilesActivity::class.java.name, tap.component!!.className)
        assertEquals(setOf("apk"), (tap.getSerializableExtra("process_files_type") as FilesProcessType.Ext).exts)
        assertTrue(tap.getBooleanExtra("from_widget", false))
    }
}
