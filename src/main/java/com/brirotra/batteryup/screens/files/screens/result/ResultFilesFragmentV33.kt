/*
 * Shows the result screen after a files scan or clean step, and the FilesProcessType passed in the
 * arguments decides everything on it. onViewCreated fills a shared process layout: it hides the
 * step text and secondary icon, empties the progress ring and sets titles for that type. For the
 * three ScanAll steps it calls setupSizes, which reads lists from the app-wide InMemFilesList and
 * writes file counts and total sizes into two result rows. The continue button chains
 * ScanAllImages, then ScanAllVideos, then ScanAllDownload, then the options screen through the
 * activity's FilesProcessRouter, while back goes through the GlobalRouter. Create it through
 * instance(), so the type argument is there before any lazy property is read.
 */
package com.brirotra.batteryup.screens.files.screens.result

import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.brirotra.batteryup.App
import com.brirotra.batteryup.GlobalRouter
import com.brirotra.batteryup.LocaleHelper
import com.brirotra.batteryup.R
import com.brirotra.batteryup.analytic.entities.UserEvent
import com.brirotra.batteryup.screens.files.FilesProcessRouter
import com.brirotra.batteryup.screens.files.FilesProcessType
import com.brirotra.batteryup.screens.files.actions.FilesList
import com.brirotra.batteryup.screens.files.actions.InMemFilesList
import com.brirotra.batteryup.screens.files.actions.JunkFile
import com.brirotra.batteryup.screens.files.screens.bytesToHumanReadableSize
import com.brirotra.batteryup.utils.BackDelegate
import com.mikhaellopez.circularprogressbar.CircularProgressBar

/**
 * Implements BackDelegate so the host can pass the back press here; onBack always reports the
 * press as handled.
 */
class ResultFilesFragmentV33 : Fragment(), BackDelegate {

    /**
     * Read once, on first access; if the fragment was not built through instance() the argument is
     * null and the cast to a non-null type throws.
     */
    private val processType: FilesProcessType by lazy {
        arguments?.getSerializable(ARG_PROCESS_TYPE) as FilesProcessType
    }

    /**
     * Shared in-memory store of scan results; this fragment only reads it, in setupSizes.
     */
    private val inMemFilesList: InMemFilesList by lazy {
        App.instance.inMemFilesList
    }

    /**
     * The cast throws unless the host activity implements FilesProcessRouter; it is first resolved
     * on a continue click.
     */
    private val localRouter: FilesProcessRouter by lazy {
        requireActivity() as FilesProcessRouter
    }

    /**
     * Built lazily from the activity and used only by onBack.
     */
    private val globalRouter: GlobalRouter by lazy {
        App.instance.createRouter(requireActivity())
    }

    private val localeHelper by lazy { LocaleHelper(requireActivity()) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applied in onCreate so every getString call made later in onViewCreated uses the chosen
        // locale.
        localeHelper.setLocale()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflated without a parent, so the root's XML layout params are not applied against the
        // container.
        return inflater.inflate(R.layout.fragment_process_v3, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Shown for every type, though getResultText gives an empty string for the ScanAll types.
        requireView().findViewById<TextView>(R.id.txt_secondary).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.txt_secondary).text = getResultText()

        requireView().findViewById<TextView>(R.id.btn_continue).visibility = View.VISIBLE
        // Moves on to the next step of the full scan
        requireView().findViewById<TextView>(R.id.btn_continue).setOnClickListener {
            // Only the three ScanAll steps move forward; for every other type the click does
            // nothing.
            when (processType) {
                is FilesProcessType.ScanAllImages -> {
                    localRouter.gotoBefore(FilesProcessType.ScanAllVideos(2, 3))
                }

                is FilesProcessType.ScanAllVideos -> {
                    localRouter.gotoBefore(FilesProcessType.ScanAllDownload(3, 3))
                }

                is FilesProcessType.ScanAllDownload -> {
                    // The finish event is tracked only once the last step of the chain is done,
                    // just before the options screen opens.
                    App.instance.analytic.track(UserEvent.OnStartScanFinish())
                    localRouter.gotoOptions()
                }

                else -> {}
            }

        }

        requireView().findViewById<TextView>(R.id.txt_step).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.process_icon_secondary).visibility = View.GONE
        // The ring is reset to 0 of 100, so it shows empty on the result screen.
        requireView().findViewById<CircularProgressBar>(R.id.circular_progress).progressMax =
            100f
        requireView().findViewById<CircularProgressBar>(R.id.circular_progress).progress = 0f


