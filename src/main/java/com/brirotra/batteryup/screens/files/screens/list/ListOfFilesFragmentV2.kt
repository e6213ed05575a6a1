/*
 * Shows the junk files found for one file-process type and lets the user tick some for deletion.
 * The type and extension set come from the fragment arguments, and the type picks which stored
 * list is loaded from the app-wide in-memory store. The screen shows a count headline and a flat
 * adapter list with optional group headers. From onResume to onPause, adapter events update the
 * selection and the remove button's size label. The remove button saves the selection as the
 * TO_DELETE list before routing on to the clean screen.
 */
package com.brirotra.batteryup.screens.files.screens.list

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brirotra.batteryup.App
import com.brirotra.batteryup.LocaleHelper
import com.brirotra.batteryup.R
import com.brirotra.batteryup.screens.files.FilesProcessRouter
import com.brirotra.batteryup.screens.files.FilesProcessType
import com.brirotra.batteryup.screens.files.FilesProgressProvider
import com.brirotra.batteryup.screens.files.actions.FilesList
import com.brirotra.batteryup.screens.files.actions.InMemFilesList
import com.brirotra.batteryup.screens.files.actions.JunkFile
import com.brirotra.batteryup.screens.files.screens.bytesToHumanReadableSize
import com.brirotra.batteryup.utils.BackDelegate
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import java.io.File
import java.io.Serializable

      class ListOfFilesFragmentV2 : Fragment(), BackDelegate {

    /**
     * Starts as an already-disposed handle, so the field is never null and onPause can always
     * dispose it.
     */
    private var eventsDisposable: Disposable = Disposables.disposed()

    /**
     * Loads the list stored under the key mapped from type; a missing list becomes empty, so the
     * screen shows a count of 0 and no rows.
     */
    private val list: List<List<JunkFile>> by lazy {
        inMemFilesList.loadList(type.toFilesList()) ?: emptyList()
    }

    /**
     * Reading this throws if the arguments lack a FilesProcessType; list depends on it through its
     * lazy initializer.
     */
    private val type: FilesProcessType by lazy {
        (arguments?.getSerializable(ARG_TYPE) as? FilesProcessType) ?: throw Exception("Unexpected app state")
    }

    /**
     * Only used to pass on to gotoClean when files are removed.
     */
    private val exts: Set<String> by lazy {
        (arguments?.getSerializable(ARG_EXT) as? Set<String>) ?: throw Exception("Unexpected app state")
    }

    /**
     * Files the user has ticked, kept across pause and resume because only the event subscription
     * is torn down.
     */
    private val junkFilesToDelete = mutableSetOf<JunkFile>()

    private val localRouter: FilesProcessRouter by lazy {
        requireActivity() as FilesProcessRouter
    }

    /**
     * Bound to the application context, so loads are not tied to this fragment's lifecycle.
     */
    val glide: RequestManager by lazy { Glide.with(requireContext().applicationContext) }

    private val inMemFilesList: InMemFilesList by lazy {
        App.instance.inMemFilesList
    }

    private val filesProgressProvider: FilesProgressProvider by lazy {
        App.instance.filesProgressProvider
    }

    private lateinit var junkFilesAdapter: JunkFilesRecyclerAdapter

    private val localeHelper by lazy { LocaleHelper(requireActivity()) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before onCreateView so strings and layouts resolve in the chosen locale.
        localeHelper.setLocale()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_files_list_v2, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val count = list.sumBy { it.size }
        val pattern = resources.getString(R.string.process_screen_files_patter)
        val countStr = String.format(pattern, count)
        val result = resources.getString(R.string.process_screen_files_result)
        val str = String.format(result, countStr)
        // Finds the formatted count inside the full sentence so only that part gets styled; e.g.
        // "12 files" inside "Found 12 files" gives start 6, end 14.
        val start = str.indexOf(countStr)
        val end = start + countStr.length
        val string = SpannableString(str)
        string.setSpan(StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        string.setSpan(ForegroundColorSpan(Color.WHITE), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        requireView().findViewById<TextView>(R.id.txt_description).text = string

        // Must run before submitList below, because it creates the lateinit adapter.
        initRecyclerView()

        val items =  mutableListOf<UiFileItem>()
        list
            .forEach {
                val files = it.map { UiFileItem.Junk(it)}.toMutableList<UiFileItem>()
                // A header goes in only when this group has more than one file and there is more
                // than one group; e.g. [[a,b],[c]] becomes GroupName([a,b]), a, b, c, while
                // [[a,b]] becomes just a, b.
                if (it.size > 1 && list.size > 1) {
                    files.add(0, UiFileItem.GroupName(it))
                }
                items.addAll(files)
            }

        junkFilesAdapter.submitList(items)

        requireView().findViewById<TextView>(R.id.btn_remove).setOnClickListener {
            // With nothing ticked the button acts like skip; otherwise the selection is saved as
            // one group under TO_DELETE before navigation, so a Clean type resolved through
            // toFilesList finds it.
            if (junkFilesToDelete.isEmpty()) {
                localRouter.gotoOptions()
            } else {
                filesProgressProvider.addProgress(type)
                inMemFilesList.saveList(FilesList.TO_DELETE, listOf(junkFilesToDelete.toList()))
                localRouter.gotoClean(exts)
            }
        }

        requireView().findViewById<ImageView>(R.id.img_skip).setOnClickListener {
            localRouter.gotoOptions()
        }

        requireView().findViewById<ImageView>(R.id.btn_close).setOnClickListener {
            hideImage()
        }
    }

    override fun onResume() {
        super.onResume()
        // Subscribes only while resumed; onPause disposes it. The adapter exists by now because
        // onViewCreated runs before onResume.
        eventsDisposable = junkFilesAdapter.events.subscribe { event ->
            if (event is JunkFileEvent.Checked) {
                if (event.checked) {
                    junkFilesToDelete.add(event.junkFile)
                } else {
                    junkFilesToDelete.remove(event.junkFile)
                }
            } else if (event is JunkFileEvent.Open) {
                showImage(event.junkFile.fullPath)
            }

            // Recomputed after every event, including Open; e.g. ticked files of 1024 and 2048
            // bytes give 3072 bytes for bytesToHumanReadableSize.
            val sizeInBytes = junkFilesToDelete.map { it.sizeInBytes }.sum()
            val size = sizeInBytes.bytesToHumanReadableSize()
            requireView().findViewById<TextView>(R.id.btn_remove).text = getString(R.string.remove_template) + " " + size
        }
    }

    /**
     * Shows the preview overlay with its backdrop and close button, then loads the file into it
     * through Glide.
     */
    private fun showImage(fullPath: String) {
        requireView().findViewById<ImageView>(R.id.img_preview).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.img_preview_back).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.btn_close).visibility = View.VISIBLE
        glide
            .load(File(fullPath))
            .into(requireView().findViewById(R.id.img_preview))
    }

    private fun hideImage() {
        requireView().findViewById<ImageView>(R.id.img_preview).visibility = View.GONE
        requireView().findViewById<View>(R.id.img_preview_back).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.btn_close).visibility = View.GONE
    }

    override fun onPause() {
        super.onPause()
        eventsDisposable.dispose()
    }

    private fun initRecyclerView() {
        requireView().findViewById<RecyclerView>(R.id.files_list).apply {
            layoutManager = LinearLayoutManager(requireContext())
            junkFilesAdapter = JunkFilesRecyclerAdapter()
            adapter = junkFilesAdapter
        }
    }

    /**
     * Always returns true, consuming back: a visible preview is closed first, otherwise the router
     * goes to options.
     */
    override fun onBack(): Boolean {
        if (requireView().findViewById<ImageView>(R.id.img_preview).visibility == View.VISIBLE) {
            hideImage()
        } else {
            localRouter.gotoOptions()
        }
        return true
    }

    companion object {
        private const val ARG_TYPE = "type"
        private const val ARG_EXT = "ext"

        /**
         * Packs type and exts into the arguments that the lazy type and exts properties read back
         * later.
         */
        fun instance(exts: Set<String>, type: FilesProcessType): ListOfFilesFragmentV2 {
            val fragment = ListOfFilesFragmentV2()
            val args = Bundle()
            args.putSerializable(ARG_TYPE, type)
            args.putSerializable(ARG_EXT, exts as Serializable)
            fragment.arguments = args
            return fragment
        }
    }
}

/**
 * All Clean types, CleanExt included, read the shared TO_DELETE list. Any type not listed throws.
 */
fun FilesProcessType.toFilesList(): FilesList {
    // With no subject, each is-check is tested in order and the first match wins.
    return when {
        this is FilesProcessType.Images -> FilesList.ALL_IMAGES
        this is FilesProcessType.ImagesDuplicate -> FilesList.DUPL_IMAGES
        this is FilesProcessType.Videos -> FilesList.ALL_VIDEOS
        this is FilesProcessType.VideosDuplicate -> FilesList.DUPL_VIDEOS
        this is FilesProcessType.Ext -> FilesList.APK
        this is FilesProcessType.Downloads -> FilesList.UNUSED
        (this is FilesProcessType.CleanImages
                || this is FilesProcessType.CleanVideos
                || this is FilesProcessType.CleanImagesDuplicate
                || this is FilesProcessType.CleanVideosDuplicate
                || this is FilesProcessType.CleanDownloads)
                || this is FilesProcessType.CleanExt -> FilesList.TO_DELETE
        else -> throw Exception("Unexpected type $this")
    }
}
