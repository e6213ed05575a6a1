/*
 * Shows the finished state of a file scan or clean run, based on the FilesProcessType passed in
 * its arguments. The fragment is built through instance, which stores the type in a Bundle.
 * processType reads that type back lazily on first use. onViewCreated sets up a shared process
 * layout: it hides the rocket animation, holds the progress animation at its end, plays the result
 * animation and fills the texts for the given type. The continue button and back navigation both
 * ask the host activity, cast to FilesProcessRouter, to go to options.
 */
package com.brirotra.batteryup.screens.files.screens.result

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.airbnb.lottie.LottieAnimationView
import com.brirotra.batteryup.LocaleHelper
import com.brirotra.batteryup.R
import com.brirotra.batteryup.screens.files.FilesProcessRouter
import com.brirotra.batteryup.screens.files.FilesProcessType
import com.brirotra.batteryup.screens.files.addAnimationEndListener
import com.brirotra.batteryup.utils.BackDelegate

class ResultFilesFragmentV22 : Fragment(), BackDelegate {

    companion object {
        private const val ARG_PROCESS_TYPE = "process_type"

        /**
         * Fragments must be created this way so that processType can find its argument, since the
         * default constructor leaves arguments empty.
         */
        fun instance(process: FilesProcessType): ResultFilesFragmentV22 = ResultFilesFragmentV22().apply {
            arguments = Bundle().apply {
                putSerializable(ARG_PROCESS_TYPE, process)
            }
        }
    }

    /**
     * If the argument is missing, the null result fails the cast to the non-null type and throws
     * on first access.
     */
    private val processType: FilesProcessType by lazy { arguments?.getSerializable(ARG_PROCESS_TYPE) as FilesProcessType }
    /**
     * Throws if the fragment is detached, or if the host activity does not implement
     * FilesProcessRouter.
     */
    private val localRouter: FilesProcessRouter by lazy { requireActivity() as FilesProcessRouter }
    private val localeHelper by lazy { LocaleHelper(requireActivity()) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before the view is inflated and before any getString call in onViewCreated.
        localeHelper.setLocale()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Passing null as the parent means the container's layout params are not applied to the
        // inflated root.
        return inflater.inflate(R.layout.fragment_process_v2, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.txt_secondary).run {
            visibility = View.VISIBLE
            text = getResultText()
        }
        requireView().findViewById<TextView>(R.id.btn_continue).run {
            visibility = View.VISIBLE
            setOnClickListener {
                localRouter.gotoOptions()
            }
        }
        requireView().findViewById<LottieAnimationView>(R.id.lot_rocket).run {
            visibility = View.GONE
        }
        requireView().findViewById<LottieAnimationView>(R.id.lot_center_progress).run {
            visibility = View.VISIBLE
            // A progress of 1f shows the last frame, so this animation appears already complete.
            progress = 1f
        }
        requireView().findViewById<LottieAnimationView>(R.id.lot_center_result).run {
            visibility = View.VISIBLE
            // Half speed makes the result animation play for twice its normal length.
            speed = 0.5f
            playAnimation()
            addAnimationEndListener {}
        }

        // Only CleanExt and the six scan types listed below set the title; for every other type
        // the title keeps its layout text.
        when (val process = processType) {
            is FilesProcessType.CleanExt -> {
                requireView().findViewById<TextView>(R.id.txt_title).run {
                    // Example: exts of jpg and png are joined as "jpg, png" and placed into the
                    // done string.
                    text = String.format(
                        getString(R.string.process_screen_files_done),
                        process.exts.joinToString(separator = ", ")
                    )
                }
            }
            is FilesProcessType.Ext,
            is FilesProcessType.ImagesDuplicate, is FilesProcessType.VideosDuplicate,
            is FilesProcessType.Images, is FilesProcessType.Downloads,
            is FilesProcessType.Videos,
            -> {
                requireView().findViewById<TextView>(R.id.txt_title).run {
                    // The count is always formatted as 0, and the size suffix is always ", 0 MB".
                    text = String.format(getString(R.string.process_screen_files_patter), 0) + ", 0 " + "MB"
                }
            }
            else -> {}
        }
    }

    /**
     * Scan types get the scan text and clean types the cleaning text; ScanAll types get an empty
     * string.
     */
    fun getResultText() = when (processType) {
        is FilesProcessType.Ext -> getString(R.string.process_screen_files_scan_is_done)
        is FilesProcessType.CleanExt -> getString(R.string.process_screen_files_cleaning_is_done)
        is FilesProcessType.Images -> getString(R.string.process_screen_files_scan_is_done)
        is FilesProcessType.CleanImages -> getString(R.string.process_screen_files_cleaning_is_done)
        is FilesProcessType.Downloads -> getString(R.string.process_screen_files_scan_is_done)
        is FilesProcessType.Videos -> getString(R.string.process_screen_files_scan_is_done)
        is FilesProcessType.CleanVideos -> getString(R.string.process_screen_files_cleaning_is_done)
        is FilesProcessType.CleanImagesDuplicate -> getString(R.string.process_screen_files_cleaning_is_done)
        is FilesProcessType.CleanVideosDuplicate -> getString(R.string.process_screen_files_cleaning_is_done)
        is FilesProcessType.ImagesDuplicate -> getString(R.string.process_screen_files_scan_is_done)
        is FilesProcessType.VideosDuplicate -> getString(R.string.process_screen_files_scan_is_done)
        is FilesProcessType.ScanAllImages -> ""
        is FilesProcessType.ScanAllVideos -> ""
        is FilesProcessType.ScanAllDownload -> ""
        is FilesProcessType.ScanAll -> ""
        is FilesProcessType.CleanDownloads -> getString(R.string.process_screen_files_cleaning_is_done)
    }

    /**
     * Routes the same way as the continue button and always returns true.
     */
    override fun onBack(): Boolean {
        localRouter.gotoOptions()
        return true
    }
}