        // For CleanExt the title lists the extensions joined by ", ", for example [pdf, doc]
        // becomes "pdf, doc"; for Ext the pattern is always filled with 0.
        if (processType is FilesProcessType.CleanExt) {
            requireView().findViewById<TextView>(R.id.txt_title).text =
                getString(R.string.process_screen_files_done)
                    .format(processType.exts.joinToString(", "))
        } else if (processType is FilesProcessType.Ext) {
            requireView().findViewById<TextView>(R.id.txt_title).text =
                getString(R.string.process_screen_files_patter)
                    .format(0)
        }

        // The three ScanAll branches set the same views and differ only in strings and icon, then
        // fill the two count rows through setupSizes.
        if (processType is FilesProcessType.ScanAllImages) {
            requireView().findViewById<TextView>(R.id.txt_res_title).text =
                getString(R.string.v3_image_files_found)
            requireView().findViewById<TextView>(R.id.txt_title).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.txt_title).text =
                getString(R.string.v3_scan_image_files_completed)

            requireView().findViewById<ImageView>(R.id.process_icon_main).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.process_icon_secondary).visibility =
                View.GONE
            requireView().findViewById<ImageView>(R.id.process_icon_main)
                .setImageResource(R.drawable.img_scan_v3)

            setupSizes(processType)
        } else if (processType is FilesProcessType.ScanAllVideos) {
            requireView().findViewById<TextView>(R.id.txt_res_title).text =
                getString(R.string.v3_video_files_found)
            requireView().findViewById<TextView>(R.id.txt_title).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.txt_title).text =
                getString(R.string.v3_scan_video_files_completed)

            requireView().findViewById<ImageView>(R.id.process_icon_main).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.process_icon_secondary).visibility =
                View.GONE
            requireView().findViewById<ImageView>(R.id.process_icon_main)
                .setImageResource(R.drawable.vid_scan_v3)

            setupSizes(processType)
        } else if (processType is FilesProcessType.ScanAllDownload) {
            requireView().findViewById<TextView>(R.id.txt_res_title).text =
                getString(R.string.v3_unused_files_found)
            requireView().findViewById<TextView>(R.id.txt_title).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.txt_title).text =
                getString(R.string.v3_scan_unused_files_completed)

            requireView().findViewById<ImageView>(R.id.process_icon_main).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.process_icon_secondary).visibility =
                View.GONE
            requireView().findViewById<ImageView>(R.id.process_icon_main)
                .setImageResource(R.drawable.unused_scan_v3)

            setupSizes(processType)
        }

        // Set last, so every process type gets the same button label.
        requireView().findViewById<TextView>(R.id.btn_continue).text = getString(R.string.v3_next_step)
    }

    /**
     * Builds two rows of count plus total size. For example, three images of 1000, 2000 and 500
     * bytes give a count of 3 and a sum of 3500.0 bytes, formatted as filesRes1.format(3) followed
     * by a space and the readable size.
     */
    fun setupSizes(processType: FilesProcessType) {
        var filesRes1: String = getString(R.string.v3_d_files_2)
        var filesRes2: String = getString(R.string.v3_d_duplicate)

        // Only the download step swaps in the APK and download labels; images and videos share the
        // files and duplicate labels.
        val isDownload = processType is FilesProcessType.ScanAllDownload

        if (isDownload) {
            filesRes1 = getString(R.string.v3_d_apk_files)
            filesRes2 = getString(R.string.v3_d_download_files)
        }

        // One span object is applied to both rows.
        val yellowColor = ForegroundColorSpan(Color.parseColor("#FAFF00"))

        // Each list is flattened from nested groups into one list of JunkFile before counting.
        val data: Pair<List<JunkFile>?, List<JunkFile>?> = if (processType is FilesProcessType.ScanAllImages) {
            val allImages = inMemFilesList.loadList(FilesList.ALL_IMAGES)?.flatten()
            val dupImages = inMemFilesList.loadList(FilesList.DUPL_IMAGES)?.flatten()

            Pair(allImages, dupImages)
        } else if (processType is FilesProcessType.ScanAllVideos) {
            val allVideos = inMemFilesList.loadList(FilesList.ALL_VIDEOS)?.flatten()
            val dupVideos = inMemFilesList.loadList(FilesList.DUPL_VIDEOS)?.flatten()

            Pair(allVideos, dupVideos)
        } else if (isDownload) {
            val apkFile = inMemFilesList.loadList(FilesList.APK)?.flatten()
            val unusedFiled = inMemFilesList.loadList(FilesList.UNUSED)?.flatten()

            Pair(apkFile, unusedFiled)
        } else {
            // Any other process type throws, so this method is only meant for the three ScanAll
            // types.
            throw Exception("Unexpected ")
        }

        val firstList = data.first
        val secondList = data.second

        // A list that was never stored counts as zero files and 0.0 bytes.
        val firstRes1Count = firstList?.size ?: 0
        // Summed as Double because bytesToHumanReadableSize is called on the Double total.
        val firstRes1Size = firstList?.sumOf { it.sizeInBytes.toDouble() } ?: 0.0

        val secondRes2Count = secondList?.size ?: 0
        val secondRes2Size = secondList?.sumOf { it.sizeInBytes.toDouble() } ?: 0.0

        val firstRes1 =
            filesRes1.format(firstRes1Count) + " " + firstRes1Size.bytesToHumanReadableSize()
        val secondRes2 =
            filesRes2.format(secondRes2Count) + " " + secondRes2Size.bytesToHumanReadableSize()

        // Highlight the size part after the count text
        val firstSpannable =
            SpannableString(firstRes1).apply {
                // The span starts at the length of the formatted count text, which is the prefix
                // of firstRes1, so only the space and the size are coloured. For example, if the
                // count text has 7 characters, the span runs from 7 to the end.
                // EXCLUSIVE_INCLUSIVE lets text appended at the end take the colour.
                setSpan(
                    yellowColor,
                    filesRes1.format(firstRes1Count).length,
                    firstRes1.length,
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE
                )
            }

        val secondSpannable =
            SpannableString(secondRes2).apply {
                // The same prefix-length rule is used for the second row.
                setSpan(
                    yellowColor,
                    filesRes2.format(secondRes2Count).length,
                    secondRes2.length,
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE
                )
            }

        // Views are looked up again on each call, so this must run after the view exists.
        requireView().findViewById<TextView>(R.id.txt_res_1).text = firstSpannable
        requireView().findViewById<TextView>(R.id.txt_res_2).text = secondSpannable
    }

    /**
     * Used as an expression, this when must cover every listed subtype, so a new FilesProcessType
     * subtype must be added here before it compiles. Clean types get the cleaning-done text, scan
     * types get the scan-done text, and ScanAll types get an empty string.
     */
    fun getResultText(): String {
        return when (processType) {
            is FilesProcessType.CleanExt,
            is FilesProcessType.CleanImages,
            is FilesProcessType.CleanImagesDuplicate,
            is FilesProcessType.CleanDownloads,
            is FilesProcessType.CleanVideosDuplicate,
            is FilesProcessType.CleanVideos -> {
                getString(R.string.process_screen_files_cleaning_is_done)
            }

            is FilesProcessType.Ext,
            is FilesProcessType.Images,
            is FilesProcessType.ImagesDuplicate,
            is FilesProcessType.Videos,
            is FilesProcessType.Downloads,
            is FilesProcessType.VideosDuplicate -> {
                getString(R.string.process_screen_files_scan_is_done)
            }

            is FilesProcessType.ScanAll,
            is FilesProcessType.ScanAllImages,
            is FilesProcessType.ScanAllVideos,
            is FilesProcessType.ScanAllDownload -> {""}
        }
    }

    companion object {
        private const val ARG_PROCESS_TYPE = "process_type"

        /**
         * The only path that stores the process type; the type must be Serializable to go into the
         * Bundle.
         */
        fun instance(process: FilesProcessType): ResultFilesFragmentV33 {
            return ResultFilesFragmentV33().apply {
                arguments = Bundle().apply {
                    putSerializable(ARG_PROCESS_TYPE, process)
                }
            }
        }
    }

    /**
     * During the chained full scan, back returns to the start screen; after any single scan or
     * clean it returns to options. It returns true so the host treats the press as consumed.
     */
    override fun onBack(): Boolean {
        if (processType is FilesProcessType.ScanAllVideos || processType is FilesProcessType.ScanAllImages || processType is FilesProcessType.ScanAllDownload) {
            globalRouter.gotoStart()
        } else {
            globalRouter.gotoOptions()
        }

        return true
    }
}
