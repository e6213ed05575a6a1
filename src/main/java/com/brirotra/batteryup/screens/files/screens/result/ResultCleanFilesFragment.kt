/*
 * Shows the result screen for a file cleanup or scan, picking its layout from the process type
 * passed in the arguments and from remote config flags. Each onStart rebuilds the views through
 * initUI. For cleanup types under the new layout, it may run a timed Rx animation that counts up
 * the removed and free sizes and then swaps the centre animations for a done icon. It may also
 * offer up to two next cleanup steps, ranked by the size of each cached file list and skipping
 * lists already processed. The main-thread timer and the animation chain are kept in two
 * Disposable fields and disposed in onPause and onStop.
 */
package com.brirotra.batteryup.screens.files.screens.result

import android.animation.Animator
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import com.airbnb.lottie.LottieAnimationView
import com.brirotra.batteryup.App
import com.brirotra.batteryup.LocaleHelper
import com.brirotra.batteryup.R
import com.brirotra.batteryup.screens.CustomTypefaceSpan
import com.brirotra.batteryup.screens.files.FilesProcessRouter
import com.brirotra.batteryup.screens.files.FilesProcessType
import com.brirotra.batteryup.screens.files.FilesProgressProvider
import com.brirotra.batteryup.screens.files.addAnimationEndListener
import com.brirotra.batteryup.screens.files.actions.FilesList
import com.brirotra.batteryup.screens.files.managers.FileSystemManager
import com.brirotra.batteryup.screens.files.screens.bytesToHumanReadableSize
import com.brirotra.batteryup.utils.BackDelegate
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import kotlin.math.min

/**
 * Implements BackDelegate so the host can hand back presses to onBack, which sends the user to the
 * options screen.
 */
class ResultCleanFilesFragment : Fragment(), BackDelegate {

    /**
     * Reads the process type that instance() stored; the cast to a non-null type fails if the
     * fragment was created without that argument.
     */
    private val processType by lazy {
        arguments?.getSerializable(ARG_PROCESS_TYPE) as FilesProcessType
    }

    /**
     * The host activity must implement FilesProcessRouter, or the cast throws on first use, which
     * happens when a continue button is clicked or back is pressed.
     */
    private val localRouter by lazy {
        requireActivity() as FilesProcessRouter
    }

    /**
     * Router built by the App for the host activity; next-step clicks use it to finish the current
     * flow and start a new process.
     */
    private val globalRouter by lazy {
        App.instance.createRouter(requireActivity())
    }

    private val localeHelper: LocaleHelper by lazy {
        LocaleHelper(requireActivity())
    }

    /**
     * App-wide in-memory file lists read by formatRes, getBestOptions and setupAnimatedUI to count
     * files and sum their sizes.
     */
    private val inMemFilesList by lazy {
        App.instance.inMemFilesList
    }

    private val fileSystemManager by lazy {
        FileSystemManager(requireContext())
    }

    private val filesProgressProvider: FilesProgressProvider by lazy {
        App.instance.filesProgressProvider
    }

    /**
     * This flag and the three below come from App.instance.rc and are read once per fragment
     * instance, on first access.
     */
    private val newResultUI: Boolean by lazy {
        App.instance.rc.getConfig().newResultUI
    }

    private val animateResultFF: Boolean by lazy {
        App.instance.rc.getConfig().animateResult
    }

    private val showContinueButton: Boolean by lazy {
        App.instance.rc.getConfig().showContinueButton
    }

    /**
     * Upper bound on next-step suggestions; zero or less hides both slots, and with only two slots
     * any value above two still shows at most two.
     */
    private val showNextSteps: Int by lazy {
        App.instance.rc.getConfig().showNextSteps
    }

    private val firstStart: Boolean = true

