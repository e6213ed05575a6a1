/*
 * Starts or stops ControlService according to the start flag. It does nothing unless the service
 * is enabled and file-system permission is GRANTED or GRANTED_FAKE. When starting, it sends the
 * start intent at once and then every 30 seconds on the main thread, keeping that timer in
 * updatesDisposable. Each call disposes the previous timer first, so repeated calls do not stack
 * timers.
 */
package com.brirotra.batteryup.controlpanel

import android.content.Context
import android.content.Intent
import android.os.Build
import com.brirotra.batteryup.App
import com.brirotra.batteryup.permissions.files.FileSystmAccessPermissions
import com.brirotra.batteryup.permissions.files.PermissionState
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import java.util.concurrent.TimeUnit

class ControlPanelServiceHelperImpl(context: Context, val serviceIsEnabled: Boolean) : ServiceHelper {
    companion object {
        private const val UPDATE_INTERVAL = 30L
    }

    private val appContext = context.applicationContext

    /**
     * Starts as already disposed, so the first dispose call does nothing.
     */
    private var updatesDisposable: Disposable = Disposables.disposed()

    private val fileSystmAccessPermissions: FileSystmAccessPermissions by lazy { App.instance.getFileSystmAccessPermissions(null) }


    override fun startUpdates(start: Boolean) {
        if (!serviceIsEnabled) {
            return
        }

        val fsPermissionState = fileSystmAccessPermissions.state
        if (fsPermissionState != PermissionState.GRANTED
                && fsPermissionState != PermissionState.GRANTED_FAKE) {
            return
        }
        // Cancels any earlier timer before either starting a new one or stopping the service.
        updatesDisposable.dispose()
        if (start) {
            try {
                // This only builds the intent, and any error it throws is reported to Crashlytics
                // rather than rethrown.
                ControlService.intent(appContext.applicationContext)
            } catch (t: Throwable) {
                FirebaseCrashlytics.getInstance().recordException(t)
            }

            updatesDisposable = Observable.interval(0, UPDATE_INTERVAL, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            {
                                startService(ControlService.intent(appContext.applicationContext))
                            },
                            { error ->
                                FirebaseCrashlytics.getInstance().recordException(error)
                            }
                    )
        } else {
            appContext.stopService(ControlService.intent(appContext.applicationContext))
        }
    }

    private fun startService(intent: Intent) {
        // From API 26 (O) a background start must use startForegroundService. The service must
        // then call startForeground, which ControlService does when its notification helper is
        // present.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            appContext.startForegroundService(intent)
        } else {
            appContext.startService(intent)
        }
    }
}
