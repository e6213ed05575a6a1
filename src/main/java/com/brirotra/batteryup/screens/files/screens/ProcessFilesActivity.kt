/*
 * Runs the files scan-and-clean flow in one fragment container. It implements FilesProcessRouter,
 * so each screen asks the activity to move to the next. The launch intent carries a
 * FilesProcessType and widget and notification flags, and each is read lazily on first use.
 * onCreate logs the launch source and picks the first screen. Every later move replaces the
 * fragment and pushes a back-stack entry.
 */
package com.brirotra.batteryup.screens.files.screens

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.brirotra.batteryup.App
import com.brirotra.batteryup.GlobalRouter
import com.brirotra.batteryup.LocaleHelper
import com.brirotra.batteryup.R
import com.brirotra.batteryup.analytic.Analytic
import com.brirotra.batteryup.analytic.entities.UserEvent
import com.brirotra.batteryup.screens.files.FilesProcessRouter
import com.brirotra.batteryup.screens.files.FilesProcessType
import com.brirotra.batteryup.screens.files.screens.before.BeforeScanFilesFragmentV2
import com.brirotra.batteryup.screens.files.screens.list.ListOfFilesFragmentV2
import com.brirotra.batteryup.screens.files.screens.process.ProcessFilesFragmentV3
import com.brirotra.batteryup.screens.files.screens.result.ResultCleanFilesFragment
import com.brirotra.batteryup.screens.files.screens.result.ResultScanFilesFragment
import com.brirotra.batteryup.utils.BackDelegate

import java.io.Serializable

class ProcessFilesActivity : AppCompatActivity(), FilesProcessRouter {

    companion object {
        private const val ARG_PROCESS_FILES_TYPE = "process_files_type"
        private const val ARG_FROM_WIDGET = "from_widget"
        private const val ARG_FROM_NOTIF = "from_notif"

        /**
         * Builds the launch intent. The nullable flags are stored as Serializable extras, and a
         * null flag reads back as false through getBoolean.
         */
        fun intent(context: Context, type: FilesProcessType, fromWidget: Boolean? = false, fromNotification: Boolean? = false): Intent {
            val intent = Intent(context, ProcessFilesActivity::class.java)
            intent.putExtra(ARG_PROCESS_FILES_TYPE, type)
            intent.putExtra(ARG_FROM_WIDGET, fromWidget as Serializable?)
            intent.putExtra(ARG_FROM_NOTIF, fromNotification as Serializable?)
            return intent
        }
    }

    /**
     * The intent must carry extras with this key, as intent() sets it; otherwise the !! or the
     * cast throws on first access.
     */
    private val process: FilesProcessType by lazy {
        intent.extras!!.getSerializable(ARG_PROCESS_FILES_TYPE) as FilesProcessType
    }

    private val fromWidget: Boolean by lazy {
        intent.extras?.getBoolean(ARG_FROM_WIDGET) ?: false
    }

    private val fromNotif: Boolean by lazy {
        intent.extras?.getBoolean(ARG_FROM_NOTIF) ?: false
    }

    private val globalRouter: GlobalRouter by lazy {
        App.instance.createRouter(this)
    }

    private val analytics: Analytic by lazy {
        App.instance.analytic
    }

    private val localeHelper by lazy {
        LocaleHelper(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        localeHelper.setLocale()
        setContentView(R.layout.activity_files_process)
        if (fromWidget) {
            analytics.track(UserEvent.WidgetClicked())
        }
        if (fromNotif) {
            analytics.track(UserEvent.NotifClicked())
        }
        // Image and video scans open on the before-scan screen. Every other type goes straight to
        // processing with the launch type.
        when (process) {
            is FilesProcessType.ScanAllImages -> gotoBefore(process)
            is FilesProcessType.ScanAllVideos -> gotoBefore(process)
            else -> gotoProcess()
        }
    }

    override fun gotoBefore(filesProcessType: FilesProcessType) {
        replaceFragment(BeforeScanFilesFragmentV2.instance(filesProcessType), true)
    }

    /**
     * Processes the launch type. The overload below takes an explicit type, and gotoClean builds
     * the processing screen from extensions instead.
     */
    override fun gotoProcess() {
        replaceFragment(ProcessFilesFragmentV3.instance(process), true)
    }

    override fun gotoProcess(inProcess: FilesProcessType) {
        replaceFragment(ProcessFilesFragmentV3.instance(inProcess), true)
    }

    override fun gotoResultClean(type: FilesProcessType) {
        replaceFragment(ResultCleanFilesFragment.instance(type), true)
    }

    override fun gotoResultScan(type: FilesProcessType) {
        replaceFragment(ResultScanFilesFragment.instance(type), true)
    }

    /**
     * Asks the global router, created for this activity, to finish and then open options.
     */
    override fun gotoOptions() {
        globalRouter.finish()
        globalRouter.gotoOptions()
    }

    /**
     * The list screen always receives the launch type along with the chosen extensions.
     */
    override fun gotoFilesList(exts: Set<String>) {
        replaceFragment(ListOfFilesFragmentV2.instance(exts, process), true)
    }

    /**
     * Both the system back press and back() from a screen take the same path.
     */
    override fun onBackPressed() {
        handleBack()
    }

    override fun back() {
        handleBack()
    }

    override fun gotoClean(exts: Set<String>) {
        replaceFragment(ProcessFilesFragmentV3.instance(exts), true)
    }

    /**
     * Only the first fragment in the manager is consulted, and if it consumes the press nothing
     * else happens. With more than one back-stack entry, the previous screen is restored. With one
     * or none, the activity finishes rather than popping to an empty container.
     */
    private fun handleBack() {
        val fragment = supportFragmentManager.fragments.firstOrNull()
        if (fragment is BackDelegate && fragment.onBack()) {
            return
        } else if (supportFragmentManager.backStackEntryCount > 1) {
            super.onBackPressed()
        } else {
            finish()
        }
    }


    /**
     * Each swap is added to the back stack without a name, so the count that handleBack checks
     * grows by one per navigation.
     */
    private fun replaceFragment(fragment: Fragment, clearBackStack: Boolean) {
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.fragment_container, fragment, null)
            .addToBackStack(null)
            .commit()
    }
}
