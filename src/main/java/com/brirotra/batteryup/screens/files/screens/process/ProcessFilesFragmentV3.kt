/*
 * Runs one file scan or cleanup chosen by a FilesProcessType argument, shows its live progress,
 * then stores the results in the app's in-memory file lists and routes to the next screen. On each
 * resume, onResume checks file-system access and either routes to permissions or calls
 * startProcess. startProcess takes a shared observable from the app-wide RxObservableCache, or
 * builds one through startNewProcess, and subscribes on the main thread. NewFile updates go to
 * handleProgress, and a Finish2 update is turned into saved lists, navigation and possibly an
 * interstitial. onPause ends the subscription, while the cached observable stays in the shared
 * cache so a later resume can attach to it again.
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
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.brirotra.batteryup.App
import com.brirotra.batteryup.LocaleHelper
import com.brirotra.batteryup.R
import com.brirotra.batteryup.RemoteFeature
import com.brirotra.batteryup.ad.loadBanner
import com.brirotra.batteryup.ad.base.AdvIntersticial
import com.brirotra.batteryup.permissions.files.PermissionState
import com.brirotra.batteryup.rc.RemoteConfig
import com.brirotra.batteryup.screens.files.FilesProcessRouter
import com.brirotra.batteryup.screens.files.FilesProcessType
import com.brirotra.batteryup.screens.files.FilesProgressProvider
import com.brirotra.batteryup.screens.files.actions.FilesCleaner
import com.brirotra.batteryup.screens.files.actions.FilesList
import com.brirotra.batteryup.screens.files.actions.InMemFilesList
import com.brirotra.batteryup.screens.files.actions.JunkFile
import com.brirotra.batteryup.screens.files.screens.list.toFilesList
import com.brirotra.batteryup.utils.BackDelegate
import com.brirotra.batteryup.utils.RxObservableCache
import com.brirotra.batteryup.utils.EMPTY_STRING
import com.brirotra.batteryup.values.BoolValue
import com.qualavan.newc.adv.interstitial.AdmobInterHelper
import com.google.android.gms.ads.AdView
import com.mikhaellopez.circularprogressbar.CircularProgressBar
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * Implements BackDelegate so the host can hand back presses to onBack, which always reports them
 * as handled.
 */
class ProcessFilesFragmentV3 : Fragment(), BackDelegate {

    companion object {

        /**
         * Bundle key under which the process type is stored, so the type must be Serializable.
         */
        private const val ARG_FILES_PROCESS_TYPE = "files_process_type"
        /**
         * Prefix of the key used to find this screen's run in the shared cache.
         */
        private const val OP_FILES = "op_scan"

        /**
         * Builds the fragment for any process type by putting it into the arguments bundle that
         * processStart reads back.
         */
        fun instance(process: FilesProcessType): ProcessFilesFragmentV3 {
            return ProcessFilesFragmentV3().apply {
                arguments = Bundle().apply {
                    putSerializable(ARG_FILES_PROCESS_TYPE, process)
                }
            }
        }

        /**
         * Shortcut that wraps a set of extensions in FilesProcessType.CleanExt, which starts a
         * cleanup of those extensions.
         */
        fun instance(exts: Set<String>): ProcessFilesFragmentV3 {
            return ProcessFilesFragmentV3().apply {
                arguments = Bundle().apply {
                    putSerializable(ARG_FILES_PROCESS_TYPE, FilesProcessType.CleanExt(exts))
                }
            }
        }

    }

    /**
     * Read once from the arguments; the cast throws if the fragment was created without an
     * argument under ARG_FILES_PROCESS_TYPE.
     */
    private val processStart: FilesProcessType by lazy {
        arguments?.getSerializable(ARG_FILES_PROCESS_TYPE) as FilesProcessType
    }

    /**
     * Files handed to the cleaner for the Clean* types: the saved list that matches processStart
     * through toFilesList, with a missing list treated as empty and all groups flattened into one
     * list.
     */
    private val files: List<JunkFile> by lazy {
        App.instance.inMemFilesList.loadList(processStart.toFilesList()).orEmpty().flatMap { it }
    }


