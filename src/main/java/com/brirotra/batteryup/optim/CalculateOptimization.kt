/*
 * Estimates how much each cleanup area could gain and how much of the maximum is already reached.
 * It scans social and non-social app caches through FsOperations under the root cache from
 * FileSystemManager, and rates RAM by the time since the last clean. The first combined result
 * goes through logarithmic curves into per-area scores, and the process types recorded in
 * ProgressProvider decide which scores are subtracted to give the total.
 */
package com.brirotra.batteryup.optim

import com.brirotra.batteryup.cleaners.FsOperations
import com.brirotra.batteryup.fs.FileSystemManager
import com.brirotra.batteryup.gamification.ProgressProvider
import com.brirotra.batteryup.scheduler.LongValue
import com.brirotra.batteryup.screens.ProcessType

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.rxkotlin.Observables

import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min

class CalculateOptimization(
    private val fsOperations: FsOperations,
    private val ramCleanTime: LongValue,
    private val fsManager: FileSystemManager,
    private val progressProvider: ProgressProvider,
    private val socialEnabled: Boolean

) {

    fun calculate(): Single<Optim> {
        val rootCache = fsManager.getRootCache()
        // Only emissions with progress of at least 100 pass, so combineLatest waits for finished
        // scans.
        val socialCacheSize = fsOperations
            .scanSocialApps(rootCache)
            .filter { it.progress >= 100 }
        val appCacheSize = fsOperations
            .scanNotSocialApps(rootCache)
            .filter { it.progress >= 100 }
        val ramClean: Observable<Long> = Observable.fromCallable {
            // With no recorded clean the gap counts as one hour, giving 5 + 100 = 105.
            val timeFromCleanMs = ramCleanTime.get()?.let { lastClean ->
                System.currentTimeMillis() - lastClean
            } ?: ONE_HOUR

            // 5% base optimization plus 100% per hour since the last clean
            val optimization = 5 + timeFromCleanMs * 100f / ONE_HOUR

            // Caps at 2000, reached after (2000 - 5) / 100 = 19.95 hours.
            min(2_000f, optimization).toLong()
        }
        // firstOrError takes the first triple once all three sources have emitted, and errors if
        // they complete before that.
        return Observables.combineLatest(socialCacheSize, appCacheSize, ramClean)
            .firstOrError()
            .map { Triple(it.second.released.toLong(), it.first.released.toLong(), it.third) }
            .map { (cache, socialCache, ram) ->
                val cacheOptim = (1 + 60 * (1 - 1 / log10(max(cache, 10).toDouble()))).toInt()
                val socialCacheOptim = if (socialEnabled) {
                    (1 + 13 * (1 - 1 / log10(max(socialCache, 10).toDouble()))).toInt()
                } else {
                    0
                }
                // For ram 105, log10 is about 2.02, giving 1 + 25 * 0.505 = 13.6, truncated to 13.
                val ramOptim = (1 + 25 * (1 - 1 / log10(max(ram, 10).toDouble()))).toInt()
                Optim(
                    appCache = cacheOptim,
                    socialCache = socialCacheOptim,
                    ram = ramOptim,
                    total = progressProvider.allProgress()
                        .getPercent(
                            cacheOptim,
                            socialCacheOptim,
                            ramOptim
                        )
                )
            }
    }

    /**
     * Subtracts from 100 each score whose process type is not yet recorded, then divides by 100;
     * with scores 41, 0 and 13 and only RAM done, the result is (100 - 41 - 0) / 100 = 0.59.
     */
    private fun Set<ProcessType>.getPercent(
        cacheOptim: Int,
        socialCacheOptim: Int,
        ram: Int
    ): Float {
        var res = 100

        if (!contains(ProcessType.CACHE)) {
            res -= cacheOptim
        }

        if (!contains(ProcessType.SOCIAL)) {
            res -= socialCacheOptim
        }

        if (!contains(ProcessType.RAM)) {
            res -= ram
        }

        return res / 100f
    }

    private companion object {

        private const val ONE_HOUR = 60 * 60 * 1000L

    }
}
