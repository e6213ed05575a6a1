/*
 * Shows the progress of a scan for files with given extensions, or of a clean of given files, and
 * then routes to the next screen. The process type and the files come from the fragment arguments.
 * Each resume checks the file-access permission state and either sends the user to the permission
 * screens or subscribes to the process. The process is a replaying stream kept in the shared
 * cache, so a resume after a pause reattaches to it instead of starting again. File updates
 * refresh the last five names and the percentage, and the finish update routes on, records
 * progress and may show an interstitial.
 */
package com.brirotra.batteryup.screens.files.screens

import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.airbnb.lottie.LottieAnimationView
import com.brirotra.batteryup.App
import com.brirotra.batteryup.LocaleHelper
import com.brirotra.batteryup.R
import com.brirotra.batteryup.RemoteFeature
import com.brirotra.batteryup.ad.loadBanner
import com.brirotra.batteryup.ad.base.AdvIntersticial
import com.brirotra.batteryup.permissions.files.PermissionState
import com.brirotra.batteryup.screens.files.FilesProcessRouter
import com.brirotra.batteryup.screens.files.FilesProcessType
import com.brirotra.batteryup.screens.files.actions.FilesCleaner
import com.brirotra.batteryup.screens.files.actions.FilesList
import com.brirotra.batteryup.screens.files.actions.JunkFile
import com.brirotra.batteryup.utils.EMPTY_STRING
import com.google.android.gms.ads.AdView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.Serializable

class ProcessFilesFragmentV2 : Fragment() {

    /**
     * Both factories set this argument; reading it from a fragment built without them fails the
     * non-null cast.
     */
    private val processStart: FilesProcessType by lazy {
        arguments?.getSerializable(ARG_FILES_PROCESS_TYPE) as FilesProcessType
    }

    /**
     * Only the files factory sets this argument, and it is read only for CleanExt, so the lazy
     * read never runs for a scan.
     */
    private val files: List<JunkFile> by lazy {
        arguments?.getSerializable(ARG_FILES) as List<JunkFile>

    }

    private val fileSystmAccessPermissions by lazy {
        App.instance.getFileSystmAccessPermissions(requireActivity())
    }

    private val progressProvider by lazy {
        App.instance.filesProgressProvider
    }

    /**
     * The host activity must implement FilesProcessRouter, or the first use of this router throws
     * a cast error.
     */
    private val localRouter: FilesProcessRouter by lazy {
        (requireActivity() as FilesProcessRouter)
    }

    private val globalRouter by lazy {
        App.instance.createRouter(requireActivity())
    }

    /**
     * Read when the fragment is constructed, not lazily, so the application instance must already
     * exist.
     */
    private val cache = App.instance.cache

    private val rc by lazy {
        App.instance.rc
    }

    /**
     * Chooses which permission rule onResume applies, including whether GRANTED_FAKE counts as
     * granted.
     */
    private val filePermissions11Enabled by lazy {
        App.instance.rc.getRemoteFeatures().contains(RemoteFeature.EnableFilePermissions11)
    }

    private val interHelper by lazy {
        App.instance.advModule.getAdvInterHelper2(AdvIntersticial.OTHER)
    }

    private val showOtherInter by lazy {
        App.instance.showOtherInter
    }

    private var processDisposable: Disposable? = null
    private var advDisposable: Disposable? = null

    /**
     * Lets the fragment send the user to the global permission screen once; if permission is still
     * missing on a later resume, the local options screen opens instead.
     */
    private var permisionsRequested: Boolean = false

    private val filesCleaner by lazy {
         FilesCleaner(requireContext(), App.instance.inMemFilesList)
    }

    private val localeHelper by lazy {
        LocaleHelper(requireActivity())
    }

