/*
 * Shows the result screen for one file-scan step: the number of files found and their total size,
 * in one or two highlighted rows. The process type is stored in the arguments by instance(). It
 * picks which lists are read from the shared in-memory store, which title, icon and heading are
 * shown, and where the continue button leads. onViewCreated first resets the layout's widgets,
 * then branches on the type and hands the flattened lists to setupSizes, which builds each row's
 * text. The single-step screens chain images to videos to downloads, and the downloads and
 * full-scan results lead to the options screen.
 */
package com.brirotra.batteryup.screens.files.screens.result

import android.graphics.Color
import android.os.Bundle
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

class ResultScanFilesFragment : Fragment(), BackDelegate {
    /**
     * The fragment must be created through instance(). Otherwise the arguments are null and the
     * cast to the non-null FilesProcessType fails on first access.
     */
    private val processType: FilesProcessType by lazy { arguments?.getSerializable(ARG_PROCESS_TYPE) as FilesProcessType}
    /**
     * Stored lists are nested and may be null for a missing key. Every read below flattens them
     * and replaces null with an empty list.
     */
    private val inMemFilesList: InMemFilesList by lazy { App.instance.inMemFilesList }
    /**
     * The host activity must implement FilesProcessRouter, or this cast throws on first use.
     */
    private val localRouter: FilesProcessRouter by lazy { requireActivity() as FilesProcessRouter }

    private val globalRouter: GlobalRouter by lazy {
        App.instance.createRouter(requireActivity())
    }

    private val localeHelper by lazy {
        LocaleHelper(requireActivity())
    }

