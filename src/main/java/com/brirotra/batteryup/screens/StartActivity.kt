/*
 * Shows the start screen and routes the user into the file scan. A tap on the start button may
 * first offer a home-screen widget. Otherwise it routes straight on or asks for file-system
 * access, setting permissionRequested so that onResume routes on when the user comes back. Remote
 * config decides the widget offer, whether notification permission is asked on start, and whether
 * the scan runs as three steps or one.
 */
package com.brirotra.batteryup.screens

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.brirotra.batteryup.App
import com.brirotra.batteryup.GlobalRouter
import com.brirotra.batteryup.LocaleHelper
import com.brirotra.batteryup.R
import com.brirotra.batteryup.RemoteFeature
import com.brirotra.batteryup.analytic.Analytic
import com.brirotra.batteryup.permissions.files.FileSystmAccessPermissions
import com.brirotra.batteryup.permissions.files.PermissionState
import com.brirotra.batteryup.permissions.notifications.NotificationPermissionsManager
import com.brirotra.batteryup.rc.FirstScanType
import com.brirotra.batteryup.rc.FrcConfig
import com.brirotra.batteryup.rc.RemoteConfig
import com.brirotra.batteryup.rc.WidgetType
import com.brirotra.batteryup.screens.files.FilesProcessType
import com.brirotra.batteryup.values.BoolValue
import com.brirotra.batteryup.widget.WidgetManager
import com.valvoria.comm.adv.appopen.AppOpenEvent

class StartActivity : AppCompatActivity() {

    /**
     * Set on the first tap that doesn't route directly; once true, every later tap and every
     * onResume routes to the scan.
     */
    private var permissionRequested = false
    private val fileSystmAccessPermissions: FileSystmAccessPermissions by lazy { App.instance.getFileSystmAccessPermissions(this) }
    private val globalRouter: GlobalRouter by lazy { App.instance.createRouter(this) }
    private val analytic: Analytic by lazy { App.instance.analytic }

    private val firstScanType: FirstScanType by lazy { App.instance.rc.getConfig().firstScanType }
    private val requestNotifPermAfterClean: Boolean by lazy { App.instance.rc.getConfig().requestNotifPermAfterClean }
    private val firstStartValue: BoolValue by lazy { App.instance.firstStartValue }

    private val localeHelper by lazy { LocaleHelper(this) }
    private val filePermissions11Enabled: Boolean by lazy { App.instance.rc.getRemoteFeatures().contains(RemoteFeature.EnableFilePermissions11) }

    private val remoteConfig: RemoteConfig by lazy { App.instance.rc }
    private val widgetWasRequested: BoolValue by lazy { App.instance.widgetWasRequested }
    private var wasRequestedinSession = false
    private val widgetManager: WidgetManager by lazy { App.instance.widgetManager }
    private val notificationPermissionsManager: NotificationPermissionsManager by lazy { App.instance.createNotificationPermissionsManager(this) }

    /**
     * The layout is set inside the lazy block, so it is inflated on first access to ui, which
     * onCreate makes after setLocale.
     */
    private val ui by lazy {
        setContentView(R.layout.activity_main_v2)
        val layout = findViewById<ConstraintLayout>(R.id.screen_root)
        StartActivityUi(layout)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        localeHelper.setLocale()
        ui.setup()
        ui.btn_start.setOnClickListener {
            // A tap that starts the widget offer is consumed, so the user must tap again to
            // continue.
            if (requestWidget()) return@setOnClickListener

            val state = fileSystmAccessPermissions.state
            if (permissionRequested || state == PermissionState.GRANTED || state == PermissionState.GRANTED_FAKE) {
                gotoProcess()
            } else {
                permissionRequested = true
                // With this remote feature on, the scan opens without a request here; the flag
                // still makes a later onResume route again.
                if (filePermissions11Enabled)
                    gotoProcess()
                else
                    fileSystmAccessPermissions.request()
            }
        }

        ui.txt_link.setOnClickListener {
            globalRouter.openPolicyLink()
        }

        val mainTitle = getString(if (is3Steps()) R.string.start_screen_description else R.string.scan_apps_title)
        ui.txt_main_title.setText(mainTitle)
    }

    /**
     * Maps the remote scan type to a flow. For example, THREE_STEPS_FIRST_SESSION gives true only
     * while firstStartLocal is true, ONE_STEP_FIRST_SESSION gives the opposite, and any other type
     * falls back to true.
     */
    private fun is3Steps(): Boolean {
        val firstStartLocal = App.instance.firstStartLocal
        return when {
            FirstScanType.THREE_STEPS == firstScanType -> true
            FirstScanType.ONE_STEP == firstScanType -> false
            FirstScanType.THREE_STEPS_FIRST_SESSION == firstScanType && firstStartLocal -> true
            FirstScanType.THREE_STEPS_FIRST_SESSION == firstScanType && !firstStartLocal -> false
            FirstScanType.ONE_STEP_FIRST_SESSION == firstScanType && firstStartLocal -> false
            FirstScanType.ONE_STEP_FIRST_SESSION == firstScanType -> true
            else -> true
        }
    }

    override fun onStart() {
        super.onStart()

        // Notification permission is asked on each start unless an app-open ad is showing or about
        // to show, or config defers the request until after a clean.
        if (App.instance.advModule.appOpen.getAdEvents().value !is AppOpenEvent.OnAdShowed &&
            App.instance.advModule.appOpen.getAdEvents().value !is AppOpenEvent.TryToShow &&
            !requestNotifPermAfterClean
        ) {
            notificationPermissionsManager.request()
        }
    }

    /**
     * Returns true only when it starts adding the widget. It returns false if a widget exists,
     * widgets are disabled, it already asked in this instance, or it asked before and
     * suggestWidget is off.
     */
    fun requestWidget(): Boolean {
        val config: FrcConfig = remoteConfig.getConfig()
        // An unset stored value counts as not requested.
        val widgetRequested = widgetWasRequested.get() ?: false
        val suggestWidget = config.suggestWidget
        val disableWidgets = config.automaticWidget == WidgetType.DISABLED

        if (widgetManager.isWidgetAdded()) return false
        if (disableWidgets) return false
        if (wasRequestedinSession) return false
        if (!suggestWidget && widgetRequested) return false

        wasRequestedinSession = true
        widgetWasRequested.set(true)
        widgetManager.addWidget()
        return true
    }

    override fun onResume() {
        super.onResume()
        // Coming back from the permission request continues to the scan whatever the resulting
        // state.
        if (permissionRequested) {
            gotoProcess()
        }
    }

    private fun gotoProcess() {
        if (is3Steps())
            globalRouter.gotoProcess(
                FilesProcessType.ScanAllImages(
                    1L, 3L
                )
            )
        else
            globalRouter.gotoProcess(
                FilesProcessType.ScanAll()
            )
    }


    /**
     * Back closes this activity and those below it in the task with the same affinity.
     */
    override fun onBackPressed() {
        finishAffinity()
    }

    companion object {
        fun intent(context: Context) = Intent(context, StartActivity::class.java)
    }
}