    private val fileSystmAccessPermissions by lazy {
        App.instance.getFileSystmAccessPermissions(requireActivity())
    }
    /**
     * The host activity must implement FilesProcessRouter, otherwise this cast throws on first
     * use.
     */
    private val localRouter: FilesProcessRouter by lazy { requireActivity() as FilesProcessRouter }
    private val globalRouter by lazy { App.instance.createRouter(requireActivity()) }
    /**
     * Taken when the fragment is constructed rather than lazily, so a run stored here outlives
     * this fragment instance.
     */
    private val cache: RxObservableCache = App.instance.cache

    private val rc: RemoteConfig by lazy { App.instance.rc }

    /**
     * Remote switch that picks which permission rules onResume applies.
     */
    private val filePermissions11Enabled: Boolean by lazy {
        App.instance.rc.getRemoteFeatures().contains(
            RemoteFeature.EnableFilePermissions11
        )
    }

    private val interHelper: AdmobInterHelper by lazy {
        App.instance.advModule.getAdvInterHelper2(AdvIntersticial.OTHER)
    }
    /**
     * Shared flag that handleInter flips to space out interstitials when sparse mode is on.
     */
    private val showOtherInter: BoolValue by lazy { App.instance.showOtherInter }

    private val filesCleaner: FilesCleaner by lazy {
        FilesCleaner(
            requireContext(),
            App.instance.inMemFilesList
        )
    }
    private val inMemFilesList: InMemFilesList by lazy { App.instance.inMemFilesList }

    private val cleanHandler by lazy { App.instance.cleanHandler }

    private val localeHelper by lazy { LocaleHelper(requireActivity()) }

    private val filesProgressProvider: FilesProgressProvider by lazy { App.instance.filesProgressProvider }

    /**
     * When true, onBack blocks leaving the screen and only shows a toast.
     */
    private val disableBackForScan by lazy { App.instance.rc.getConfig().disableBackForScan }

    /**
     * Rolling window of the most recent file names shown under the progress ring.
     */
    private val output = arrayListOf<String>()

    /**
     * Subscription to the current run, which is replaced on each startProcess and disposed in
     * onPause.
     */
    private var processDisposable: Disposable? = null
    private var advDisposable: Disposable? = null
    /**
     * Set on the first trip to the permission screen, so that a second refusal sends the user to
     * the options screen instead of asking again.
     */
    private var permisionsRequested: Boolean = false

