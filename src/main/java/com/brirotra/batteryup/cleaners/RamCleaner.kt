/*
 * Kills every app from the app manager's list, one per timer tick, and emits a RamCleanProgress
 * after each kill. The tick period is fullOpDelay divided by the app count, with the divisor
 * floored at 1 so an empty list cannot divide by zero. Zipping the apps with the interval paces
 * the kills.
 */
package com.brirotra.batteryup.cleaners

import com.brirotra.batteryup.ram.AppManager
import io.reactivex.Observable
import io.reactivex.functions.Function
import io.reactivex.rxkotlin.Observables
import java.util.concurrent.TimeUnit

class RamCleaner(val fullOpDelay: Long, val appManager: AppManager) {


    fun clean(): Observable<Progress.RamCleanProgress> {
        return appManager.getAppList()
                .flatMapObservable { apps ->

                    val appDelay = fullOpDelay / maxOf(apps.size, 1)

                    var availableMem = appManager.getRamMb().first.toFloat()

                    Observables.zip(Observable.fromIterable(apps),
                            Observable.interval(appDelay, TimeUnit.MILLISECONDS)).map { it.first }
                            .doOnNext { app ->
                                appManager.killApp(app)
                            }
                            .map (object: Function<String, Progress.RamCleanProgress> {
                                var idx: Long = 0

                                override fun apply(app: String): Progress.RamCleanProgress {
                                    // Long arithmetic truncates: with 3 apps the progress values
                                    // are 33, 66 and 100.
                                    idx++
                                    val progress = 100 * idx / apps.size

                                    val currentMem = appManager.getRamMb().first.toFloat()


                                    // The released amount is the first getRamMb value now minus
                                    // the baseline read once before any kill.
                                    return Progress.RamCleanProgress(progress, app, currentMem - availableMem)
                                }

                            })
                }
    }
}
