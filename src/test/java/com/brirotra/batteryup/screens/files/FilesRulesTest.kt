/*
 * Robolectric tests of FilesCleaner and of the lists in app.inMemFilesList, each starting from the
 * twelve files makeFiles writes in setUp. Cleaner streams are drained with toList().blockingGet(),
 * which waits for the stream to complete. The last update is a Finish2 holding the groups, and
 * NewFile updates carry the progress. The store tests seed lists with saveList and act through the
 * app, then poll the main looper with idleMainUntil until the widget or the result screen shows
 * the change.
 */
package com.brirotra.batteryup.screens.files

import android.appwidget.AppWidgetManager
import android.widget.TextView
import com.brirotra.batteryup.R
import com.brirotra.batteryup.app
import com.brirotra.batteryup.idleMainUntil
import com.brirotra.batteryup.screens.files.FilesProcessType.*
import com.brirotra.batteryup.screens.files.actions.FilesCleaner
import com.brirotra.batteryup.screens.files.actions.FilesCleaner.CleanUpdate.Finish2
import com.brirotra.batteryup.screens.files.actions.FilesCleaner.CleanUpdate.NewFile
import com.brirotra.batteryup.screens.files.actions.FilesList
import com.brirotra.batteryup.screens.files.actions.JunkFile
import com.brirotra.batteryup.screens.files.screens.ProcessFilesActivity
import com.brirotra.batteryup.screens.files.screens.list.toFilesList
import com.brirotra.batteryup.screens.files.screens.result.ResultCleanFilesFragment
import com.brirotra.batteryup.widget.WidgetProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The rules the file jobs rest on: what the cleaner finds and deletes, and what the stored lists hold. */
@RunWith(RobolectricTestRunner::class)
class FilesRulesTest {

    private lateinit var root: File
    /**
     * Built on first use over app.inMemFilesList, which store also reads.
     */
    private val cleaner by lazy { FilesCleaner(app, app.inMemFilesList) }
    private val store get() = app.inMemFilesList

    @Before
    fun setUp() {
        root = makeFiles()
    }

    /**
     * Wraps a file under root as a JunkFile whose length is read now, so it is 0 for a file not
     * yet written: "Pictures/one.jpg" gives one.jpg, jpg, 2000.
     */
    private fun file(path: String) = File(root, path).let { JunkFile(it.name, it.extension, it.length(), it.path) }

    /**
     * Compares without regard to order: names are sorted in each group and groups by their text,
     * so [[two_copy.gif, two.gif], [one.jpg]] becomes [[one.jpg], [two.gif, two_copy.gif]].
     */
    private fun names(groups: List<List<JunkFile>>?) = groups!!.map { group -> group.map { it.name }.sorted() }.sortedBy { it.toString() }

    /**
     * Returns a reader rather than the text, since the provider fills the view later and
     * idleMainUntil must poll it.
     */
    private fun widget(): () -> String {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(WidgetProvider::class.java, R.layout.widget_layout)
        return { widgets.getViewFor(id).findViewById<TextView>(R.id.txt_data).text.toString() }
    }

    @Test
    fun duplicatesAreSameSizeFilesWithEqualMd5() {
        val done = cleaner.duplicates(FilesProcessType.IMAGE_EXTS, 0f).toList().blockingGet().last() as Finish2
        // other.png has one.jpg's size but not its bytes.
        assertEquals(listOf(listOf("one.jpg", "one_copy.jpg"), listOf("two.gif", "two_copy.gif")), names(done.files))
        // allFiles holds all six images, grouped or not; the videos, apk, pdf and txt are left
        // out.
        assertEquals(listOf(listOf("big.jpeg", "one.jpg", "one_copy.jpg", "other.png", "two.gif", "two_copy.gif")), names(listOf(done.allFiles)))
    }

    @Test
    fun scanUnusedListsTheDownloadsAndSetsTheirApksApart() {
        // Only the path is used: setup.apk is written outside Download, and the asserts show it is
        // not found.
        file("Pictures/setup.apk").let { File(it.fullPath).writeText("apk") }
        val updates = cleaner.scanUnused().toList().blockingGet()
        val done = updates.last() as Finish2
        assertEquals(listOf(listOf("app.apk")), names(done.files))
        assertEquals(listOf(listOf("app.apk", "doc.pdf")), names(listOf(done.allFiles)))
        assertEquals(1f, (updates[updates.size - 2] as NewFile).progress, 0.001f)
    }

