/*
 * Finds removed apps by comparing the currently installed set with a snapshot kept as JSON under
 * "apps2" in the "local" preferences. initApps stores a first snapshot if none exists; each invoke
 * stores the new set and returns what disappeared.
 */
package com.brirotra.batteryup.scheduler.appsmonitor

import android.content.Context
import android.content.SharedPreferences

import com.brirotra.batteryup.App
import com.brirotra.batteryup.ram.AppManager
import com.google.gson.Gson

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class GetUninstalledApps(private val context: Context) {


    private val prefs: SharedPreferences by lazy { context.getSharedPreferences("local", Context.MODE_PRIVATE) }
    private val apps: LocalObj<AppsSnapshot> by lazy {
        LocalObj(
            "apps2", Gson(),
            AppsSnapshot::class.java, prefs
        )
    }
    private val appManager: AppManager by lazy { App.instance.appManager }
    private var initDisposable: Disposable? = null

    fun initApps() {
        // Only when no snapshot exists, so an existing baseline is never overwritten here.
        if (apps.load() == null)
            initDisposable = appSet()
                .doOnSuccess { currApps -> apps.save(AppsSnapshot(currApps)) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { _ -> initDisposable = null }
    }

    operator fun invoke(): Single<List<AppInfo>> {
        return appSet()
            .map { currentApps ->
                val snapShot = apps.load()
                apps.save(AppsSnapshot(currentApps))
                // Example: old {a,b,c}, current {a,c} gives [b]; newly installed apps never appear
                // because only old minus current is kept.
                snapShot?.apps?.minus(currentApps)?.toList() ?: emptyList()
            }
    }

    private fun appSet(): Single<Set<AppInfo>> = appManager.getAppList()
        .map { ids -> ids.map { id -> AppInfo(appManager.getAppName(id), id) }.toSet() }
}