    /**
     * The locale is set before the view is inflated, so the layout and string lookups use it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        localeHelper.setLocale()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_files_process_v2, null)
    }

    /**
     * The UI is reset to 0% before the static banner is hidden and an adaptive banner is added in
     * its place.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initUI()
        requireView().findViewById<AdView>(R.id.admob_ad_view).setVisibility(View.GONE)
        loadAdaptiveAdv()
    }

    private fun initUI() {
        requireView().findViewById<TextView>(R.id.txt_progress).setVisibility(View.VISIBLE)
        requireView().findViewById<TextView>(R.id.btn_continue).setVisibility(View.GONE)
        requireView().findViewById<LottieAnimationView>(R.id.lot_center_progress).setVisibility(View.VISIBLE)
        requireView().findViewById<LottieAnimationView>(R.id.lot_center_result).setVisibility(View.GONE)
        requireView().findViewById<LottieAnimationView>(R.id.lot_center_progress).setVisibility(View.VISIBLE)
        requireView().findViewById<TextView>(R.id.txt_progress).setText("0%")



        // The localized format gets the extensions joined with commas, so the extensions apk and
        // xapk fill it with "apk, xapk"; any other process type throws.
        val headerText = when (processStart) {
            is FilesProcessType.Ext -> {
                String.format(resources.getString(R.string.process_screen_scanning_downloads), processStart.exts.joinToString(", "))
            }
            is FilesProcessType.CleanExt -> {
                String.format(resources.getString(R.string.process_screen_cleaning_downloads), processStart.exts.joinToString(", "))
            }
            else -> throw Exception("Unexpected")
        }
        requireView().findViewById<TextView>(R.id.txt_title).setText(headerText)
        requireView().findViewById<LottieAnimationView>(R.id.lot_center_progress).setProgress(0.0f)
        requireView().findViewById<TextView>(R.id.txt_steps).setText(EMPTY_STRING)
        requireView().findViewById<TextView>(R.id.txt_secondary).setText(getString(R.string.process_screen_files_files))

    }

    private fun gotoPermissions() {
        if(permisionsRequested) {
            localRouter.gotoOptions()
        } else {
            permisionsRequested = true
            globalRouter.gotoPermissions()
        }
    }

    /**
     * Runs on every return to the screen, including after the permission screen, so the permission
     * state is checked again each time. With the remote flag on, only GRANTED starts the process;
     * with it off, GRANTED_FAKE also starts it.
     */
    override fun onResume() {
        super.onResume()

        if(filePermissions11Enabled) {
            when (fileSystmAccessPermissions.state) {
                PermissionState.NOT_GRANTED, PermissionState.BLOCKED, PermissionState.GRANTED_FAKE -> {
                    gotoPermissions()
                }
                PermissionState.GRANTED -> {
                    startProcess()
                }
            }
        } else {
            if(!(PermissionState.GRANTED == fileSystmAccessPermissions.state ||
                            PermissionState.GRANTED_FAKE == fileSystmAccessPermissions.state)) {
                gotoPermissions()
            } else {
                startProcess()

            }
        }
    }

    private fun startProcess() {
        // The name list restarts because reattaching to a cached stream replays every earlier
        // update, which rebuilds the list.
        output.clear()

        // The key joins a prefix with the collection's string form: for a scan whose extensions
        // print as [apk] it is "apk[apk]", and for a clean it is "clean_apk" followed by the list
        // of full paths.
        val cacheKey = when(processStart) {
            is FilesProcessType.Ext -> OP_APK + processStart.exts
            is FilesProcessType.CleanExt -> OP_CLEAN_APK + files.map { it.fullPath }
            else -> throw Exception("Unexpected")
        }

        // One stream per key (the type with its extensions, or the clean's files) is kept:
        // resuming after onPause reattaches to the running or finished stream instead of starting
        // the scan or clean again. Any other stored stream is dropped before a new one starts.
        val process = if (cache.contains(cacheKey)) {
            //receive from cache
            cache.get(cacheKey)!!
        } else {
            cache.clear()
            startNewProcess()
        }

        // The stream is stored even when it was just read from the cache, so a new stream is found
        // on the next resume.
        cache.put(cacheKey, process)

        requireView().findViewById<LottieAnimationView>(R.id.lot_center_progress).setAnimation("02_main_progress_bar_324px.json")
        requireView().findViewById<LottieAnimationView>(R.id.lot_rocket).setVisibility(View.GONE)
        // Updates are handled on the main thread, while the work itself runs on the io scheduler
        // set in startNewProcess.
        processDisposable = process.observeOn(AndroidSchedulers.mainThread())
                .doOnComplete {
                    // a finished process is dropped from the cache
                    cache.put(cacheKey, null)
                }
                .subscribe { update ->
                    when(update) {
                        is FilesCleaner.CleanUpdate.Finish2 -> {
                            // Progress is recorded before routing, for both scans and cleans.
                            progressProvider.addProgress(processStart)
                            when(processStart) {
                                is FilesProcessType.CleanExt -> localRouter.gotoResultClean(processStart)
                                is FilesProcessType.Ext -> {
                                    // The update carries a list of lists; only the total count of
                                    // files decides. Any file saves the lists as the APK list in
                                    // the shared in-memory store that FilesCleaner also uses, then
                                    // opens the list screen. None opens the clean result.
                                    if (update.files.flatten().size > 0) {
                                        App.instance.inMemFilesList.saveList(FilesList.APK, update.files)
                                        localRouter.gotoFilesList(processStart.exts)
                                    } else {
                                        localRouter.gotoResultClean(processStart)
                                    }
                                }
                                else -> {}
                            }

                            if(rc.getRemoteFeatures().contains(RemoteFeature.EnableSparseInter)) {
                                // the interstitial is shown only every other time
                                val show = showOtherInter.get() ?: true

                                showOtherInter.set(!show)

                                if(show) {
                                    interHelper.show(requireActivity())
                                }
                            } else {
                                interHelper.show(requireActivity())
                            }
                        }
                        is FilesCleaner.CleanUpdate.NewFile -> {
                            handleProgress(update)

                        }
                    }
                }
    }

