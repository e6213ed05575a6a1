/*
 * Drives the cleaning notification from its alarm: AlarmReceiverClean picks the next operation by
 * the configured rotation, stores it in app.cleanOp, posts the CLEAN_ID notification and keeps a
 * single pending alarm, while boot and reschedule place that alarm inside the configured periods.
 * Posting is asynchronous, so tests clear the notification manager and run the main looper until
 * the post appears. Served fields switch the rotation mode per test, and storageFiles creates
 * image, video and download files of different sizes so the VALUABLE modes have lists to compare.
 */
package com.brirotra.batteryup.scheduler

import android.content.Intent
import android.os.Environment
import com.brirotra.batteryup.analyticsIds
import com.brirotra.batteryup.app
import com.brirotra.batteryup.awaitRcInit
import com.brirotra.batteryup.idleMainUntil
import com.brirotra.batteryup.scheduler.clean.AlarmReceiverClean
import com.brirotra.batteryup.scheduler.clean.NotifiationHelper
import com.brirotra.batteryup.scheduler.clean.calculateSize
import com.brirotra.batteryup.scheduler.clean.toMemSize
import com.brirotra.batteryup.screens.files.FilesProcessType
import com.brirotra.batteryup.screens.files.actions.JunkFile
import com.brirotra.batteryup.screens.files.screens.ProcessFilesActivity
import com.brirotra.batteryup.serveFields
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Calendar
import java.util.SimpleTimeZone
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class CleanNotificationTest {

    @Before
    fun defaultConfig() = awaitRcInit()

    /**
     * Null until the receiver has posted its notification.
     */
    private fun posted() = shadowOf(notificationManager()).getNotification(NotifiationHelper.CLEAN_ID)

    private fun receiveAndWait() {
        // Cleared first so the wait below ends only on this call's post, not on one left from
        // before.
        notificationManager().cancelAll()
        // Called directly with an empty intent, so these tests skip the alarm manager.
        AlarmReceiverClean().onReceive(app, Intent())
        idleMainUntil { posted() != null }
    }

    @Test
    fun alarmPostsNextOperationAndTapOpensItsScan() {
        serveFields("automaticWidget" to 1) // the widget, redrawn after the notification, opens the same scan
        // single() requires exactly one pending clean alarm at the start; it throws on none or
        // several.
        shadowOf(alarmManager()).fireAlarm(alarmsFor(AlarmReceiverClean::class.java).single())
        Thread.sleep(300) // the redraws that follow the notification land too
        idleMainUntil { posted() != null }

        val n = posted()
        assertEquals(listOf("Your videos take up space", "Review your videos and remove the ones you don't need"),
            remoteTexts(n.contentView))
        assertEquals("vid", app.cleanOp.get())
        // After firing, one alarm is still pending, so the receiver replaces its alarm rather than
        // adding another.
        assertEquals(1, alarmsFor(AlarmReceiverClean::class.java).size)

        val tap = tapIntent(n)
        assertEquals(ProcessFilesActivity::class.java.name, tap.component!!.className)
        assertTrue(tap.getSerializableExtra("process_files_type") is FilesProcessType.Videos)
        Robolectric.buildActivity(ProcessFilesActivity::class.java, tap).setup()
        // Opening the scan from the notification logs notif_clicked and no other click event.
        assertEquals(listOf("notif_clicked"), analyticsIds().filter { it.endsWith("_clicked") })
    }

    @Test
    fun bootReschedulesTheAlarm() {
        // Cancelled through the alarm's own PendingIntent, which matches the receiver's
        // registration.
        alarmManager().cancel(alarmsFor(AlarmReceiverClean::class.java).single().operation)
        assertEquals(0, alarmsFor(AlarmReceiverClean::class.java).size)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idleMainUntil { alarmsFor(AlarmReceiverClean::class.java).isNotEmpty() }
        assertEquals(1, alarmsFor(AlarmReceiverClean::class.java).size)
    }

    /** Periods 12:00-14:00 and 19:00-21:00: the next start still ahead today, else the first one tomorrow. */
    @Test
    fun alarmFallsInsideTheNextPeriod() {
        val saved = TimeZone.getDefault()
        try {
            // Each triple is the local minute of day, the period the alarm must fall in and the
            // day offset: at 13:00 the 12:00 start has passed, so 19:00–21:00 today; at 22:00 both
            // have, so 12:00–14:00 tomorrow; until makes the end exclusive.
            for ((localNow, period, days) in listOf(Triple(13 * 60, 1140 until 1260, 0), Triple(22 * 60, 720 until 840, 1))) {
                // A zone where the clock now reads localNow.
                val utcMin = (System.currentTimeMillis() / 60_000 % 1440).toInt()
                // Brings the offset into −720..719 minutes: with utcMin 1000 and localNow 780,
                // (−220 + 1440 + 720) % 1440 − 720 = −220, and 1000 − 220 = 780.
                val offset = ((localNow - utcMin) % 1440 + 1440 + 720) % 1440 - 720
                TimeZone.setDefault(SimpleTimeZone(offset * 60_000, "test"))
                // Computed after the zone change, so the expected day is the one the new local
                // clock reads.
                val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, days) }.get(Calendar.DAY_OF_YEAR)
                app.notificationsModule.cleanNotificationScheduler.reschedule()

                val at = Calendar.getInstance().apply { timeInMillis = alarmsFor(AlarmReceiverClean::class.java).single().triggerAtTime }
                assertEquals(day, at.get(Calendar.DAY_OF_YEAR))
                assertTrue(at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE) in period)
            }
        } finally {
            // Restored in finally since the default zone is shared by every later test in the JVM.
            TimeZone.setDefault(saved)
        }
    }

    @Test
    fun oneByOneWrapsToTheFirstOperation() {
        // Starting from DOWNLOADS, the one-by-one rotation wraps to IMG.
        app.cleanOp.set(AlarmReceiverClean.DOWNLOADS)
        receiveAndWait()
        assertEquals(AlarmReceiverClean.IMG, app.cleanOp.get())
        // Here the title line is read from the notification's text extra rather than from its
        // views.
        assertEquals("Your images take up space", posted().extras.getCharSequence("android.text").toString())
    }

    /** After a scan the largest list wins (here downloads); with extendedNotificationEnabled its size shows. */
    @Test
    fun valuablePicksTheLargestListAfterAScan() {
        storageFiles()
        serveFields("notificationsRotation" to "VALUABLE", "extendedNotificationEnabled" to true)
        receiveAndWait()
        assertEquals(AlarmReceiverClean.DOWNLOADS, app.cleanOp.get())
        // Downloads hold 5000 bytes against 3000 of video and 1000 of image, so they win.
        assertEquals(listOf("Downloads take up 5 KB", "Tap to review your downloads"), remoteTexts(posted().contentView))
    }

    @Test
    fun valuableAndRandomAlternates() {
        storageFiles()
        serveFields("notificationsRotation" to "VALUABLE_AND_RANDOM")
        receiveAndWait()
        assertEquals(AlarmReceiverClean.DOWNLOADS, app.cleanOp.get())
        receiveAndWait()
        // The second alarm must pick a different operation, drawn from the order's next list.
        assertNotEquals(AlarmReceiverClean.DOWNLOADS, app.cleanOp.get())
        assertTrue(app.cleanOp.get() in app.notificationsModule.notificationsOrder.next)
        // The counter rises once per posted notification.
        assertEquals(2L, app.notificationsCount.get())
    }

    @Test
    fun sizeCountsEachFileOnceAndReadsCleanWhenEmpty() {
        val a = JunkFile("a.jpg", "jpg", 1024, "/a.jpg")
        val b = JunkFile("b.jpg", "jpg", 512, "/b.jpg")
        // a sits in both lists but is counted once: 1024 + 512 = 1536.
        assertEquals(1536.0, listOf(listOf(a), listOf(a, b)).calculateSize(), 0.0)
        // An empty list sums to zero, which reads as "Clean".
        assertEquals("Clean", listOf<List<JunkFile>>().calculateSize().toMemSize())
        // 1536 × 1024 bytes is 1.5 × 1024², shown as 1.5 MB.
        assertEquals("1.5 MB", (1536.0 * 1024).toMemSize())
    }

    private fun storageFiles() {
        val root = Environment.getExternalStorageDirectory()
        File(root, "i.jpg").writeBytes(ByteArray(1000))
        File(root, "v.mp4").writeBytes(ByteArray(3000))
        // The public downloads folder may not exist yet, hence mkdirs before writing.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }.resolve("x.zip").writeBytes(ByteArray(5000))
    }
}
