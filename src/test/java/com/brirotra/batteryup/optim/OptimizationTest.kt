/*
 * Exercises the optimisation estimate, the RAM cleaner and the app cache cleaners against cache
 * folders created on disk for three installed launcher apps. setUp gives a social app 150 MB, an
 * ordinary app 250 MB and a game 50 MB; the first test reads the percentages CalculateOptimization
 * derives and how ProgressProvider shifts them, the second deletes caches through FsOperations and
 * checks the released sizes and the LongValue timestamps it writes. All helpers are lazy and share
 * one FileSystemManager, so the folders the test creates are the ones the cleaners walk.
 */
package com.brirotra.batteryup.optim

import android.app.ActivityManager
import android.content.Context
import android.content.pm.ApplicationInfo
import com.brirotra.batteryup.app
import com.brirotra.batteryup.cleaners.FsOperations
import com.brirotra.batteryup.cleaners.RamCleaner
import com.brirotra.batteryup.fs.FileSystemManager
import com.brirotra.batteryup.gamification.ProgressProvider
import com.brirotra.batteryup.installLauncherApp
import com.brirotra.batteryup.scheduler.LongValue
import com.brirotra.batteryup.screens.ProcessType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.RandomAccessFile

/** The optimisation estimate over real app cache folders, the installed apps and the RAM. */
@RunWith(RobolectricTestRunner::class)
class OptimizationTest {

    private val fsManager by lazy { FileSystemManager(app) }
    /**
     * The two LongValue keys hold the time of the last social and non-social clean; FsOperations
     * writes them and the second test backdates one to steer the small-release estimate.
     */
    private val socialTime by lazy { LongValue(app, "social") }
    private val notSocialTime by lazy { LongValue(app, "not_social") }
    private val fsOperations by lazy {
        FsOperations(100, 100, fsManager, app.appManager, socialTime, notSocialTime, app.getFileSystmAccessPermissions(null))
    }

    /** An installed launcher app whose cache folder (by package name) holds [megabytes] MB. */
    private fun install(pkg: String, megabytes: Long, game: Boolean = false): File {
        installLauncherApp(pkg) { if (game) category = ApplicationInfo.CATEGORY_GAME }
        // The data sits in <root cache>/<package>/cache, but the package folder is returned
        // because that whole folder is what the cleaners remove.
        val dir = File(fsManager.getRootCache(), "$pkg/cache").apply { mkdirs() }
        // setLength sizes the file without writing its bytes; a megabyte here is 10^6 bytes, so
        // 150 gives 150,000,000.
        RandomAccessFile(File(dir, "data.bin"), "rw").use { it.setLength(megabytes * 1_000_000) }
        return dir.parentFile!!
    }

    @Before
    fun setUp() {
        install("com.whatsapp", 150)
        install("com.example.notes", 250)
        // Flagged CATEGORY_GAME; the clean test shows its folder survives cleanNotSocialApps.
        install("com.example.game", 50, game = true)
    }

    @Test
    fun estimateWeighsAppCachesSocialCachesAndRam() {
        val progress = ProgressProvider()
        // The "ram" LongValue is never set, which is why the estimate treats RAM as not cleaned
        // yet.
        val calculate = CalculateOptimization(fsOperations, LongValue(app, "ram"), fsManager, progress, true)
        val optim = calculate.calculate().blockingGet()
        // 250 MB of app caches, 150 MB of social caches, RAM not cleaned yet (an hour counted).
        assertEquals(listOf(35, 8, 13), listOf(optim.appCache, optim.socialCache, optim.ram))
        // The asserted values fit total = 1 − (35 + 8 + 13) / 100 = 0.44; after CACHE progress
        // they fit 1 − (8 + 13) / 100 = 0.79, the app cache share no longer counting.
        assertEquals(0.44f, optim.total, 0.001f)
        progress.addProgress(ProcessType.CACHE)
        assertEquals(0.79f, calculate.calculate().blockingGet().total, 0.001f)

        val activityManager = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // shl 20 multiplies by 1,048,576, giving 512 MB free of 4096 MB.
        shadowOf(activityManager).setMemoryInfo(ActivityManager.MemoryInfo().apply { availMem = 512L shl 20; totalMem = 4096L shl 20 })
        val ram = RamCleaner(100, app.appManager).clean().toList().blockingGet()
        // Progress rises in equal steps of 25 up to 100, and the last item's app is the package
        // the shadow ActivityManager last saw killed in the background.
        assertEquals(listOf(25L, 50L, 75L, 100L), ram.map { it.progress })
        assertEquals(ram.last().app, shadowOf(activityManager).backgroundPackage)
        assertTrue(ram.all { it.released == 0f })
    }

    @Test
    fun cleanDeletesCachesAndEstimatesSmallReleasesFromTheLastClean() {
        val notes = File(fsManager.getRootCache(), "com.example.notes")
        val whatsapp = File(fsManager.getRootCache(), "com.whatsapp")
        val game = File(fsManager.getRootCache(), "com.example.game")
        // Released sizes above 100 MB are reported as they are.
        val social = fsOperations.cleanSocialApps(fsManager.getRootCache()).toList().blockingGet()
        // The social folder is cleaned in a single step reaching 100, and its 150 MB is reported
        // unchanged since it is above the 100 MB line.
        assertEquals(listOf(100L to 150f), social.map { it.progress to it.released })
        assertFalse(whatsapp.exists())
        // The clean stamps socialTime with the current time, so it lies within five seconds of
        // now.
        assertTrue(System.currentTimeMillis() - socialTime.get()!! < 5_000)

        // Small ones are estimated from the time since the last clean: 12 hours give 55.
        RandomAccessFile(File(notes, "cache/data.bin"), "rw").use { it.setLength(1_000_000) }
        // Backdates the last non-social clean by 12 × 3,600,000 = 43,200,000 ms.
        notSocialTime.set(System.currentTimeMillis() - 12 * 3_600_000L)
        val rest = fsOperations.cleanNotSocialApps(fsManager.getRootCache()).toList().blockingGet()
        assertEquals(100L, rest.last().progress)
        // The reported release is the 55 from elapsed time, not the 1 MB actually removed.
        assertEquals(55f, rest.last().released, 0.01f)
        assertFalse(notes.exists())
        // The game's cache is left alone by the non-social clean.
        assertTrue(game.exists())
    }
}
