/*
 * Runs one file scan or clean job, chosen by the FilesProcessType in the fragment arguments, shows
 * its progress, and opens a result or file-list screen when the job finishes. Each onResume checks
 * file access first: without it, the permission screen opens once and options open after that;
 * with it, startProcess either reuses a cached Observable for the same job or clears the cache and
 * builds a new one through FilesCleaner. NewFile updates drive the animation, the percent text and
 * a rolling list of recent file names, while Finish2 picks the next screen and may show an
 * interstitial. onPause drops only the subscriptions, and the stream stays in the shared cache. A
 * banner ad is added when the view is created.
 */
package com.brirotra.batteryup.screens.files.screens.process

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
import com.brirotra.batteryup.utils.BackDelegate
import com.brirotra.batteryup.utils.EMPTY_STRING
import com.brirotra.batteryup.utils.RxObservableCache
import com.google.android.gms.ads.AdView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

class ProcessFilesFragmentV2 : Fragment(), BackDelegate {


    companion object {

        private const val ARG_FILES_PROCESS_TYPE = "files_process_type"
        /**
         * Prefix of the cache key; startProcess appends the job's class name and its extensions to
         * it.
         */
        private const val OP_FILES = "op_scan"
        /**
         * The job goes into the arguments as a Serializable, so processStart can read it back
         * after the fragment is recreated.
         */
        fun instance(process: FilesProcessType): ProcessFilesFragmentV2 {
            val fragment = ProcessFilesFragmentV2()
            fragment.arguments = Bundle().apply {
                putSerializable(
                    ARG_FILES_PROCESS_TYPE, process
                )
            }
            return fragment
        }

        /**
         * Wraps the extensions in CleanExt; startNewProcess answers that type with an immediate
         * Finish2, and the subscriber then opens the clean result screen.
         */
        fun instance(exts: Set<String>): ProcessFilesFragmentV2 {
            val fragment = ProcessFilesFragmentV2()
            fragment.arguments = Bundle().apply {
                putSerializable(
                    ARG_FILES_PROCESS_TYPE,
                    FilesProcessType.CleanExt(exts)
                )
            }
            return fragment
        }

    }

    /**
     * Requires creation through one of the instance functions; the job is read on first use and
     * kept for the fragment's lifetime.
     */
    private val processStart by lazy { arguments?.getSerializable(ARG_FILES_PROCESS_TYPE) as FilesProcessType }

    private val fileSystmAccessPermissions by lazy { App.instance.getFileSystmAccessPermissions(requireActivity()) }


    private val progressProvider by lazy { App.instance.filesProgressProvider }
    /**
     * The hosting activity must implement FilesProcessRouter, or this cast throws on first use.
     */
    private val localRouter by lazy { requireActivity() as FilesProcessRouter }
    private val globalRouter by lazy { App.instance.createRouter(requireActivity()) }

    /**
     * Held by App, so a resumed or recreated fragment can find a stream that a previous
     * subscription started.
     */
    private val cache: RxObservableCache = App.instance.cache

    private val rc by lazy { App.instance.rc }

    /**
     * Read once per fragment instance, so a later change in remote features only applies to a new
     * instance.
     */
    private val filePermissions11Enabled by lazy {
        App.instance.rc.getRemoteFeatures().contains(
            RemoteFeature.EnableFilePermissions11
        )
    }


    private val interHelper by lazy {
        App.instance.advModule.getAdvInterHelper2(
            AdvIntersticial.OTHER
        )
    }

    /**
     * Held by App, so the every-other-time alternation carries on across instances of this
     * fragment.
     */
    private val showOtherInter by lazy {
        App.instance.showOtherInter
    }
    /**
     * Back always goes to the options screen and is reported as handled.
     */
    override fun onBack(): Boolean {
        localRouter.gotoOptions()
        return true
    }

    private val filesCleaner by lazy { FilesCleaner(requireContext(), App.instance.inMemFilesList) }
    private val inMemFilesList by lazy { App.instance.inMemFilesList }
    private val localeHelper by lazy { LocaleHelper(requireActivity()) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        localeHelper.setLocale()

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_process_v2, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUI()
        // The fixed banner view stays hidden; loadAdaptiveAdv adds its own AdView to a separate
        // container.
        requireView().findViewById<AdView>(R.id.admob_ad_view).visibility = View.GONE
        loadAdaptiveAdv()
    }