    /**
     * Disposing only ends this subscription; the cached stream keeps running in the background and
     * the next resume reattaches to it.
     */
    override fun onPause() {
        super.onPause()
        processDisposable?.dispose()
        advDisposable?.dispose()
    }

    /**
     * The io scheduler keeps the scan or clean off the main thread, and cache() runs it once for
     * all subscribers, replaying every past update to each new one.
     */
    private fun startNewProcess() : Observable<FilesCleaner.CleanUpdate> {
        val process = when (processStart) {
            is FilesProcessType.Ext -> filesCleaner.scan(processStart.exts)
            is FilesProcessType.CleanExt -> {
                filesCleaner.clean(files)
            }
            else -> throw Exception("Unexpected")
        }.subscribeOn(Schedulers.io()).cache()

        return process
    }

    /**
     * Holds at most the five most recent file names shown in the steps text.
     */
    private val output = mutableListOf<String>()

    private fun handleProgress(cleanUpdate: FilesCleaner.CleanUpdate.NewFile) {
        output.add(cleanUpdate.junkFile.name)

        // When a sixth name arrives the oldest is dropped, so after names a to f the text shows b
        // to f.
        if(output.size > 5) {
            output.removeAt(0)
        }

            // The gradient runs from opaque white at the top of the text to transparent at its
            // bottom, so the newest names, at the bottom, fade out.
            val shader: Shader = LinearGradient(0f, 0f, 0f, requireView().findViewById<TextView>(R.id.txt_steps).getHeight() * 1f,
                    Color.parseColor("#FFFFFFFF"), Color.parseColor("#00FFFFFF"), Shader.TileMode.CLAMP)
            // The gradient uses the view's height at the time of this update.
            requireView().findViewById<TextView>(R.id.txt_steps).getPaint().setShader(shader)

        requireView().findViewById<TextView>(R.id.txt_steps).setText(output.joinToString("\n"))

        // The animation takes the fraction directly, and the text truncates it to a whole percent,
        // so 0.437 shows 43%.
        requireView().findViewById<LottieAnimationView>(R.id.lot_center_progress).setProgress(cleanUpdate.progress)
        requireView().findViewById<TextView>(R.id.txt_progress).setText("${(cleanUpdate.progress * 100).toInt()}%")
    }


    /**
     * The banner view is built in code and added to the container, then loaded with the activity
     * and that same container.
     */
    private fun loadAdaptiveAdv() {
        val mAdView = AdView(requireActivity())
        requireView().findViewById<FrameLayout>(R.id.adaptive_admob_container).addView(mAdView)

        mAdView.loadBanner(requireActivity(), requireView().findViewById<FrameLayout>(R.id.adaptive_admob_container), "ca-app-pub-0000000000000000/0000000000")
    }

    companion object {
        private const val ARG_FILES_PROCESS_TYPE = "files_process_type"
        private const val ARG_FILES = "files"
        private const val OP_APK = "apk"
        private const val OP_CLEAN_APK = "clean_apk"

        /**
         * Sets only the process type, so it suits types that never read the files argument, such
         * as a scan by extension.
         */
        fun instance(process: FilesProcessType): ProcessFilesFragmentV2 {
            val cleanProcessFragment = ProcessFilesFragmentV2()

            val args = Bundle()
            args.putSerializable(ARG_FILES_PROCESS_TYPE, process)
            cleanProcessFragment.arguments = args

            return cleanProcessFragment
        }

        /**
         * Wraps the single extension in a CleanExt with a one-element set. The list is stored
         * through a cast to Serializable, which fails at runtime if the list implementation is not
         * serializable.
         */
        fun instance(files: List<JunkFile>, ext: String): ProcessFilesFragmentV2 {
            val cleanProcessFragment = ProcessFilesFragmentV2()

            val args = Bundle()
            args.putSerializable(ARG_FILES_PROCESS_TYPE, FilesProcessType.CleanExt(setOf(ext)))
            args.putSerializable(ARG_FILES, files as Serializable)
            cleanProcessFragment.arguments = args

            return cleanProcessFragment
        }
    }
}
