/*
 * Turns the per-app directories under a root into paced Rx progress streams that either measure
 * them or delete them. Social apps form one group, and the other non-game apps form the second.
 * Each public method goes through process or scan. These read the directory only when file access
 * is granted; otherwise they walk the installed app list and report nothing released. Every item
 * is zipped with an interval tick so a full pass takes about the given delay. Clean methods save
 * their finish time, which updateProgress later uses to estimate released amounts.
 */
package com.brirotra.batteryup.cleaners

import com.brirotra.batteryup.cleaners.Progress.FsCleanProgress
import com.brirotra.batteryup.cleaners.Progress.FsScanProgress
import com.brirotra.batteryup.fs.FileSystemManager
import com.brirotra.batteryup.permissions.files.FileSystmAccessPermissions
import com.brirotra.batteryup.permissions.files.PermissionState
import com.brirotra.batteryup.ram.AppManager
import com.brirotra.batteryup.scheduler.LongValue

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.functions.Function
import io.reactivex.rxkotlin.Observables

import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min

/**
 * fullOpDelay paces clean passes and fullOpDelayShort paces scan, while socialCleanTime and
 * notSocialCleanTime hold the last finish time in milliseconds.
 */
class FsOperations(val fullOpDelay: Long, val fullOpDelayShort: Long, val fsManager: FileSystemManager, val appManager: AppManager
                        , val socialCleanTime: LongValue, val notSocialCleanTime: LongValue, val fileSystmAccessPermissions: FileSystmAccessPermissions) {

    /**
     * Deletes the directories named after social apps, or after all apps when the social list is
     * empty, spreading the pass over fullOpDelay.
     */
    fun cleanSocialApps(root: File?): Observable<FsCleanProgress> {
        return process(root, {objects: Array<File> ->
            processSocials(objects, {f -> fsManager.deleteDir(f) }, fullOpDelay)
        }, fullOpDelay)
                .map {p -> updateProgress(p, socialCleanTime, "csa") }
                .doOnNext { p ->
                    if (100L == p.progress) {
                        // Written only on the 100 percent item, so a stream that stops early keeps
                        // the previous time for later estimates.
                        socialCleanTime.set(System.currentTimeMillis())
                    }
                }
    }

    /**
     * Deletes the directories of apps that are neither games nor social apps.
     */
    fun cleanNotSocialApps(root: File?): Observable<FsCleanProgress> {
        return process(root, {objects: Array<File> ->
            processCache(objects, {f -> fsManager.deleteDir(f)}, fullOpDelay)
        }, fullOpDelay)
                .map {p -> updateProgress(p, notSocialCleanTime, "cnsa") }
                .doOnNext { p ->
                    if (100L == p.progress) {
                        notSocialCleanTime.set(System.currentTimeMillis())
                    }
                }
    }

    /**
     * Runs the same walk as cleanSocialApps with a no-op action and no pacing, so sizes are
     * reported without deleting and no time is stored.
     */
    fun scanSocialApps(root: File?): Observable<FsCleanProgress> {
        return process(root, {objects: Array<File> ->
           processSocials(objects, {f -> Completable.complete()}, 0L)}, 0L)
                .map { p -> updateProgress(p, socialCleanTime, "s") }
    }

    fun scanNotSocialApps(root: File?): Observable<FsCleanProgress> {
        return process(root, {objects: Array<File> -> processCache(objects, {f -> Completable.complete()}, 0L) }, 0L)
                .map {p -> updateProgress(p, notSocialCleanTime, "ns") }
    }

    // On completion with little released, estimates the amount from the time since the previous clean (a day if none)
    private fun updateProgress(res: FsCleanProgress, prevTime: LongValue, tag: String) : FsCleanProgress {
        var result: FsCleanProgress = res
        // Example: a previous clean 12 hours ago gives 43200000 * 100 / 86400000 + 5 = 55, and no
        // stored time gives 105.
        if (res.progress >= 100 && !(res.released > 100f)) {
            val elapsed = prevTime.get()?.let { System.currentTimeMillis() - it } ?: 86400000L
            result = FsCleanProgress(res.progress, res.path, elapsed * 100f / 86400000 + 5)
        }
        return result
    }

    private fun process(root: File?, cleanAct: (Array<File>) -> Observable<FsCleanProgress>, fullDelay: Long): Observable<FsCleanProgress> {
        // defer re-checks the permission and re-reads the directory on every subscription.
        return Observable.defer {
            val objs = if (PermissionState.GRANTED == fileSystmAccessPermissions.state) root?.let { fsManager.getObjectsFromDir(it) } else null
            if (objs != null && objs.isNotEmpty()) {
                cleanAct(objs)
            } else {
                // Reached when access is not granted, root is null, or the listing is null or
                // empty; released stays 0 until updateProgress replaces it at completion.
                iterateCache(fullDelay)
                        .map { (idx, app, released) -> FsCleanProgress(idx, app, released) }
            }
        }
    }

    /**
     * Like process, but emits the per-directory size and a running total, paced by
     * fullOpDelayShort.
     */
    fun scan(root: File?): Observable<FsScanProgress> {
        return Observable.defer {
            val objs = if (PermissionState.GRANTED == fileSystmAccessPermissions.state) root?.let { fsManager.getObjectsFromDir(it) } else null
            if (objs != null && objs.isNotEmpty()) {
                scanCache(objs, fullOpDelayShort)
            } else {
                iterateCache(fullOpDelayShort)
                        .map { (idx, app, _) -> FsScanProgress(idx, 0f, 0f, app) }
            }
        }
    }

    private fun iterateCache(fullDelay: Long): Observable<Triple<Long, String, Float>> {
        // blockingGet blocks the subscribing thread, because this runs inside defer.
        val apps : List<String> = appManager.getAppList().blockingGet()
        val delay = calculateDelay(apps.size, fullDelay)
        // zip releases one app per tick and completes once the list is exhausted.
        return Observables.zip(Observable.fromIterable(apps), Observable.interval(delay, TimeUnit.MILLISECONDS))
                .map {pair -> Pair(pair.first, 0f) }
                .map(progressTransform(apps.size))
    }

    private fun scanCache(objs: Array<File>, fullDelay: Long) : Observable<FsScanProgress> {
        val delay = calculateDelay(objs.size, fullDelay)
        // Example: 4 directories with a full delay of 1000 give one directory every 250 ms.
        return Observables.zip(Observable.fromIterable(objs.toList()), Observable.interval(delay, TimeUnit.MILLISECONDS))
                .map {pair -> pair.first }
                .flatMapSingle {f -> fsManager.calculateDirSize(f).map { size -> Pair(size, f) } }
                .map(object : Function<Pair<Float, File>, FsScanProgress> {
                    // A new counter object is built on each scanCache call, and each subscription
                    // makes that call through defer.
                    var idx: Long = 0
                    var totalSize = 0f
                    override fun apply(objSize: Pair<Float, File>): FsScanProgress {
                        val size = objSize.first
                        val f = objSize.second
                        ++idx
                        totalSize += size

                        // Integer division: 3 directories give 33, 66 and 100.
                        return FsScanProgress(100 * idx / objs.size, totalSize, size, f.name)
                    }
                })
    }

    /**
     * Directories are matched to app names exactly; an app without a directory emits 0 but still
     * advances progress.
     */
    private fun processCacheInternal(objs : Array<File>, apps: List<String>, act: (File) -> Completable, delay: Long) : Observable<FsCleanProgress> {
        return Observables.zip(Observable.fromIterable(apps), Observable.interval(delay, TimeUnit.MILLISECONDS))
                .map {pair -> pair.first }
                .flatMapSingle { app: String ->
                    val f: File? = objs.find { o: File -> o.name == app }
                    if (f != null) {
                        // The size is measured before act runs, so the reported amount is what the
                        // deletion freed.
                        fsManager.calculateDirSize(f)
                                .flatMap { size -> act(f).andThen(Single.just(Pair(f.name, size)))}
                    }
                    else Single.just(Pair(app, 0f))
                }
                .map(progressTransform(apps.size))
                .map {(idx, app, released) -> FsCleanProgress(idx, app, released) }
    }

    private fun processCache(objs: Array<File>, act: (File) -> Completable, fullDelay: Long) : Observable<FsCleanProgress> {
        val apps : List<String> = appManager.getAppList().blockingGet()
        val games : List<String> = appManager.getGamesList().blockingGet()
        val socials : List<String> = appManager.getSocialList().blockingGet()
        // List subtraction drops every occurrence of each listed name.
        val notGameApps = apps - games
        val filteredApps = notGameApps - socials
        val delay = calculateDelay(filteredApps.size, fullDelay)
        return processCacheInternal(objs, filteredApps, act, delay)
    }

    private fun processSocials(objs: Array<File>, act: (File) -> Completable, fullDelay: Long) : Observable<FsCleanProgress> {
        val apps : List<String> = appManager.getSocialList().blockingGet()
        val filteredApps = if (apps.isEmpty()) appManager.getAppList().blockingGet() else apps
        val delay = calculateDelay(filteredApps.size, fullDelay)
        return processCacheInternal(objs, filteredApps, act, delay)
    }

    /**
     * Example: 10 items over 3000 gives 300 ms; 2 items over 3000 gives 1500, capped to 500; 0
     * items divides by 1.
     */
    private fun calculateDelay(size: Int, fullDelay: Long) : Long { return min(fullDelay / max(size, 1), 500L) }

    /**
     * Counter and running total live in the returned object, so each call starts from zero.
     */
    private fun progressTransform(size: Int) : Function<Pair<String, Float>, Triple<Long, String, Float>> = object : Function<Pair<String, Float>, Triple<Long, String, Float>> {
        var idx: Long = 0
        var released = 0f
        override fun apply(step: Pair<String, Float>) : Triple<Long, String, Float> {
            ++idx
            val (app, sz) = step
            released += sz

            // With an empty list no item ever arrives, so size is never a zero divisor here.
            return Triple(100L * idx / size, app, released)
        }
    }
}