    /**
     * The locale is applied before the view is inflated so the strings resolve in the chosen
     * language.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        localeHelper.setLocale()
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_process_v3, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The UI is reset to its starting state before the banner container is filled.
        initUI()

        requireView().findViewById<AdView>(R.id.admob_ad_view).visibility = View.GONE

        loadAdaptiveAdv()
    }

    /**
     * Puts the screen into its "in progress" state: 0%, result and continue button hidden, and a
     * title and icon chosen from processStart. The title when covers every listed type. For the
     * two extension types the list is joined into the format string, so CleanExt with "apk" and
     * "log" fills the placeholder with "apk, log".
     */
    private fun initUI() {
        requireView().findViewById<TextView>(R.id.txt_progress).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.btn_continue).visibility = View.GONE
        requireView().findViewById<ConstraintLayout>(R.id.cl_result).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.txt_step).visibility = View.GONE

        requireView().findViewById<TextView>(R.id.txt_progress).text = "0%"

        requireView().findViewById<TextView>(R.id.txt_title).text = when (processStart) {
            is FilesProcessType.ScanAllVideos -> {
                resources.getString(R.string.process_screen_scanning_downloads_video)
            }
            is FilesProcessType.Videos -> {
                resources.getString(R.string.process_screen_scanning_downloads_video)
            }
            is FilesProcessType.VideosDuplicate -> {
                resources.getString(R.string.process_screen_scanning_downloads_video_dupl)
            }
            is FilesProcessType.CleanVideos -> {
                resources.getString(R.string.process_screen_cleaning_downloads_video)
            }
            is FilesProcessType.CleanVideosDuplicate -> {
                resources.getString(R.string.process_screen_cleaning_downloads_video_dupl)
            }
            is FilesProcessType.ScanAllImages -> {
                resources.getString(R.string.process_screen_scanning_downloads_img)
            }
            is FilesProcessType.Images -> {
                resources.getString(R.string.process_screen_scanning_downloads_img)
            }
            is FilesProcessType.ImagesDuplicate -> {
                resources.getString(R.string.process_screen_scanning_downloads_img_dupl)
            }
            is FilesProcessType.CleanImages -> {
                resources.getString(R.string.process_screen_cleaning_downloads_img)
            }
            is FilesProcessType.CleanImagesDuplicate -> {
                resources.getString(R.string.process_screen_cleaning_downloads_img_dupl)
            }
            is FilesProcessType.CleanExt -> {
                String.format(
                    resources.getString(R.string.process_screen_cleaning_downloads),
                    processStart.exts.joinToString(", ")
                )
            }
            is FilesProcessType.CleanDownloads -> {
                getString(R.string.v3_cleaning_downloads)
            }
            is FilesProcessType.Downloads -> {
                getString(R.string.v3_scanning_downloads)
            }
            is FilesProcessType.Ext -> {
                String.format(
                    resources.getString(R.string.process_screen_scanning_downloads),
                    processStart.exts.joinToString(", ")
                )
            }
            is FilesProcessType.ScanAllDownload -> {
                getString(R.string.v3_scanning_unused_files)
            }

            is FilesProcessType.ScanAll -> {
                getString(R.string.v3_scanning_all_files)
            }
        }

        // In every branch the main icon is hidden and the secondary one shown; only the drawable
        // differs: video types, image types, and all other types.
        when (processStart) {
            is FilesProcessType.ScanAllVideos, is FilesProcessType.Videos, is FilesProcessType.VideosDuplicate, is FilesProcessType.CleanVideos, is FilesProcessType.CleanVideosDuplicate -> {
                requireView().findViewById<ImageView>(R.id.process_icon_main).visibility =
                    View.GONE
                requireView().findViewById<ImageView>(R.id.process_icon_secondary).visibility =
                    View.VISIBLE
                requireView().findViewById<ImageView>(R.id.process_icon_secondary)
                    .setImageResource(R.drawable.vid_scan_v3)
            }
            is FilesProcessType.ScanAllImages, is FilesProcessType.Images, is FilesProcessType.ImagesDuplicate, is FilesProcessType.CleanImages, is FilesProcessType.CleanImagesDuplicate -> {
                requireView().findViewById<ImageView>(R.id.process_icon_main).visibility =
                    View.GONE
                requireView().findViewById<ImageView>(R.id.process_icon_secondary).visibility =
                    View.VISIBLE
                requireView().findViewById<ImageView>(R.id.process_icon_secondary)
                    .setImageResource(R.drawable.img_scan_v3)
            }
            else -> {
                requireView().findViewById<ImageView>(R.id.process_icon_main).visibility =
                    View.GONE
                requireView().findViewById<ImageView>(R.id.process_icon_secondary).visibility =
                    View.VISIBLE
                requireView().findViewById<ImageView>(R.id.process_icon_secondary)
                    .setImageResource(R.drawable.unused_scan_v3)
            }
        }


        // The names list starts empty and is filled by handleProgress.
        requireView().findViewById<TextView>(R.id.txt_steps).text = EMPTY_STRING
        requireView().findViewById<TextView>(R.id.txt_secondary).text = getString(
            R.string.process_screen_files_files
        )

    }

    /**
     * The first call opens the global permission screen. Because onResume runs again on return, a
     * second call means access is still missing and goes to the options screen.
     */
    private fun gotoPermissions() {
        if (permisionsRequested) {
            localRouter.gotoOptions()
        } else {
            permisionsRequested = true
            globalRouter.gotoPermissions()
        }
    }

    /**
     * The permission check runs on every resume, so the process also starts again after returning
     * from the permission screen. With the remote feature on, GRANTED_FAKE counts as not granted
     * and unknown states do nothing. With it off, both GRANTED and GRANTED_FAKE start the process
     * and any other state routes to permissions.
     */
    override fun onResume() {
        super.onResume()

        if (filePermissions11Enabled) {
            when (fileSystmAccessPermissions.state) {
                PermissionState.GRANTED -> {
                    startProcess()
                }
                PermissionState.NOT_GRANTED, PermissionState.BLOCKED, PermissionState.GRANTED_FAKE -> {
                    gotoPermissions()
                }
                else -> {
                    // Other states: nothing to do.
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
     * Asks the shared clean handler to refresh the home-screen widget after a run finishes.
     */
    fun updateWidget() {
        cleanHandler.handleWidget()
    }

    /**
     * Attaches this screen to the run for processStart and reacts to its updates. The visible list
     * of names is reset first, because a reused cached run replays its updates from the start.
     */
    private fun startProcess() {
        output.clear()
        // The key joins the prefix, the type's class name and the extensions' string form, so two
        // runs of the same type with different extensions get different keys.
        val opKey = OP_FILES + processStart.javaClass.name + processStart.exts

        // The cache holds at most one run, under a key of the type and its extensions. An
        // unfinished run is reused only for the same key. Only a new run clears the whole cache
        // before it starts.
        processDisposable = (
                if (cache.contains(opKey))
                    cache.get(opKey)!!
                else
                    cache.clear().let { startNewProcess() })
            .also { cache.put(opKey, it) }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnComplete {
                // When the run completes, the entry for its key is overwritten with null.
                cache.put(opKey, null)
            }
            .subscribe { value ->

                when (value) {
                    is FilesCleaner.CleanUpdate.Finish2 -> {
                        // Each finished type decides what to save and where to go next. Scan-all
                        // types store both the full and the grouped result and show the scan
                        // result. Single scans go to the file list when anything was found, and
                        // otherwise record progress and show the clean result.
                        updateWidget()
                        when (processStart) {
                            is FilesProcessType.ScanAllImages -> {
                                updateWidget()

                                // allFiles is a single group, so it is wrapped in a list to match
                                // the grouped shape that saveList takes.
                                inMemFilesList.saveList(FilesList.ALL_IMAGES, listOf(value.allFiles))

                                inMemFilesList.saveList(
                                    FilesList.DUPL_IMAGES,
                                    value.files
                                )

                                localRouter.gotoResultScan(
                                    processStart
                                )
                            }
                            is FilesProcessType.ScanAllVideos -> {
                                updateWidget()

                                inMemFilesList.saveList(FilesList.ALL_VIDEOS, listOf(value.allFiles))

                                inMemFilesList.saveList(
                                    FilesList.DUPL_VIDEOS,
                                    value.files
                                )

                                localRouter.gotoResultScan(
                                    processStart
                                )
                            }
                            is FilesProcessType.ScanAllDownload -> {
                                updateWidget()
                                // The unused-files scan stores its full result under UNUSED and
                                // its grouped files under APK.
                                inMemFilesList.saveList(FilesList.UNUSED, listOf(value.allFiles))

                                inMemFilesList.saveList(
                                    FilesList.APK,
                                    value.files
                                )
                                localRouter.gotoResultScan(
                                    processStart
                                )
                            }
                            is FilesProcessType.ImagesDuplicate -> {
                                updateWidget()

                                inMemFilesList.saveList(
                                    FilesList.DUPL_IMAGES,
                                    value.files
                                )
                                // flatten counts files across all groups, so a result made only of
                                // empty groups counts as nothing found.
                                if (value.files.flatten().size > 0)
                                    localRouter.gotoFilesList(processStart.exts)
                                else {
                                    saveProgress(processStart)
                                    localRouter.gotoResultClean(processStart)
                                }
                            }
                            is FilesProcessType.VideosDuplicate -> {
                                updateWidget()

                                inMemFilesList.saveList(
                                    FilesList.DUPL_VIDEOS,
                                    value.files
                                )
                                if (value.files.flatten().size > 0)
                                    localRouter.gotoFilesList(processStart.exts)
                                else {
                                    saveProgress(processStart)

                                    localRouter.gotoResultClean(processStart)
                                }
                            }
                            is FilesProcessType.CleanExt,
                            is FilesProcessType.CleanImages,
                            is FilesProcessType.CleanDownloads,
                            is FilesProcessType.CleanVideos,
                            is FilesProcessType.CleanVideosDuplicate,
                            is FilesProcessType.CleanImagesDuplicate -> {
                                updateWidget()

                                // Cleanup types have already pruned the deleted files from the
                                // saved lists in startNewProcess, so here they only route to the
                                // result and offer an interstitial.
                                localRouter.gotoResultClean(processStart)
                                handleInter()
                            }
                            is FilesProcessType.Ext -> {
                                updateWidget()

                                // For an extension scan the grouped result is saved under APK only
                                // when it holds at least one file.
                                if (value.files.flatten().size > 0) {
                                    inMemFilesList.saveList(
                                        FilesList.APK,
                                        value.files
                                    )
                                    localRouter.gotoFilesList(processStart.exts)
                                } else {
                                    saveProgress(processStart)
                                    localRouter.gotoResultClean(processStart)
                                }
                                // The interstitial is requested after navigation, whichever branch
                                // was taken.
                                handleInter()
                            }
                            is FilesProcessType.Downloads -> {
                                updateWidget()

                                // For a downloads scan the grouped result is saved under UNUSED
                                // only when it holds at least one file.
                                if (value.files.flatten().size > 0) {
                                    inMemFilesList.saveList(
                                        FilesList.UNUSED,
                                        value.files
                                    )
                                    localRouter.gotoFilesList(processStart.exts)
                                } else {
                                    saveProgress(processStart)
                                    localRouter.gotoResultClean(processStart)
                                }
                                handleInter()
                            }
                            is FilesProcessType.Images -> {
                                updateWidget()

                                inMemFilesList.saveList(
                                    FilesList.ALL_IMAGES,
                                    value.files
                                )

                                if (value.files.flatten().size > 0)
                                    localRouter.gotoFilesList(processStart.exts)
                                else {
                                    saveProgress(processStart)
                                    localRouter.gotoResultClean(processStart)
                                }
                                handleInter()
                            }
                            is FilesProcessType.Videos -> {
                                updateWidget()

                                inMemFilesList.saveList(
                                    FilesList.ALL_VIDEOS,
                                    value.files
                                )

                                if (value.files.flatten().size > 0)
                                    localRouter.gotoFilesList(processStart.exts)
                                else {
                                    saveProgress(processStart)
                                    localRouter.gotoResultClean(processStart)

                                }
                                handleInter()
                            }
                            is FilesProcessType.ScanAll -> {
                                // The full scan saves no list here; it only routes to the scan
                                // result and offers an interstitial.
                                updateWidget()

                                localRouter.gotoResultScan(
                                    processStart
                                )
                                handleInter()
                            }
                        }
                    }
                    is FilesCleaner.CleanUpdate.NewFile -> {
                        // Progress updates come many times before the single Finish2 and only
                        // redraw the progress area.
                        handleProgress(value)
                    }
                }

            }
    }

    /**
     * Records that this process type was completed, used when a scan found nothing to clean.
     */
    fun saveProgress(type: FilesProcessType) {
        filesProgressProvider.addProgress(type)
    }

    /**
     * Shows the "other" interstitial and returns whether it was asked to show. With sparse mode
     * on, calls alternate: a missing stored value counts as true, so the first call shows and
     * stores false, the next one skips and stores true. Without sparse mode every call shows.
     */
    private fun handleInter(): Boolean {
        return if (rc.getRemoteFeatures().contains(RemoteFeature.EnableSparseInter)) {
            val showInter = showOtherInter.get() ?: true
            showOtherInter.set(!showInter)
            if (showInter) {
                interHelper.show(requireActivity())
                true
            } else {
                false
            }
        } else {
            interHelper.show(requireActivity())
            true
        }
    }

    /**
     * Disposing only detaches this screen. The run was built with cache(), which in RxJava keeps
     * the source running after its subscribers leave, so a later resume can attach to the same
     * run.
     */
    override fun onPause() {
        super.onPause()
        processDisposable?.dispose()
        advDisposable?.dispose()
    }

    /**
     * Maps the process type to the matching FilesCleaner operation. Scan types only read, while
     * the Clean* types delete the files in files and then prune them from every saved list so that
     * other screens stop showing them.
     */
    private fun startNewProcess(): Observable<FilesCleaner.CleanUpdate> {
        val result = when (processStart) {
            is FilesProcessType.ScanAllImages -> filesCleaner.scanAll(processStart.exts)
            is FilesProcessType.ScanAllVideos -> filesCleaner.scanAll(processStart.exts)
            is FilesProcessType.ScanAllDownload -> filesCleaner.scanUnused()
            is FilesProcessType.ImagesDuplicate -> filesCleaner.duplicates(processStart.exts)
            is FilesProcessType.VideosDuplicate -> filesCleaner.duplicates(processStart.exts)
            is FilesProcessType.ScanAll -> filesCleaner.all()

            is FilesProcessType.Ext -> filesCleaner.scan(processStart.exts)
            is FilesProcessType.Downloads -> filesCleaner.scanDownloads()
            is FilesProcessType.Images -> filesCleaner.scan(processStart.exts)
            is FilesProcessType.Videos -> filesCleaner.scan(processStart.exts)

            is FilesProcessType.CleanExt,
            is FilesProcessType.CleanImages,
            is FilesProcessType.CleanDownloads,
            is FilesProcessType.CleanVideos,
            is FilesProcessType.CleanVideosDuplicate,
            is FilesProcessType.CleanImagesDuplicate -> {
                filesCleaner.clean(files)
                    .doOnNext { update ->
                        val deleted = files.map { it.fullPath }.toSet()
                        // Every list that can hold files from a scan, so a deleted path cannot
                        // remain in any of them.
                        val keys = setOf(
                            FilesList.APK,
                            FilesList.UNUSED,
                            FilesList.DUPL_VIDEOS,
                            FilesList.ALL_VIDEOS,
                            FilesList.DUPL_IMAGES,
                            FilesList.ALL_IMAGES
                        )

                        // Pruning waits for Finish2 so it runs once, after all deletions have been
                        // reported.
                        if (update is FilesCleaner.CleanUpdate.Finish2) {
                            keys.forEach { key ->
                                inMemFilesList.saveList(key, inMemFilesList.loadList(key)
                                    .orEmpty().map {
                                        // Each group keeps only files whose path is not in the
                                        // deleted set. Empty groups stay in the non-duplicate
                                        // lists.
                                        it.filter { file ->
                                            file.fullPath !in deleted
                                        }
                                    }
                                    .filterNot {
                                        (key == FilesList.DUPL_VIDEOS || key == FilesList.DUPL_IMAGES) && it.size <= 1
                                    })
                            }
                        }
                    }
            }
        }
        // Work runs on the io scheduler, and cache() replays every past update to later
        // subscribers, so a re-attached screen replays progress and still receives Finish2 if the
        // run has already ended.
        return result.subscribeOn(Schedulers.io()).cache()
    }

    /**
     * Shows the latest file names and the percentage for one progress update. The progress value
     * is treated as a fraction from 0 to 1: 0.42 sets the ring to 42 of 100 and the label to
     * "42%". toInt truncates, so 0.999 shows "99%".
     */
    private fun handleProgress(cleanUpdate: FilesCleaner.CleanUpdate.NewFile) {
        output.add(cleanUpdate.junkFile.name)

        // Keeps at most five names: the sixth name added pushes out the oldest one.
        if (output.size > 5) {
            output.removeAt(0)
        }

        // A vertical gradient from opaque white at the top to fully transparent white at the
        // view's bottom edge makes the older names fade out. It is rebuilt on each update using
        // the view's current height.
        val shader: Shader = LinearGradient(
            0f,
            0f,
            0f,
            requireView().findViewById<TextView>(R.id.txt_steps).height.toFloat(),
            Color.parseColor("#FFFFFFFF"),
            Color.parseColor("#00FFFFFF"),
            Shader.TileMode.CLAMP
        )
        requireView().findViewById<TextView>(R.id.txt_steps).paint.shader =
            shader // set the shader

        requireView().findViewById<TextView>(R.id.txt_steps).text =
            output.joinToString(separator = "\n")
        // The maximum is set on each update so the scale always matches the times-100 value below.
        requireView().findViewById<CircularProgressBar>(R.id.circular_progress)
            .progressMax = 100f
        requireView().findViewById<CircularProgressBar>(R.id.circular_progress)
            .progress = cleanUpdate.progress * 100f

        requireView().findViewById<TextView>(R.id.txt_progress).text =
            "${(100 * cleanUpdate.progress).toInt()}%"
    }

    /**
     * Creates a banner view, adds it to the adaptive container and asks loadBanner to fill it,
     * replacing the fixed banner that onViewCreated hides.
     */
    private fun loadAdaptiveAdv() {
        val adView = AdView(requireActivity())

        requireView().findViewById<FrameLayout>(R.id.adaptive_admob_container).addView(adView)

        adView.loadBanner(
            activity = requireActivity(),
            container = requireView().findViewById(R.id.adaptive_admob_container),
            adaptiveId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
        )
    }

    /**
     * The back press is always consumed. When back is allowed, the scan-all types return to the
     * start screen and every other type returns to options; when it is disabled, only a toast is
     * shown and the screen stays.
     */
    override fun onBack(): Boolean {
        if (!disableBackForScan) {
            when (processStart) {
                is FilesProcessType.ScanAllVideos, is FilesProcessType.ScanAllImages, is FilesProcessType.ScanAllDownload -> {
                    globalRouter.gotoStart()
                }
                else -> {
                    globalRouter.gotoOptions()
                }
            }
        } else {
            Toast.makeText(requireContext(), getString(R.string.scan_toast), Toast.LENGTH_SHORT)
                .show()
        }
        return true
    }
}