    companion object {
        private const val ARG_PROCESS_TYPE = "process_type"

        /**
         * Putting the type in the arguments Bundle, rather than a constructor, lets the framework
         * restore it when it recreates the fragment.
         */
        fun instance(process: FilesProcessType): ResultScanFilesFragment {
            val fragment = ResultScanFilesFragment()
            val bundle = Bundle()
            bundle.putSerializable(ARG_PROCESS_TYPE, process)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before onCreateView and onViewCreated, which resolve every string shown on this
        // screen.
        localeHelper.setLocale()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val frame = inflater.inflate(R.layout.fragment_process_v3, null)
        return frame
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Resets parts of the layout before the type-specific setup: the secondary text is
        // emptied, the step label and secondary icon are hidden, and the progress ring reads 0 of
        // 100.
        requireView().findViewById<TextView>(R.id.txt_secondary).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.txt_secondary).text = ""
        requireView().findViewById<TextView>(R.id.btn_continue).visibility = View.VISIBLE

        requireView().findViewById<TextView>(R.id.txt_step).visibility = View.GONE

        requireView().findViewById<ImageView>(R.id.process_icon_secondary).visibility = View.GONE
        requireView().findViewById<CircularProgressBar>(R.id.circular_progress).progressMax = 100f
        requireView().findViewById<CircularProgressBar>(R.id.circular_progress).progress = 0f

        requireView().findViewById<TextView>(R.id.txt_title).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.process_icon_main).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.process_icon_secondary).visibility = View.GONE

        // Each branch sets the title, icon, result heading and continue target, then fills the
        // rows. The types are tested in sequence, so only the first matching branch runs.
        if (processType is FilesProcessType.ScanAllImages) {
            requireView().findViewById<TextView>(R.id.btn_continue).setOnClickListener {
                // Continue advances from the image step to the video scan step.
                localRouter.gotoBefore(FilesProcessType.ScanAllVideos(2, 3))

            }
            requireView().findViewById<TextView>(R.id.txt_res_title).text = getString(R.string.v3_image_files_found)

            requireView().findViewById<TextView>(R.id.txt_title).text = getString(R.string.v3_scan_image_files_completed)
            requireView().findViewById<ImageView>(R.id.process_icon_main).setImageResource(R.drawable.img_scan_v3)

            // With a null list, flatten works on an empty list, so the row still shows a count of
            // 0 instead of failing.
            val  allImages = (inMemFilesList.loadList(FilesList.ALL_IMAGES) ?: emptyList()).flatten()
            val  duplImages = (inMemFilesList.loadList(FilesList.DUPL_IMAGES) ?: emptyList()).flatten()

            // Passing a non-null second list keeps the duplicates row visible, even when it is
            // empty.
            setupSizes(allImages, duplImages)
        }else if (processType is FilesProcessType.ScanAllVideos) {
            requireView().findViewById<TextView>(R.id.btn_continue).setOnClickListener {
                // Continue advances from the video step to the download scan step.
                localRouter.gotoBefore(FilesProcessType.ScanAllDownload(3, 3))
            }
            requireView().findViewById<TextView>(R.id.txt_res_title).text = getString(R.string.v3_video_files_found)
            requireView().findViewById<TextView>(R.id.txt_title).text = getString(R.string.v3_scan_video_files_completed)
            requireView().findViewById<ImageView>(R.id.process_icon_main).setImageResource(R.drawable.vid_scan_v3)


            val  allVideos = (inMemFilesList.loadList(FilesList.ALL_VIDEOS) ?: emptyList()).flatten()
            val   duplVideos = (inMemFilesList.loadList(FilesList.DUPL_VIDEOS) ?: emptyList()).flatten()


            setupSizes(allVideos, duplVideos)
        }else if (processType is FilesProcessType.ScanAllDownload) {
            requireView().findViewById<TextView>(R.id.btn_continue).setOnClickListener {
                // The finish event is tracked before navigating, so it is recorded whenever the
                // user leaves the final result.
                App.instance.analytic.track(UserEvent.OnStartScanFinish())
                localRouter.gotoOptions()
            }
            requireView().findViewById<TextView>(R.id.txt_res_title).text = getString(R.string.v3_unused_files_found)
            requireView().findViewById<TextView>(R.id.txt_title).text = getString(R.string.v3_scan_unused_files_completed)
            requireView().findViewById<ImageView>(R.id.process_icon_main).setImageResource(R.drawable.unused_scan_v3)

            val  apk = (inMemFilesList.loadList(FilesList.APK) ?: emptyList()).flatten()
            val  unused = (inMemFilesList.loadList(FilesList.UNUSED) ?: emptyList()).flatten()
            // For this type, setupSizes swaps in the APK and download format strings, so these
            // lists match those labels.
            setupSizes(apk, unused)
        } else if (processType is FilesProcessType.ScanAll) {
            requireView().findViewById<TextView>(R.id.btn_continue).setOnClickListener {
                App.instance.analytic.track(UserEvent.OnStartScanFinish())
                localRouter.gotoOptions()
            }

            requireView().findViewById<TextView>(R.id.txt_title).text = getString(R.string.result_scan_complited)
            requireView().findViewById<ImageView>(R.id.process_icon_main).setImageResource(R.drawable.unused_scan_v3)
            requireView().findViewById<TextView>(R.id.txt_res_title).text = getString(R.string.v3_you_can_free)

            val  allImages = (inMemFilesList.loadList(FilesList.ALL_IMAGES) ?: emptyList()).flatten()
            val  duplImages = (inMemFilesList.loadList(FilesList.DUPL_IMAGES) ?: emptyList()).flatten()

            val  allVideos = (inMemFilesList.loadList(FilesList.ALL_VIDEOS) ?: emptyList()).flatten()
            val   duplVideos = (inMemFilesList.loadList(FilesList.DUPL_VIDEOS) ?: emptyList()).flatten()

            val  apk = (inMemFilesList.loadList(FilesList.APK) ?: emptyList()).flatten()
            val  unused = (inMemFilesList.loadList(FilesList.UNUSED) ?: emptyList()).flatten()

            // All six lists are merged into one row. The null second argument makes setupSizes
            // hide the second row.
            val allJunk: List<List<JunkFile>> = listOf(
                allImages,
                duplImages,
                allVideos,
                duplVideos,
                apk,
                unused
            )
            setupSizes(allJunk.flatten(), null)
        } else {
            // Any other process type stops the screen with an exception, before the button text is
            // set.
            throw java.lang.Exception("Unhandled!!!")
        }

        // Set after the branches, so every handled type gets the same button label.
        requireView().findViewById<TextView>(R.id.btn_continue).text = getString(R.string.v3_next_step)
    }

    /**
     * firstRowFiles fills the first result row. A null secondRowFiles hides the second row, and
     * an empty secondRowFiles shows it with zero. Both format strings take a single Long count.
     */
    fun setupSizes(firstRowFiles: List<JunkFile>, secondRowFiles: List<JunkFile>?) {
        // These are the defaults for images, videos and the full scan. Only ScanAllDownload
        // replaces them below.
        var f1TextFormat = getString(R.string.v3_d_files_2)
        var f2TextFormat = getString(R.string.v3_d_duplicate)
        if (processType is FilesProcessType.ScanAllDownload) {
            f1TextFormat = getString(R.string.v3_d_apk_files)
            f2TextFormat = getString(R.string.v3_d_download_files)
        }
        // A single span instance is applied to both rows, each in its own SpannableString.
        val span = ForegroundColorSpan(Color.parseColor("#FAFF00"))

        // The sizes are summed as a Double, and the count is the list length. For example, files
        // of 1000, 2000 and 500 bytes give a count of 3 and a total of 3500.0.
        var allSize1 = 0.0
        var allcnt1 = firstRowFiles.size.toLong()
        firstRowFiles.forEach {
            allSize1 += it.sizeInBytes
        }
        // The count fills the format string's placeholder. Any text after the count comes from the
        // resource.
        val f1 = String.format(f1TextFormat, allcnt1)
        val f2 = f1 + " " + bytesToHumanReadableSize(allSize1)

        // Highlight the size part that follows the count text
        val ssb = SpannableString(f2)
        // The span starts at the end of the count text, so the space and the size are highlighted.
        // If f1 is 7 characters and the size text is 6, f2 is 14 characters and the span covers 7
        // to 14. INCLUSIVE at the end extends the colour to text appended later.
        ssb.setSpan(span, f1.length, f2.length, SpannableString.SPAN_EXCLUSIVE_INCLUSIVE)
        requireView().findViewById<TextView>(R.id.txt_res_1).text = ssb



        // Builds the second row in the same way as the first, using the second format string and
        // its own count and total.
        if (secondRowFiles != null) {
            var allcnt2 = secondRowFiles.size.toLong()
            var allSize2 = 0.0
            secondRowFiles.forEach {
                allSize2 += it.sizeInBytes
            }
            val d1 = String.format(f2TextFormat, allcnt2)
            val d2 = d1 +" " + bytesToHumanReadableSize(allSize2)
            val ssb2 = SpannableString(d2)
            ssb2.setSpan(span, d1.length, d2.length, SpannableString.SPAN_EXCLUSIVE_INCLUSIVE)
            requireView().findViewById<TextView>(R.id.txt_res_2).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.txt_res_2).text = ssb2


        } else {
            // GONE rather than INVISIBLE, so the hidden row takes no space in the layout.
            requireView().findViewById<TextView>(R.id.txt_res_2).visibility = View.GONE
        }
    }

    override fun onBack(): Boolean {
        // Back always returns to the start screen, whatever the process type, instead of stepping
        // back through the scan.
        globalRouter.gotoStart()
        return true
    }

}
