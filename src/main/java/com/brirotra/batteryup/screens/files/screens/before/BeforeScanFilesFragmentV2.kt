/*
 * Shows the screen that comes before one step of the scan-all flow: a title, a step counter, an
 * icon and an explanatory line chosen by the FilesProcessType passed in the arguments. The type is
 * read once, lazily, from the Bundle written by instance(), and every later branch (texts, icon,
 * continue button, back handling) switches on it. The three ScanAll step types get the full step
 * screen and continue into their scan; any other type only gets the continue button and leads back
 * to the options. Views are looked up again on each access rather than cached.
 */
package com.brirotra.batteryup.screens.files.screens.before

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.brirotra.batteryup.App
import com.brirotra.batteryup.GlobalRouter
import com.brirotra.batteryup.LocaleHelper
import com.brirotra.batteryup.R
import com.brirotra.batteryup.screens.files.FilesProcessRouter
import com.brirotra.batteryup.screens.files.FilesProcessType
import com.brirotra.batteryup.utils.BackDelegate

class BeforeScanFilesFragmentV2 : Fragment(), BackDelegate {

    companion object {

        private const val ARG_PROCESS_TYPE = "process_type"

        /**
         * Stores the type as a Serializable so it survives fragment recreation; the fragment must
         * be built here, because processType expects this argument to exist.
         */
        fun instance(process: FilesProcessType): BeforeScanFilesFragmentV2 {
            val fragment = BeforeScanFilesFragmentV2()
            fragment.arguments = Bundle().apply {
                putSerializable(ARG_PROCESS_TYPE, process)
            }
            return fragment
        }
    }

    private val processType by lazy {
        // Without the argument the value is null, and the cast to the non-null type throws on
        // first access.
        arguments?.getSerializable(ARG_PROCESS_TYPE) as FilesProcessType
    }

    private val localRouter by lazy {
        // The host activity must implement FilesProcessRouter, or this cast throws; being lazy, it
        // is only evaluated after the fragment is attached.
        requireActivity() as FilesProcessRouter
    }

    private val globalRouter: GlobalRouter by lazy {
        App.instance.createRouter(requireActivity())
    }


    private val localeHelper by lazy {
        LocaleHelper(requireActivity())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before onCreateView, so the locale is applied before any getString call on this
        // screen.
        localeHelper.setLocale()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_process_v3, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // For non-ScanAll types getResultText returns an empty string, so the line is shown but
        // blank.
        requireView().findViewById<TextView>(R.id.txt_secondary).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.txt_secondary).text = getResultText()
        requireView().findViewById<TextView>(R.id.btn_continue).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.btn_continue).setOnClickListener {
            // The three ScanAll step types start their own scan with the same type object; every
            // other type returns to the options.
            when (processType) {
                is FilesProcessType.ScanAllImages -> {
                    localRouter.gotoProcess(processType)
                }
                is FilesProcessType.ScanAllVideos -> {
                    localRouter.gotoProcess(processType)
                }
                is FilesProcessType.ScanAllDownload -> {
                    localRouter.gotoProcess(processType)
                }
                else -> {
                    localRouter.gotoOptions()
                }
            }

        }

        // The result block in the shared layout is not used on the pre-scan screen.
        requireView().findViewById<ConstraintLayout>(R.id.cl_result).visibility = View.GONE


        // processType is a delegated property, so Kotlin cannot smart-cast it; the local copy lets
        // the branches below read step and allSteps.
        val process = processType
        requireView().findViewById<TextView>(R.id.btn_continue).text = getString(R.string.v3_before)
        if (process is FilesProcessType.ScanAllVideos) {
            requireView().findViewById<TextView>(R.id.txt_title).text =
                getString(R.string.v3_before_scan_video)
            // Fills the format string with step first and allSteps second, for example 2 and 3 for
            // the second of three steps.
            requireView().findViewById<TextView>(R.id.txt_step).text = String.format(
                getString(R.string.v3_before_step),
                process.step,
                process.allSteps
            )
            requireView().findViewById<ImageView>(R.id.process_icon_main).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.process_icon_secondary).visibility =
                View.GONE
            // Only the main icon is used here; the secondary one stays hidden.
            requireView().findViewById<ImageView>(R.id.process_icon_main)
                .setImageResource(R.drawable.vid_scan_v3)

        } else if (process is FilesProcessType.ScanAllImages) {
            requireView().findViewById<TextView>(R.id.txt_title).text =
                getString(R.string.v3_before_scan_image)
            requireView().findViewById<TextView>(R.id.txt_step).text = String.format(
                getString(R.string.v3_before_step),
                process.step,
                process.allSteps
            )
            requireView().findViewById<ImageView>(R.id.process_icon_main).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.process_icon_secondary).visibility =
                View.GONE
            requireView().findViewById<ImageView>(R.id.process_icon_main)
                .setImageResource(R.drawable.img_scan_v3)

        } else if (process is FilesProcessType.ScanAllDownload) {
            requireView().findViewById<TextView>(R.id.txt_title).text =
                getString(R.string.v3_before_scan_unused)
            requireView().findViewById<TextView>(R.id.txt_step).text = String.format(
                getString(R.string.v3_before_step),
                process.step,
                process.allSteps
            )
            requireView().findViewById<ImageView>(R.id.process_icon_main).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.process_icon_secondary).visibility =
                View.GONE
            requireView().findViewById<ImageView>(R.id.process_icon_main)
                .setImageResource(R.drawable.unused_scan_v3)

        }
    }

    /**
     * Written as an exhaustive when expression, so a new FilesProcessType subtype will not compile
     * until a branch is added here.
     */
    fun getResultText(): String {
        return when (processType) {
            is FilesProcessType.CleanExt -> ""
            is FilesProcessType.CleanImages -> ""
            is FilesProcessType.CleanVideos -> ""
            is FilesProcessType.Ext -> ""
            is FilesProcessType.Images -> ""
            is FilesProcessType.ImagesDuplicate -> ""
            is FilesProcessType.Videos -> ""
            is FilesProcessType.VideosDuplicate -> ""
            is FilesProcessType.CleanImagesDuplicate -> ""
            is FilesProcessType.CleanDownloads -> ""
            is FilesProcessType.CleanVideosDuplicate -> ""
            is FilesProcessType.Downloads -> ""
            is FilesProcessType.ScanAll -> ""
            is FilesProcessType.ScanAllImages -> getString(R.string.v3_b_1)
            is FilesProcessType.ScanAllVideos -> getString(R.string.v3_b_2)
            is FilesProcessType.ScanAllDownload -> getString(R.string.v3_b_3)
        }
    }

    /**
     * Always reports the back press as handled; the ScanAll step types leave the flow for the
     * start screen, while any other type returns to the options.
     */
    override fun onBack(): Boolean {
        when (processType) {
            is FilesProcessType.ScanAllVideos -> {
                globalRouter.gotoStart()
            }
            is FilesProcessType.ScanAllImages -> {
                globalRouter.gotoStart()
            }
            is FilesProcessType.ScanAllDownload -> {
                globalRouter.gotoStart()
            }
            else -> {
                globalRouter.gotoOptions()
            }
        }
        return true
    }

}