    /**
     * Resets the screen to its starting state: progress animation and percent visible, result
     * animation and continue button hidden, 0%, and no file names.
     */
    private fun initUI() {
        requireView().findViewById<TextView>(R.id.txt_progress).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.btn_continue).visibility = View.GONE
        requireView().findViewById<LottieAnimationView>(R.id.lot_center_progress).visibility = View.VISIBLE
        requireView().findViewById<LottieAnimationView>(R.id.lot_center_result).visibility = View.GONE
        requireView().findViewById<LottieAnimationView>(R.id.lot_center_progress).visibility = View.VISIBLE

        val process = processStart
        requireView().findViewById<TextView>(R.id.txt_progress).setText("0%")
        // The when has no else, so each job type needs its own title here; Ext and CleanExt insert
        // their extensions joined by ", ", for example a set of pdf and zip gives "pdf, zip".
        requireView().findViewById<TextView>(R.id.txt_title).setText(
            when (process) {
                is FilesProcessType.Ext -> {
                    resources.getString(R.string.process_screen_scanning_downloads)
                        .format(process.exts.joinToString(", "))
                }

                is FilesProcessType.Images -> resources.getString(R.string.process_screen_scanning_downloads_img)
                is FilesProcessType.Videos -> resources.getString(R.string.process_screen_scanning_downloads_video)
                is FilesProcessType.CleanExt -> resources.getString(R.string.process_screen_cleaning_downloads)
                    .format(process.exts.joinToString(", "))

                is FilesProcessType.CleanImages -> resources.getString(R.string.process_screen_cleaning_downloads_img)
                is FilesProcessType.CleanVideos -> resources.getString(R.string.process_screen_cleaning_downloads_video)
                is FilesProcessType.ScanAllImages -> resources.getString(R.string.process_screen_scanning_downloads_img)
                is FilesProcessType.ScanAllVideos -> resources.getString(R.string.process_screen_scanning_downloads_video)
                is FilesProcessType.ScanAllDownload -> "Scanning unused files"
                is FilesProcessType.CleanDownloads -> "Cleaning downloads from unused files"
                is FilesProcessType.Downloads -> "Scanning downloads"
                is FilesProcessType.VideosDuplicate -> resources.getString(R.string.process_screen_scanning_downloads_video_dupl)
                is FilesProcessType.CleanVideosDuplicate -> resources.getString(R.string.process_screen_cleaning_downloads_video_dupl)
                is FilesProcessType.CleanImagesDuplicate -> resources.getString(R.string.process_screen_cleaning_downloads_img_dupl)
                is FilesProcessType.ImagesDuplicate -> resources.getString(R.string.process_screen_scanning_downloads_img_dupl)
                is FilesProcessType.ScanAll -> resources.getString(R.string.v3_scanning_all_files)
            }
        )
        requireView().findViewById<LottieAnimationView>(R.id.lot_center_progress).progress = 0f
        requireView().findViewById<TextView>(R.id.txt_steps).setText(EMPTY_STRING)

