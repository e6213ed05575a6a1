/*
 * Runs ProcessFilesActivity end to end over the files makeFiles puts in external storage, walking
 * each flow through its fragments: three-step and one-step scans, listing, ticking and deleting,
 * the clean result with next steps, interstitials and back handling. reach waits on the main
 * looper until the wanted fragment is first and resumed and then reads the screen's texts, so each
 * assertion sees a settled screen. startedNames returns the activities started since its last
 * call; calls that discard it clear earlier starts. Twelve files exist at the start, and the file
 * counts trace each deletion.
 */
package com.brirotra.batteryup.screens.files

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brirotra.batteryup.R
import com.brirotra.batteryup.analyticsIds
import com.brirotra.batteryup.app
import com.brirotra.batteryup.idleMainUntil
import com.brirotra.batteryup.screenTexts
import com.brirotra.batteryup.screens.LoadingActivity
import com.brirotra.batteryup.screens.OptionsActivity
import com.brirotra.batteryup.screens.StartActivity
import com.brirotra.batteryup.screens.files.actions.FilesList
import com.brirotra.batteryup.screens.files.actions.JunkFile
import com.brirotra.batteryup.screens.files.screens.ProcessFilesActivity
import com.brirotra.batteryup.screens.files.screens.before.BeforeScanFilesFragmentV2
import com.brirotra.batteryup.screens.files.screens.list.ListOfFilesFragmentV2
import com.brirotra.batteryup.screens.files.screens.process.ProcessFilesFragmentV3
import com.brirotra.batteryup.screens.files.screens.result.ResultCleanFilesFragment
import com.brirotra.batteryup.screens.files.screens.result.ResultScanFilesFragment
import com.brirotra.batteryup.serveFields
import com.brirotra.batteryup.startedNames
import com.brirotra.batteryup.viewTexts
import io.reactivex.exceptions.OnErrorNotImplementedException
import io.reactivex.plugins.RxJavaPlugins
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The file jobs run as the app runs them, on files put in the external storage. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class FilesJobsTest {

    /**
     * Set by makeFiles before each test and walked to count the files left.
     */
    private lateinit var root: File

    @Before
    fun setUp() {
        root = makeFiles()
    }

    /**
     * The default intent comes from ProcessFilesActivity.intent; a supplied one lets a flow
     * continue from the intent a result screen sent.
     */
    private fun launch(type: FilesProcessType, intent: Intent = ProcessFilesActivity.intent(app, type)) =
        Robolectric.buildActivity(ProcessFilesActivity::class.java, intent).setup().get()

    /**
     * The first fragment is taken as the current screen.
     */
    private fun ProcessFilesActivity.screen() = supportFragmentManager.fragments.firstOrNull()

    private inline fun <reified T> ProcessFilesActivity.reach(): List<String> {
        // The resumed check keeps a fragment that is still being shown from counting as reached.
        idleMainUntil { screen() is T && screen()!!.isResumed }
        return screenTexts(this)
    }

    private fun ProcessFilesActivity.click(id: Int) = findViewById<View>(id).performClick()

    @Test
    fun threeStepScanShowsEachStepsFindingsThenOptions() {
        // ScanAllImages(1, 3) opens on step 1 of 3.
        val activity = launch(FilesProcessType.ScanAllImages(1, 3))
        assertEquals(listOf("Step 1 of 3", "Scan image files", "We will look for images and duplicate images.", "Start scan"),
            activity.reach<BeforeScanFilesFragmentV2>())
        activity.click(R.id.btn_continue)
        // Six images, four of them in duplicate pairs.
        assertEquals(listOf("Image scan completed", "Image files found", "6 files 14 KB", "4 duplicates 7 KB", "Next step"),
            activity.reach<ResultScanFilesFragment>())
        activity.click(R.id.btn_continue)
        assertEquals("Step 2 of 3", activity.reach<BeforeScanFilesFragmentV2>()[0])
        activity.click(R.id.btn_continue)
        assertEquals(listOf("Video scan completed", "Video files found", "3 files 14 KB", "2 duplicates 8 KB", "Next step"),
            activity.reach<ResultScanFilesFragment>())
        activity.click(R.id.btn_continue)
        assertEquals("Step 3 of 3", activity.reach<BeforeScanFilesFragmentV2>()[0])
        activity.click(R.id.btn_continue)
        assertEquals(listOf("Unused files scan completed", "Unused files found", "1 APK files 3 KB", "2 download files 4 KB", "Next step"),
            activity.reach<ResultScanFilesFragment>())
        // Nothing is started between steps; only the last Next opens OptionsActivity.
        assertEquals(emptyList<String>(), startedNames())
        activity.click(R.id.btn_continue)
        assertEquals(listOf(OptionsActivity::class.java.name), startedNames())
        assertTrue(activity.isFinishing)
        assertTrue("start_scan_finish" in analyticsIds())
        // Scanning deletes nothing, so all twelve files remain.
        assertEquals(12, root.walk().count { it.isFile })
    }

    @Test
    fun oneStepScanShowsAllFindingsThenOptions() {
        val activity = launch(FilesProcessType.ScanAll())
        assertEquals(listOf("Scan completed", "You can free up", "18 files 49 KB", "Next step"),
            activity.reach<ResultScanFilesFragment>())
        // The one-step scan starts LoadingActivity before its result; 18 counts 6 images, 3
        // videos, 1 APK and 2 downloads plus the 4 image and 2 video duplicates again.
        assertEquals(listOf(LoadingActivity::class.java.name), startedNames())
        activity.click(R.id.btn_continue)
        assertEquals(listOf(OptionsActivity::class.java.name), startedNames())
        assertTrue("start_scan_finish" in analyticsIds())
        assertEquals(12, root.walk().count { it.isFile })
    }

    /**
     * The flow to launch, its sorted rows, the file to tick and the Remove label that ticking
     * gives.
     */
    private class Pick(val type: FilesProcessType, val rows: List<String>, val tick: String, val remove: String)

    /** The list's rows: a group's header, else the file's name. */
    private fun ProcessFilesActivity.rows(): List<String> {
        /**
         * Only laid-out children are read, so the tall h1000dp screen is what lets every row be
         * counted.
         */
        val list = findViewById<RecyclerView>(R.id.files_list)
        return (0 until list.childCount).map { list.getChildAt(it) }.map { row ->
            row.findViewById<TextView>(R.id.txt_title).takeIf { it.isShown }?.text?.toString()
                ?: row.findViewById<TextView>(R.id.txt_file_name).text.toString()
        }
    }

    /**
     * Matches the name only where the file block is shown, skipping group rows.
     */
    private fun ProcessFilesActivity.row(name: String) = findViewById<RecyclerView>(R.id.files_list).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.txt_file_name).text == name && it.findViewById<View>(R.id.cl_file).isShown }
    }

    @Test
    fun scanPickDeleteRemovesOnlyTheTickedFileOfEachType() {
        // Each duplicate group adds one header row, two groups here, and headers are not counted
        // as files.
        val header = "2 duplicate files"
        val picks = listOf(
            Pick(FilesProcessType.Images(), listOf("big.jpeg", "one.jpg", "one_copy.jpg", "other.png", "two.gif", "two_copy.gif"), "big.jpeg", "Remove 5 KB"),
            Pick(FilesProcessType.ImagesDuplicate(), listOf(header, header, "one.jpg", "one_copy.jpg", "two.gif", "two_copy.gif"), "one.jpg", "Remove 2 KB"),
            Pick(FilesProcessType.Videos(), listOf("clip.mp4", "clip_copy.mp4", "film.mov"), "film.mov", "Remove 6 KB"),
            Pick(FilesProcessType.VideosDuplicate(), listOf("clip.mp4", "clip_copy.mp4"), "clip_copy.mp4", "Remove 4 KB"),
            Pick(FilesProcessType.Ext(setOf("apk")), listOf("app.apk"), "app.apk", "Remove 3 KB"),
            Pick(FilesProcessType.Downloads(), listOf("doc.pdf"), "doc.pdf", "Remove 1000.0 B"),
        )
        var next: Intent? = null
        lateinit var activity: ProcessFilesActivity
        // Each pick opens a new activity; after pick 4 the last one is launched from the intent
        // the result's next-step option sent.
        picks.forEachIndexed { i, pick ->
            activity = if (next != null) launch(pick.type, next!!) else launch(pick.type)
            activity.reach<ListOfFilesFragmentV2>()
            idleMainUntil { activity.rows().isNotEmpty() }
            // Images list six files; the duplicate list has six rows of which two are headers,
            // giving four.
            assertEquals("${pick.rows.count { it != header }} files found", activity.findViewById<TextView>(R.id.txt_description).text.toString())
            assertEquals(pick.rows, activity.rows().sorted())
            val row = activity.row(pick.tick)
            // The preview is opened and closed only on the first pick.
            if (i == 0) {
                row.findViewById<View>(R.id.img_file).performClick()
                assertTrue(activity.findViewById<View>(R.id.img_preview).isShown)
                activity.click(R.id.btn_close)
                assertFalse(activity.findViewById<View>(R.id.img_preview).isShown)
            }
            row.findViewById<View>(R.id.check_delete).performClick()
            // The Remove button shows the size of what is ticked.
            assertEquals(pick.remove, activity.findViewById<TextView>(R.id.btn_remove).text.toString())
            // Served before the APK pick so its result uses the new result screen with next steps
            // and a continue button.
            if (i == 4) serveFields("newResultUI" to true, "animateResult" to true, "showNextSteps" to 2, "showContinueButton" to true)
            activity.click(R.id.btn_remove)
            activity.reach<ResultCleanFilesFragment>()
            idleMainUntil { activity.findViewById<View>(R.id.content).isShown }
            assertFalse(root.walk().any { it.name == pick.tick })
            // One file goes per pick, so after pick i, 12 − (i + 1) = 11 − i remain.
            assertEquals(11 - i, root.walk().count { it.isFile })
            val ext = if (pick.type is FilesProcessType.Videos || pick.type is FilesProcessType.VideosDuplicate) "mp4, mov" else "png, jpg, jpeg, gif"
            // The first four picks end on the plain result screen, titled by the extensions of
            // their type.
            if (i < 4) assertEquals(listOf("$ext files removed", "Cleaning is done", "Continue"), screenTexts(activity))
            if (i == 4) {
                // The removed size counts up, and the one option not done yet is offered and opens.
                val removed = activity.findViewById<View>(R.id.l_res_1).findViewById<TextView>(R.id.txt_res)
                // The removed size counts up, so the test waits until it settles on 3 KB.
                idleMainUntil { removed.text == "3 KB" }
                assertEquals(listOf("Deletion completed", "Removed", "3 KB"), screenTexts(activity).take(3))
                assertEquals("Continue", screenTexts(activity).last())
                // Downloads is the only kind not cleaned yet, so it is the one option offered.
                assertEquals(listOf("Clean downloads", "Free up disk space\n0.0 B in 0 files"), viewTexts(activity.findViewById(R.id.inc_next_1)))
                assertFalse(activity.findViewById<View>(R.id.inc_next_2).isShown)
                // Clears earlier starts so nextStartedActivity below is the option's own launch.
                startedNames()
                activity.findViewById<View>(R.id.inc_next_1).performClick()
                next = shadowOf(app).nextStartedActivity
                assertTrue(activity.isFinishing)
            }
        }
        // With each option done, no next step is offered.
        assertFalse(activity.findViewById<View>(R.id.inc_next_1).isShown)

        // An empty scan shows its result at once; Remove without ticks and Skip go to options.
        val empty = launch(FilesProcessType.VideosDuplicate())
        // The copy was deleted by pick 3, so no duplicates remain and the result shows at once.
        empty.reach<ResultCleanFilesFragment>()
        idleMainUntil { empty.findViewById<View>(R.id.content).isShown }
        assertEquals(listOf("0 files, 0 MB", "Scan is done", "Continue"), screenTexts(empty))
        listOf(R.id.btn_remove, R.id.img_skip).forEach { id ->
            val list = launch(FilesProcessType.Images())
            // Both Remove with nothing ticked and Skip leave for OptionsActivity.
            list.reach<ListOfFilesFragmentV2>()
            startedNames()
            list.click(id)
            assertEquals(listOf(OptionsActivity::class.java.name), startedNames())
        }
        // Six picks removed six of the twelve files.
        assertEquals(6, root.walk().count { it.isFile })
    }

    @Test
    fun otherInterstitialFollowsScansEveryOtherTimeInSparseModeAndBannerLoads() {
        // In sparse mode the interstitial shows every other time.
        serveFields("enableSparseInter" to true)
        val shown = (1..3).map {
            val activity = launch(FilesProcessType.Downloads())
            activity.reach<ListOfFilesFragmentV2>()
            // A LoadingActivity start marks that the interstitial screen was shown for this
            // launch.
            startedNames().filter { it == LoadingActivity::class.java.name }.size
        }
        assertEquals(listOf(1, 0, 1), shown)
        assertTrue("banner_loaded" in analyticsIds())
    }

    @Test
    fun backDoesWhatEachScreenSays() {
        val activity = launch(FilesProcessType.ScanAllImages(1, 3))
        activity.reach<BeforeScanFilesFragmentV2>()
        // Back before the scan starts returns to StartActivity.
        activity.onBackPressed()
        assertEquals(listOf(StartActivity::class.java.name), startedNames())
        activity.click(R.id.btn_continue)
        activity.reach<ProcessFilesFragmentV3>()
        activity.onBackPressed()
        // While the scan runs, back is refused with a toast since disableBackForScan defaults to
        // true.
        assertEquals("Please wait until the scan is over", ShadowToast.getTextOfLatestToast())
        activity.reach<ResultScanFilesFragment>()
        activity.onBackPressed()
        // Once the scan is done, back returns to StartActivity again.
        assertEquals(listOf(StartActivity::class.java.name), startedNames())

        // With back allowed, leaving mid-scan goes to StartActivity for a step scan and to
        // OptionsActivity for a downloads scan.
        serveFields("disableBackForScan" to false)
        val steps = launch(FilesProcessType.ScanAllVideos(2, 3))
        steps.reach<BeforeScanFilesFragmentV2>()
        steps.click(R.id.btn_continue)
        steps.reach<ProcessFilesFragmentV3>()
        steps.onBackPressed()
        assertEquals(listOf(StartActivity::class.java.name), startedNames())
        steps.reach<ResultScanFilesFragment>()
        val downloads = launch(FilesProcessType.Downloads())
        downloads.reach<ProcessFilesFragmentV3>()
        downloads.onBackPressed()
        assertEquals(listOf(OptionsActivity::class.java.name), startedNames())
        downloads.reach<ListOfFilesFragmentV2>()
        idleMainUntil { downloads.rows().isNotEmpty() }
        startedNames()
        downloads.row("doc.pdf").findViewById<View>(R.id.img_file).performClick()
        // Back first closes an open preview and starts nothing.
        downloads.onBackPressed()
        assertFalse(downloads.findViewById<View>(R.id.img_preview).isShown)
        assertEquals(emptyList<String>(), startedNames())
        // The next back leaves the list for OptionsActivity.
        downloads.onBackPressed()
        assertEquals(listOf(OptionsActivity::class.java.name), startedNames())
        downloads.row("doc.pdf").findViewById<View>(R.id.check_delete).performClick()
        downloads.click(R.id.btn_remove)
        downloads.reach<ResultCleanFilesFragment>()
        startedNames()
        // Back on the clean result also goes to OptionsActivity.
        downloads.onBackPressed()
        assertEquals(listOf(OptionsActivity::class.java.name), startedNames())
    }

    /** A clean started for one kind (here images) ends on its result; leaving that screen stops its count. */
    @Test
    fun cleanOfAKindShowsItsResultAndLeavingItStopsTheCount() {
        val errors = mutableListOf<Throwable>()
        // Collects errors RxJava would otherwise throw; only OnErrorNotImplementedException
        // counts, which marks a subscription with no error handler.
        RxJavaPlugins.setErrorHandler { errors += it }
        try {
            serveFields("newResultUI" to true, "animateResult" to true)
            val big = File(root, "Pictures/big.jpeg")
            // Putting the file in the in-memory TO_DELETE list lets CleanImages delete it without
            // a scan first.
            app.inMemFilesList.saveList(FilesList.TO_DELETE, listOf(listOf(JunkFile(big.name, "jpeg", big.length(), big.path))))
            val controller = Robolectric.buildActivity(ProcessFilesActivity::class.java,
                ProcessFilesActivity.intent(app, FilesProcessType.CleanImages())).setup()
            val activity = controller.get()
            activity.reach<ResultCleanFilesFragment>()
            assertFalse(big.exists())
            val removed = activity.findViewById<View>(R.id.l_res_1).findViewById<TextView>(R.id.txt_res)
            // The result reads "-" until the count starts.
            idleMainUntil { removed.text != "-" }
            assertEquals("Deletion completed", activity.findViewById<TextView>(R.id.txt_title).text.toString())
            // Tears the screen down while the count may still be running.
            controller.pause().stop().destroy()
            Thread.sleep(300) // the count's next ticks
            shadowOf(Looper.getMainLooper()).idle()
            // Ticks after destroy must not raise unhandled errors.
            assertEquals(emptyList<Throwable>(), errors.filterIsInstance<OnErrorNotImplementedException>())
        } finally {
            // Cleared in finally so the handler does not leak into later tests.
            RxJavaPlugins.setErrorHandler(null)
        }
    }

    /** A scan left unfinished is not replayed for a scan of another kind. */
    @Test
    fun aScanLeftUnfinishedIsNotTakenForAnotherKind() {
        // The image scan is left on its process screen and stopped, never finished.
        val images = Robolectric.buildActivity(ProcessFilesActivity::class.java, ProcessFilesActivity.intent(app, FilesProcessType.Images())).setup()
        images.get().reach<ProcessFilesFragmentV3>()
        images.pause().stop()
        val videos = launch(FilesProcessType.Videos())
        videos.reach<ListOfFilesFragmentV2>()
        idleMainUntil { videos.rows().isNotEmpty() }
        // The video list shows only videos, not the unfinished image results.
        assertEquals(listOf("clip.mp4", "clip_copy.mp4", "film.mov"), videos.rows().sorted())
    }
}