    @Test
    fun cleanDeletesEachFileAndCountsEveryFileTried() {
        val one = file("Pictures/one.jpg")
        val gone = JunkFile("gone.jpg", "jpg", 10, File(root, "gone.jpg").path)
        val updates = cleaner.clean(listOf(gone, one)).toList().blockingGet()
        // Each of the two tries adds one half, so the missing gone.jpg still counts.
        assertEquals(listOf(0.5f, 1f), updates.filterIsInstance<NewFile>().map { it.progress })
        assertEquals(listOf(listOf("gone.jpg", "one.jpg")), names((updates.last() as Finish2).files))
        assertEquals(false, File(one.fullPath).exists())
        // makeFiles writes twelve files, and only one.jpg went.
        assertEquals(11, root.walk().count { it.isFile })
    }

    @Test
    fun cleanHandlerScansTheDiskForListsNotStoredAndReusesAStoredOne() {
        // Images and videos are scanned (14000 + 14000 bytes), the stored downloads hold 1000. (The
        // downloads are stored: the app's handler took its Download folder at start, before setUp.)
        store.saveList(FilesList.UNUSED, listOf(listOf(file("Download/doc.pdf"))))
        val shown = widget()
        // 14000 + 14000 + 1000 = 29000 bytes, about 28.3 KB. Scanning Download's 4000 bytes
        // instead would give 32000 bytes and 31 KB.
        idleMainUntil { shown() == "28 KB" }
    }

    @Test
    fun cleanPrunesDeletedFilesFromEveryStoredListAndRefreshesTheWidget() {
        val (big, one, copy, two, twoCopy) = listOf("Pictures/big.jpeg", "Pictures/one.jpg", "DCIM/one_copy.jpg", "Pictures/two.gif", "DCIM/two_copy.gif").map { file(it) }
        val (apk, doc) = listOf(file("Download/app.apk"), file("Download/doc.pdf"))
        store.saveList(FilesList.ALL_IMAGES, listOf(listOf(big, one, copy, two, twoCopy)))
        store.saveList(FilesList.DUPL_IMAGES, listOf(listOf(one, copy), listOf(two, twoCopy)))
        // Stored empty, so videos count as 0 rather than being scanned as an unstored list is.
        store.saveList(FilesList.ALL_VIDEOS, listOf())
        store.saveList(FilesList.APK, listOf(listOf(apk)))
        store.saveList(FilesList.UNUSED, listOf(listOf(apk, doc)))
        store.saveList(FilesList.TO_DELETE, listOf(listOf(one, apk)))
        val shown = widget()
        // Images at 12000 plus downloads at 4000 make 16000 bytes, about 15.6 KB. Waiting here
        // makes the later change the clean's.
        idleMainUntil { shown() == "16 KB" }

        // CleanExt maps to TO_DELETE, so only one.jpg and app.apk go; one_copy.jpg is a jpg yet
        // stays.
        val activity = Robolectric.buildActivity(ProcessFilesActivity::class.java,
            ProcessFilesActivity.intent(app, CleanExt(setOf("jpg", "apk")))).setup().get()
        idleMainUntil { activity.supportFragmentManager.fragments.firstOrNull() is ResultCleanFilesFragment }
        assertEquals(listOf("big.jpeg", "one_copy.jpg", "two.gif", "two_copy.gif"), names(store.loadList(FilesList.ALL_IMAGES))[0])
        // The duplicate group left with one file goes.
        assertEquals(listOf(listOf("two.gif", "two_copy.gif")), names(store.loadList(FilesList.DUPL_IMAGES)))
        // The emptied APK group stays, unlike the duplicate group.
        assertEquals(listOf(listOf<String>()), names(store.loadList(FilesList.APK)))
        assertEquals(listOf(listOf("doc.pdf")), names(store.loadList(FilesList.UNUSED)))
        assertEquals(listOf(false, false), listOf("Download/app.apk", "Pictures/one.jpg").map { File(root, it).exists() })
        assertEquals(10, root.walk().count { it.isFile })
        // The 10000 bytes left in images plus doc.pdf's 1000 make 11000 bytes, about 10.7 KB.
        idleMainUntil { shown() == "11 KB" }
    }

    @Test
    fun toFilesListReadsEachScanTypesListAndCleansTheTickedOnes() {
        assertEquals(listOf(FilesList.ALL_IMAGES, FilesList.DUPL_IMAGES, FilesList.ALL_VIDEOS, FilesList.DUPL_VIDEOS, FilesList.APK, FilesList.UNUSED),
            listOf(Images(), ImagesDuplicate(), Videos(), VideosDuplicate(), Ext(setOf("apk")), Downloads()).map { it.toFilesList() })
        assertEquals(List(6) { FilesList.TO_DELETE },
            listOf(CleanExt(setOf("apk")), CleanImages(), CleanVideos(), CleanImagesDuplicate(), CleanVideosDuplicate(), CleanDownloads()).map { it.toFilesList() })
        // ScanAll maps to no single list, so this throws.
        assertThrows(Exception::class.java) { ScanAll().toFilesList() }
    }
}