    /**
     * Handle for the onResume reveal timer, disposed in onPause so the callback does not touch the
     * view after the fragment pauses.
     */
    var firstStartDisposable: Disposable? = null
    /**
     * Handle for the merged animation chain started by setupAnimatedUI.
     */
    var animatedDisposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applies the locale before onCreateView inflates the layout, so strings loaded later
        // resolve in that locale.
        localeHelper.setLocale()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_process_v2, null)
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so each view is reset to its starting state and the chosen branch
        // is set up again after the fragment returns from the background.
        initUI()
    }

    override fun onResume() {
        super.onResume()
        if (firstStart) {
            // Content stays hidden for 300 ms, then the timer's callback on the main thread makes
            // it visible.
            requireView().findViewById<ConstraintLayout>(R.id.content).visibility = View.INVISIBLE
            firstStartDisposable = Completable.timer(300, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    requireView().findViewById<ConstraintLayout>(R.id.content).visibility = View.VISIBLE
                }
        } else {
            requireView().findViewById<ConstraintLayout>(R.id.content).visibility = View.VISIBLE
        }
    }

    override fun onPause() {
        super.onPause()
        firstStartDisposable?.dispose()
    }

    /**
     * The animated result started by onStart stops here; the next onStart starts it again.
     */
    override fun onStop() {
        super.onStop()
        animatedDisposable?.dispose()
    }

    private fun initUI() {
        // Shared setup for every process type; the when below then picks which bottom layout and
        // texts appear.
        requireView().findViewById<TextView>(R.id.txt_secondary).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.btn_continue).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.btn_continue).apply {
            // Both continue buttons route back to the options screen, the same target as onBack.
            setOnClickListener { localRouter.gotoOptions() }
        }
        requireView().findViewById<LottieAnimationView>(R.id.lot_rocket).apply {
            visibility = View.GONE
        }

        // Progress 1F holds the progress animation on its final frame instead of playing it.
        requireView().findViewById<LottieAnimationView>(R.id.lot_center_progress).apply {
            scaleX = 1f
            scaleY = 1f
            visibility = View.VISIBLE
            progress = 1F
        }

        // Plays the result animation at half speed; setupAnimatedUI may later shrink it away.
        requireView().findViewById<LottieAnimationView>(R.id.lot_center_result).apply {
            scaleX = 1f
            scaleY = 1f
            visibility = View.VISIBLE
            speed = 0.5f
            playAnimation()
            addAnimationEndListener {
            }
        }

        requireView().findViewById<ImageView>(R.id.img_done).apply {
            visibility = View.GONE; scaleX = 1f; scaleY = 1f
        }

        // Cleanup types get the result layout; scan-only types get the older bottom layout with
        // zero counts.
        when (processType) {
            is FilesProcessType.CleanExt,
            is FilesProcessType.CleanImages,
            is FilesProcessType.CleanDownloads,
            is FilesProcessType.CleanVideos,
            is FilesProcessType.CleanVideosDuplicate,
            is FilesProcessType.CleanImagesDuplicate -> {
                // New layout: bottom_layout_2 replaces bottom_layout, and its content depends on
                // the three config flags below.
                if (newResultUI) {
                    requireView().findViewById<ConstraintLayout>(R.id.bottom_layout).visibility = View.GONE
                    requireView().findViewById<ConstraintLayout>(R.id.bottom_layout_2).visibility = View.VISIBLE

                    requireView().findViewById<TextView>(R.id.txt_title).text =
                        getString(R.string.res_deletion_completed)

                    requireView().findViewById<TextView>(R.id.btn_continue_2).apply {
                        setOnClickListener { localRouter.gotoOptions() }
                    }

                    // Without the animated flag, both result rows stay hidden and the screen shows
                    // only the title and next steps.
                    if (animateResultFF) {
                        setupAnimatedUI()
                    } else {
                        requireView().findViewById<View>(R.id.l_res_1).visibility = View.GONE
                        requireView().findViewById<View>(R.id.l_res_2).visibility = View.GONE
                    }

                    if (showContinueButton) {
                        requireView().findViewById<TextView>(R.id.btn_continue_2).visibility = View.VISIBLE
                    } else {
                        requireView().findViewById<TextView>(R.id.btn_continue_2).visibility = View.GONE
                    }

                    // Suggestions come from all known lists sorted by cached size, with lists
                    // already in the progress set removed.
                    if (showNextSteps > 0) {
                        val allOptions = getBestOptions()
                        val progress = getProgress()
                        // Membership uses getProgress, which maps finished process types back to
                        // FilesList values.
                        val nextOptions = allOptions.filter { option ->
                            option !in progress
                        }
                        // Takes at most showNextSteps items; for example, a limit of 3 with 2
                        // remaining options takes both, and a limit of 1 takes only the largest.
                        val bestOptions = nextOptions.subList(0, min(showNextSteps, nextOptions.size))
                        // Both slots are hidden first, so a slot with no option to fill it stays
                        // hidden.
                        requireView().findViewById<ConstraintLayout>(R.id.bottom_layout_2).findViewById<View>(R.id.inc_next_1).visibility = View.GONE
                        requireView().findViewById<ConstraintLayout>(R.id.bottom_layout_2).findViewById<View>(R.id.inc_next_2).visibility = View.GONE
                        bestOptions.getOrNull(0)?.let { next ->
                            setupNextStep(requireView().findViewById<ConstraintLayout>(R.id.bottom_layout_2).findViewById(R.id.inc_next_1), next)
                        }
                        bestOptions.getOrNull(1)?.let { next ->
                            setupNextStep(requireView().findViewById<ConstraintLayout>(R.id.bottom_layout_2).findViewById(R.id.inc_next_2), next)
                        }
                    } else {
                        requireView().findViewById<ConstraintLayout>(R.id.bottom_layout_2).findViewById<View>(R.id.inc_next_1).visibility = View.GONE
                        requireView().findViewById<ConstraintLayout>(R.id.bottom_layout_2).findViewById<View>(R.id.inc_next_2).visibility = View.GONE
                    }
                } else {
                    requireView().findViewById<ConstraintLayout>(R.id.bottom_layout).visibility = View.VISIBLE
                    requireView().findViewById<ConstraintLayout>(R.id.bottom_layout_2).visibility = View.GONE
                    // Old layout: the title joins the process extensions, so a set of "apk" and
                    // "obb" yields "apk, obb" as the format argument.
                    requireView().findViewById<TextView>(R.id.txt_title).text =
                        String.format(getString(R.string.process_screen_files_done), processType.exts.joinToString(", "))
                    requireView().findViewById<TextView>(R.id.txt_secondary).text =
                        getString(R.string.process_screen_files_cleaning_is_done)
                }
            }
            is FilesProcessType.Ext,
            is FilesProcessType.ImagesDuplicate,
            is FilesProcessType.VideosDuplicate,
            is FilesProcessType.Images,
            is FilesProcessType.Downloads,
            is FilesProcessType.Videos -> {
                requireView().findViewById<ConstraintLayout>(R.id.bottom_layout).visibility = View.VISIBLE
                requireView().findViewById<ConstraintLayout>(R.id.bottom_layout_2).visibility = View.GONE
                // Scan types show a fixed count of 0 and the literal ", 0 MB" appended to the
                // formatted title.
                requireView().findViewById<TextView>(R.id.txt_title).text =
                    String.format(getString(R.string.process_screen_files_patter), 0) + ", 0 MB"
                requireView().findViewById<TextView>(R.id.txt_secondary).text =
                    getString(R.string.process_screen_files_scan_is_done)
            }
            else -> throw Exception("Unexpected")
        }
    }

    /**
     * Builds the set of file lists whose process types appear in filesProgressProvider, so
     * getBestOptions results can exclude them.
     */
    private fun getProgress(): Set<FilesList> {
        return mutableSetOf<FilesList>().apply {
           filesProgressProvider.allProgress().forEach {progressType ->
               when {
                   progressType is FilesProcessType.Ext -> {
                       // An Ext process counts only when its extension set equals exactly {"apk"};
                       // any other set, even one containing "apk", adds nothing.
                       if (progressType.exts == setOf("apk")) add(FilesList.APK)
                   }
                   progressType is FilesProcessType.Downloads -> {
                       add(FilesList.UNUSED)
                   }
                   progressType is FilesProcessType.Videos -> {
                       add(FilesList.ALL_VIDEOS)
                   }
                   progressType is FilesProcessType.VideosDuplicate -> {
                       add(FilesList.DUPL_VIDEOS)
                   }
                   progressType is FilesProcessType.Images -> {
                       add(FilesList.ALL_IMAGES)
                   }
                   progressType is FilesProcessType.ImagesDuplicate -> {
                       add(FilesList.DUPL_IMAGES)
                   }
               }
           }
        }
    }

    /**
     * Fills one next-step card: click action, description with size and count, colour, title and
     * icon all keyed by the option.
     */
    private fun setupNextStep(stepView: View, option: FilesList) {
        stepView.setOnClickListener {
            // Finishes the current router target before starting the new process, so the result
            // screen does not remain underneath.
            globalRouter.finish()
            globalRouter.gotoProcess(
                when (option) {
                    FilesList.ALL_IMAGES -> FilesProcessType.Images()
                    FilesList.DUPL_IMAGES -> FilesProcessType.ImagesDuplicate()
                    FilesList.ALL_VIDEOS -> FilesProcessType.Videos()
                    FilesList.DUPL_VIDEOS -> FilesProcessType.VideosDuplicate()
                    FilesList.UNUSED -> FilesProcessType.Downloads()
                    FilesList.APK -> FilesProcessType.Ext(setOf("apk"))
                    else -> FilesProcessType.Images()
                }
            )
        }
        stepView.visibility = View.VISIBLE
        stepView.findViewById<TextView>(R.id.txt_action_description).text = formatRes(option)
        // In this and the two mappings below, ALL_IMAGES and any unlisted value share the image
        // colour, title and icon through the else branch.
        stepView.findViewById<View>(R.id.view_top_block).setBackgroundColor(
            stepView.resources.getColor(
                when (option) {
                    FilesList.DUPL_IMAGES -> R.color.cn_clean_dup_img
                    FilesList.ALL_VIDEOS -> R.color.cn_clean_vid
                    FilesList.DUPL_VIDEOS -> R.color.cn_clean_dup_vid
                    FilesList.UNUSED -> R.color.cn_clean_dwn
                    FilesList.APK -> R.color.cn_clean_apk
                    else -> R.color.cn_clean_img
                }
            )
        )

        stepView.findViewById<TextView>(R.id.txt_action).setText(
            when (option) {
                FilesList.DUPL_IMAGES -> R.string.options_screen_img_dupl_option_title
                FilesList.ALL_VIDEOS -> R.string.options_screen_video_option_title
                FilesList.DUPL_VIDEOS -> R.string.options_screen_vid_dupl_option_title
                FilesList.UNUSED -> R.string.options_screen_dwn_option_title
                FilesList.APK -> R.string.options_screen_apk_option_title
                else -> R.string.options_screen_img_option_title
            }
        )

        stepView.findViewById<ImageView>(R.id.img_action).setImageResource(
            when (option) {
                FilesList.DUPL_IMAGES -> R.drawable.cn_clean_duplicate_image_files
                FilesList.ALL_VIDEOS -> R.drawable.cn_clean_video_files
                FilesList.DUPL_VIDEOS -> R.drawable.cn_clean_duplicate_video_files
                FilesList.UNUSED -> R.drawable.cn_clean_dwn_files
                FilesList.APK -> R.drawable.cn_clean_apk_files
                else -> R.drawable.cn_cleancn_imagecn_files
            }
        )
    }

    /**
     * Builds a two-line text: a fixed prefix, then the total size followed by the formatted file
     * count, with only the size part enlarged and set in the semibold font.
     */
    private fun formatRes(filesList: FilesList): SpannableString {
        val context = requireContext()
        // loadList gives nested lists, flattened here; a null list yields a count of 0 and a size
        // of 0.0.
        val files = inMemFilesList.loadList(filesList)?.flatten()
        val count = files?.count() ?: 0
        val size = files?.sumOf { it.sizeInBytes.toDouble() } ?: 0.0

        val prefix = context.getString(R.string.v3_free_up_disk_space) + "\n"
        val text = bytesToHumanReadableSize(size) + context.getString(R.string.v3_d_files).format(count)

        // Span bounds cover just the size text; if the prefix with its newline is 20 chars and the
        // size reads "1.5 MB", the span runs from 20 to 26.
        val firstIndex = prefix.length
        val lastIndex = prefix.length + bytesToHumanReadableSize(size).length

        val fontSizeSpan = RelativeSizeSpan(1.14F)
        val customFont = ResourcesCompat.getFont(context, R.font.rubik_semibold)
        val customTypefaceSpan = CustomTypefaceSpan(customFont!!)

        val spannableString = SpannableString("$prefix$text")
        spannableString.setSpan(fontSizeSpan, firstIndex, lastIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableString.setSpan(customTypefaceSpan, firstIndex, lastIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return spannableString
    }

    /**
     * Ranks the six suggestible lists by total cached size, largest first; lists with no data sum
     * to 0.0 and sink to the end.
     */
    private fun getBestOptions(): List<FilesList> {
        return listOf(
            FilesList.ALL_IMAGES,
            FilesList.DUPL_IMAGES,
            FilesList.ALL_VIDEOS,
            FilesList.DUPL_VIDEOS,
            FilesList.UNUSED,
            FilesList.APK,
        ).map { files ->
            files to (inMemFilesList.loadList(files)?.flatten()?.sumOf { it.sizeInBytes.toDouble() } ?: 0.0)
        }.sortedByDescending {
            // sortedByDescending is stable, so lists with equal sizes keep the listing order
            // above, for example images before APK when both are 0.0.
            it.second
        }.map { it.first }
    }

    /**
     * Starts three staggered chains at once: the removed-size row at 0 ms, the free-size row at
     * 4000 ms, and the done icon swap at 8000 ms.
     */
    private fun setupAnimatedUI() {
        requireView().findViewById<View>(R.id.l_res_1).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.l_res_2).visibility = View.VISIBLE

        // Removed amount is the summed size of the TO_DELETE list, or 0.0 if that list is absent.
        val size1 = inMemFilesList.loadList(FilesList.TO_DELETE)?.flatten()?.sumOf { it.sizeInBytes.toDouble() } ?: 0.0
        // Free amount comes from the available field of FileSystemManager's memory size.
        val size2 = fileSystemManager.getMemorySize().avaialbe

        requireView().findViewById<View>(R.id.l_res_1).apply {
            // Rows start fully transparent; showWithAnimation fades them in.
            alpha = 0f
        }
        requireView().findViewById<View>(R.id.l_res_1).findViewById<TextView>(R.id.txt_res_title).apply {
            text = getString(R.string.res_removed)
        }
        requireView().findViewById<View>(R.id.l_res_1).findViewById<TextView>(R.id.txt_res).apply {
            // Shows a dash until the first interval tick writes a size.
            text = "-"
        }

        requireView().findViewById<View>(R.id.l_res_2).apply {
            alpha = 0f
        }
        requireView().findViewById<View>(R.id.l_res_2).findViewById<TextView>(R.id.txt_res_title).apply {
            text = getString(R.string.res_free)
        }
        requireView().findViewById<View>(R.id.l_res_2).findViewById<TextView>(R.id.txt_res).apply {
            text = "-"
        }

        requireView().findViewById<LottieAnimationView>(R.id.lot_center_progress).visibility = View.VISIBLE
        requireView().findViewById<LottieAnimationView>(R.id.lot_center_result).visibility = View.VISIBLE

        // The shown sizes count up from zero over the first 50 ticks
        val completable1 = requireView().findViewById<View>(R.id.l_res_1).showWithAnimation()
            .andThen(
                Observable.interval(60L, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext {
                        // Ticks run from 0 every 60 ms; with size1 of 100 MB, tick 25 shows 50 MB
                        // and tick 50 shows the full 100 MB. Later ticks change nothing, and the
                        // interval keeps running until the chain is disposed.
                        if (50 >= it) {
                            val bytesToHumanReadableSize = bytesToHumanReadableSize(size1 * it / 50)
                            requireView().findViewById<View>(R.id.l_res_1).findViewById<TextView>(R.id.txt_res_title).apply {
                                text = getString(R.string.res_removed)
                            }
                            requireView().findViewById<View>(R.id.l_res_1).findViewById<TextView>(R.id.txt_res).apply {
                                text = bytesToHumanReadableSize
                            }
                        }
                    }
            ).ignoreElements()

        // The first row needs 500 ms of fade plus about 3060 ms to reach tick 50, so a 4000 ms
        // delay lets it finish before the second row appears.
        val completable2 = Completable.timer(4000L, TimeUnit.MILLISECONDS)
            .andThen(
                requireView().findViewById<View>(R.id.l_res_2).showWithAnimation()
                    .andThen(
                        Observable.interval(60L, TimeUnit.MILLISECONDS)
                            .subscribeOn(Schedulers.computation())
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnNext {
                                if (50 >= it) {
                                    val bytesToHumanReadableSize = bytesToHumanReadableSize(size2 * it / 50)
                                    requireView().findViewById<View>(R.id.l_res_2).findViewById<TextView>(R.id.txt_res_title).apply {
                                        text = getString(R.string.res_free)
                                    }
                                    requireView().findViewById<View>(R.id.l_res_2).findViewById<TextView>(R.id.txt_res).apply {
                                        text = bytesToHumanReadableSize
                                    }
                                }
                            }
                    )
            )
            .ignoreElements()

        // The second row's count ends near 4000 + 500 + 3060 = 7560 ms, so at 8000 ms both centre
        // animations shrink together, then the done icon grows in.
        val completable3 = Completable.timer(8000L, TimeUnit.MILLISECONDS)
            .andThen(
                Completable.mergeArray(
                    requireView().findViewById<LottieAnimationView>(R.id.lot_center_result).hideWithSize(),
                    requireView().findViewById<LottieAnimationView>(R.id.lot_center_progress).hideWithSize()
                )
            ).andThen(
                requireView().findViewById<ImageView>(R.id.img_done).showWithSize()
            )

        // mergeArray subscribes to all three chains at the same moment; only their timers create
        // the stagger.
        animatedDisposable = Completable.mergeArray(
            completable1, completable2, completable3
        ).subscribe()
    }

    /**
     * Returning true marks the back press as handled after routing to options.
     */
    override fun onBack(): Boolean {
        localRouter.gotoOptions()
        return true
    }

    companion object {

        private const val ARG_PROCESS_TYPE = "process_type"

        /**
         * Stores the process type in the arguments bundle, where the processType property reads it
         * back lazily.
         */
        fun instance(process: FilesProcessType): ResultCleanFilesFragment {
            val fragment = ResultCleanFilesFragment()
            val args = Bundle()
            args.putSerializable(ARG_PROCESS_TYPE, process)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Fades the view from transparent to opaque over 500 ms; subscribing on the main thread keeps
     * the view work on the UI thread.
     */
    private fun View.showWithAnimation(): Completable {
        return Completable.create { emitter ->
            this.apply {
                alpha = 0f
                visibility = View.VISIBLE
                animate()
                    .alpha(1f)
                    .setDuration(500)
                    .setListener(object : Animator.AnimatorListener {
                        override fun onAnimationRepeat(animation: Animator) {}
                        override fun onAnimationEnd(animation: Animator) {
                            // Only the end callback completes the emitter, so the next step in an
                            // andThen chain waits for the fade to end.
                            emitter.onComplete()
                        }
                        override fun onAnimationCancel(animation: Animator) {}
                        override fun onAnimationStart(animation: Animator) {}
                    })
            }
        }
            .subscribeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Shrinks the view from full scale to zero over 200 ms at a linear rate, completing when the
     * animator ends.
     */
    private fun View.hideWithSize(): Completable {
        return Completable.create { emitter ->
            this.apply {
                scaleX = 1.0f
                scaleY = 1.0f
                animate()
                    .scaleX(0f)
                    .scaleY(0f)
                    .setDuration(200)
                    .setInterpolator(LinearInterpolator())
                    .setListener(object : Animator.AnimatorListener {
                        override fun onAnimationRepeat(animation: Animator) {}
                        override fun onAnimationEnd(animation: Animator) {
                            emitter.onComplete()
                        }
                        override fun onAnimationCancel(animation: Animator) {}
                        override fun onAnimationStart(animation: Animator) {}
                    })
            }
        }
            .subscribeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Grows the view from zero to full scale over 300 ms; the overshoot interpolator briefly
     * passes full size before settling.
     */
    private fun View.showWithSize(): Completable {
        return Completable.create { emitter ->
            this.apply {
                scaleX = 0.0f
                scaleY = 0.0f
                visibility = View.VISIBLE
                animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(300)
                    .setInterpolator(OvershootInterpolator())
                    .setListener(object : Animator.AnimatorListener {
                        override fun onAnimationRepeat(animation: Animator) {}
                        override fun onAnimationEnd(animation: Animator) {
                            emitter.onComplete()
                        }
                        override fun onAnimationCancel(animation: Animator) {}
                        override fun onAnimationStart(animation: Animator) {}
                    })
            }
        }
            .subscribeOn(AndroidSchedulers.mainThread())
    }
}