        requireView().findViewById<TextView>(R.id.txt_secondary)
            .setText(getString(R.string.process_screen_files_files))
    }

    /**
     * Per-instance flag: the first failed check opens the permission screen, and a later failed
     * check, such as on returning from that screen without access, goes to options instead. It is
     * not saved in the instance state, so a recreated fragment starts over at false.
     */
    private var permisionsRequested = false
    private fun gotoPermissions() {
        if (permisionsRequested) {
            localRouter.gotoOptions()
        } else {
            permisionsRequested = true
            globalRouter.gotoPermissions()
        }
    }

    override fun onResume() {
        super.onResume()
        // With this feature on, only GRANTED starts the process and GRANTED_FAKE is treated as
        // missing access. With it off, both GRANTED and GRANTED_FAKE start it, and every other
        // state opens the permission screen once, as with the feature on.
        if (filePermissions11Enabled) {
            when (fileSystmAccessPermissions.state) {
                PermissionState.GRANTED -> {
                    startProcess()
                }
                PermissionState.NOT_GRANTED -> {
                    gotoPermissions()
                }

                PermissionState.BLOCKED -> {
                    gotoPermissions()
                }

                PermissionState.GRANTED_FAKE -> {
                    gotoPermissions()
                }
            }
        } else {
            if (PermissionState.GRANTED != fileSystmAccessPermissions.state &&
                PermissionState.GRANTED_FAKE != fileSystmAccessPermissions.state
            ) {
                gotoPermissions()
            } else {
                startProcess()
            }
        }
    }

    /**
     * Clearing output first means a resubscribe begins with an empty file list, not names from the
     * previous subscription.
     */
    private fun startProcess() {
        output.clear()
        // Reuse a still running process of the same type and extensions if there is one
        val opKey = OP_FILES + processStart.javaClass.name + processStart.exts
        val obs = if (cache.contains(opKey)) {
            cache.get(opKey)!!
        } else {
            // Starting a new process wipes every cached entry, not only opKey.
            cache.clear()
            startNewProcess()
        }
        // Written back even for a reused stream, so a later onResume finds it under the same key.
        cache.put(opKey, obs)


        requireView().findViewById<LottieAnimationView>(R.id.lot_center_progress).setAnimation("02_main_progress_bar_324px.json")

        requireView().findViewById<LottieAnimationView>(R.id.lot_rocket).visibility = View.GONE


        // Updates are moved to the main thread because every branch below touches views or
        // navigates.
        processDisposable = obs
                .observeOn(AndroidSchedulers.mainThread())
            .doOnComplete {
                // doOnComplete sits on this subscription's chain, so it only runs if the stream
                // completes while the fragment is subscribed.
                cache.put(opKey, null)
            }
            .subscribe { op ->
                if (op is FilesCleaner.CleanUpdate.Finish2 && processStart.let { it is FilesProcessType.ScanAllImages || it is FilesProcessType.ScanAllVideos || it is FilesProcessType.ScanAllDownload }) {
                    when (val process = processStart) {
                        is FilesProcessType.ScanAllImages,
                        is FilesProcessType.ScanAllVideos,
                        is FilesProcessType.ScanAllDownload -> localRouter.gotoResultScan(process)
                        else -> {

                        }
                    }
                } else if (op is FilesCleaner.CleanUpdate.Finish2 && processStart.let { it is FilesProcessType.ImagesDuplicate || it is FilesProcessType.VideosDuplicate }) {
                    when (val process = processStart) {
                        is FilesProcessType.ImagesDuplicate,
                        is FilesProcessType.VideosDuplicate -> {
                            // Only the outer list is counted here, so a single empty inner list is
                            // enough to open the file list.
                            if (op.files.size > 0) {
                                localRouter.gotoFilesList(process.exts)
                            } else {
                                localRouter.gotoResultClean(process)
                            }
                        }
                        else -> {}
                    }
                } else if (op is FilesCleaner.CleanUpdate.Finish2) {
                    // The clean types and Downloads get an immediate Finish2 with empty lists from
                    // startNewProcess. Downloads therefore flattens to 0 files and goes to the
                    // clean result. ScanAll falls into the else, so it navigates nowhere but still
                    // reaches the interstitial code below.
                    when (val process = processStart) {
                        is FilesProcessType.CleanExt -> localRouter.gotoResultClean(process)
                        is FilesProcessType.Ext,
                        is FilesProcessType.Downloads,
                        is FilesProcessType.Images,
                        is FilesProcessType.Videos -> {
                            // files is a list of lists and flatten counts every file: [[a], []]
                            // gives 1 and opens the list, while [[], []] gives 0 and shows the
                            // clean result.
                            if (op.files.flatten().size > 0) {
                                localRouter.gotoFilesList(process.exts)
                            } else {
                                localRouter.gotoResultClean(process)
                            }
                        }

                        is FilesProcessType.CleanVideosDuplicate,
                        is FilesProcessType.CleanImagesDuplicate,
                        is FilesProcessType.CleanDownloads,
                        is FilesProcessType.CleanImages,
                        is FilesProcessType.CleanVideos -> {
                            localRouter.gotoResultClean(process)
                        }
                        else -> {
                        }
                    }

                    // Sparse mode shows the interstitial only every other time
                    if (rc.getRemoteFeatures().contains(RemoteFeature.EnableSparseInter)){
                        // A missing or true value shows the ad and stores false; the next Finish2
                        // reads false, skips the ad and stores true. So null, then false, then
                        // true gives show, skip, show.
                        val value = showOtherInter.get() != false
                        showOtherInter.set(!value)
                        if (value)
                            interHelper.show(requireActivity())
                    } else {
                        interHelper.show(requireActivity())
                    }
                } else if (op is FilesCleaner.CleanUpdate.NewFile) {
                    // Update kinds other than NewFile and Finish2 are ignored.
                    handleProgress(op)
                }
            }
    }

    /**
     * Replaced on each startProcess and disposed in onPause.
     */
    private var processDisposable: Disposable? = null
    private var advDisposable: Disposable? = null


    override fun onPause() {
        super.onPause()
        // Only the subscriptions are dropped. The stream stays cached under opKey, so the next
        // onResume subscribes to it again through startProcess.
        processDisposable?.dispose()
        advDisposable?.dispose()
    }

    /**
     * Maps each job type to a FilesCleaner stream. Clean types and Downloads do no file work here
     * and emit one Finish2 with empty lists. Like initUI, the when has no else, so each new type
     * needs a branch.
     */
    private fun startNewProcess(): Observable<FilesCleaner.CleanUpdate> {
        return when (val process = processStart) {
            is FilesProcessType.Ext,
            is FilesProcessType.Videos,
            is FilesProcessType.Images -> {
                filesCleaner.scan(process.exts)
            }
            is FilesProcessType.CleanExt,
            is FilesProcessType.CleanImages,
            is FilesProcessType.CleanVideos,
            is FilesProcessType.CleanDownloads,
            is FilesProcessType.Downloads,
            is FilesProcessType.CleanImagesDuplicate,
            is FilesProcessType.CleanVideosDuplicate -> {
                Observable.just(FilesCleaner.CleanUpdate.Finish2(emptyList(), emptyList()))
            }
            is FilesProcessType.VideosDuplicate,
            is FilesProcessType.ImagesDuplicate -> {
                filesCleaner.duplicates(process.exts)
            }

            is FilesProcessType.ScanAllImages,
            is FilesProcessType.ScanAllVideos,
            is FilesProcessType.ScanAllDownload -> {
                filesCleaner.scanAll(process.exts)
            }
            is FilesProcessType.ScanAll -> filesCleaner.all()
        }

    }

    /**
     * Rolling buffer of the most recent file names shown under the progress.
     */
    private val output = ArrayList<String>()

    /**
     * Keeps the last five names with the newest at the bottom: when a sixth name arrives, the size
     * reaches 6 and the oldest is removed, leaving five.
     */
    private fun handleProgress(op: FilesCleaner.CleanUpdate.NewFile) {
        output.add(op.junkFile.name)
        if (output.size > 5) {
            output.removeAt(0)
        }

        val view = requireView().findViewById<TextView>(R.id.txt_steps)

        // Rebuilt on every update from the view's current height, so the gradient from opaque
        // white at the top to fully transparent at the bottom spans the text as laid out now.
        val shader: Shader = LinearGradient(
            0f,
            0f,
            0f,
            view.height.toFloat(),
            Color.parseColor("#FFFFFFFF"),
            Color.parseColor("#00FFFFFF"),
            Shader.TileMode.CLAMP,
        )


        view.paint.shader = shader
        view.setText(output.joinToString(separator = "\n"))



        requireView().findViewById<LottieAnimationView>(R.id.lot_center_progress).progress = op.progress
        // progress is a fraction from 0 to 1, and toInt truncates, so 0.437 shows as 43%.
        requireView().findViewById<TextView>(R.id.txt_progress).setText("${(op.progress * 100).toInt()}%")
    }

    /**
     * A new AdView is created and added to the adaptive container on each view creation, then
     * loadBanner receives both the view's activity and that container.
     */
    private fun loadAdaptiveAdv() {
        val adView = AdView(requireActivity())
        requireView().findViewById<FrameLayout>(R.id.adaptive_admob_container).addView(adView)

        adView.loadBanner(requireActivity(), requireView().findViewById<FrameLayout>(R.id.adaptive_admob_container), "ca-app-pub-0000000000000000/0000000000")

    }
}
