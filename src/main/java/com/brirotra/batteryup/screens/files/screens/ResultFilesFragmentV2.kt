/*
 * Shows the result screen after a files process. The screen reads the process type from its
 * arguments, which must be set by instance(). CleanExt gets a "done" title and "cleaning is done"
 * text, and Ext gets a "not found" title and "scan is done" text. Both titles list the extensions.
 * The screen shows the progress animation at its last frame, plays the result animation, and sends
 * the user on through the host activity's router.
 */
package com.brirotra.batteryup.screens.files.screens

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
import com.brirotra.batteryup.screens.files.actions.JunkFile
import com.brirotra.batteryup.utils.BackDelegate

class ResultFilesFragmentV2 : Fragment(), BackDelegate {

    /**
     * Read lazily from the Bundle written by instance(); the cast throws if the argument is
     * missing or of another type.
     */
    private val processType by lazy { arguments?.getSerializable(ARG_PROCESS_TYPE) as FilesProcessType }
    /**
     * The host activity must implement FilesProcessRouter, or the cast throws on first use.
     */
    private val localRouter: FilesProcessRouter by lazy { requireActivity() as FilesProcessRouter }
    private val localeHelper: LocaleHelper by lazy { LocaleHelper(requireActivity()) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs in onCreate, so it comes before onCreateView inflates the layout and before any
        // getString call here.
        localeHelper.setLocale()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_process_v2, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The text comes from getResultText, which is empty for types other than CleanExt and Ext.
        requireView().findViewById<TextView>(R.id.txt_secondary).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.txt_secondary).text = getResultText()
        requireView().findViewById<TextView>(R.id.btn_continue).visibility = View.VISIBLE
        // Continue hands navigation to the host activity rather than to this fragment.
        requireView().findViewById<TextView>(R.id.btn_continue).setOnClickListener { localRouter.gotoOptions() }
        requireView().findViewById<LottieAnimationView>(R.id.lot_rocket).visibility = View.GONE
        // Setting progress to 1f shows the progress animation frozen at its final frame rather
        // than playing it.
        requireView().findViewById<LottieAnimationView>(R.id.lot_center_progress).run {
            visibility = View.VISIBLE
            progress = 1f
        }
        requireView().findViewById<LottieAnimationView>(R.id.lot_center_result).apply {
            visibility = View.VISIBLE
            speed = 0.5f
            playAnimation()
            addAnimationEndListener { }
        }

        // For exts ["apk", "tmp"] the format argument becomes "apk, tmp"; any other type keeps the
        // title from the layout.
        when (val process = processType) {
            is FilesProcessType.CleanExt -> requireView().findViewById<TextView>(R.id.txt_title).text =
                String.format(
                    getString(R.string.process_screen_files_done),
                    process.exts.joinToString(", "),
                )

            is FilesProcessType.Ext -> requireView().findViewById<TextView>(R.id.txt_title).text =
                String.format(
                    getString(R.string.process_screen_files_not_found),
                    process.exts.joinToString(", "),
                )
            else -> {}
        }
    }


    /**
     * Only CleanExt and Ext have a result text; any other type gets an empty string.
     */
    fun getResultText() = when (processType) {
        is FilesProcessType.CleanExt -> getString(R.string.process_screen_files_cleaning_is_done)
        is FilesProcessType.Ext -> getString(R.string.process_screen_files_scan_is_done)
        else -> ""
    }

    override fun onBack() = true

    companion object {

        private const val ARG_PROCESS_TYPE = "process_type"

        /**
         * FilesProcessType must be Serializable for putSerializable; only the process type is
         * stored in the arguments.
         */
        fun instance(process: FilesProcessType, files: List<JunkFile>) = ResultFilesFragmentV2().apply {

            val args = Bundle()
            args.putSerializable(ARG_PROCESS_TYPE, process)
            arguments = args
        }
    }
}
