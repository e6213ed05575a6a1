/*
 * Shows the junk files of one extension as a checkable list, taking both from its arguments. The
 * user either sends the checked files to cleaning or goes on to options. Between onResume and
 * onPause it subscribes to the adapter's event subject and mirrors each toggle into its own set of
 * files to delete. On remove with nothing checked it routes to options. Otherwise it stores the
 * checked files in the app's in-memory list and routes to the clean step for this extension. Build
 * it through instance so both arguments are set.
 */
package com.brirotra.batteryup.screens.files.screens

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brirotra.batteryup.App
import com.brirotra.batteryup.LocaleHelper
import com.brirotra.batteryup.R
import com.brirotra.batteryup.screens.files.FilesProcessRouter
import com.brirotra.batteryup.screens.files.JunkFilesRecyclerAdapter
import com.brirotra.batteryup.screens.files.actions.FilesList
import com.brirotra.batteryup.screens.files.actions.JunkFile
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import java.io.Serializable

class ListOfFilesFragmentV2 : Fragment() {
    private lateinit var junkFilesAdapter: JunkFilesRecyclerAdapter
    private val list: List<JunkFile> by lazy {
        // The cast is not checked per element, and a missing argument yields an empty list.
        arguments?.getSerializable(ARG_FILES) as List<JunkFile>? ?: listOf()
    }
    private val ext: String by lazy {
        // Read lazily, so a missing extension throws only at first use: when remove is tapped with
        // files checked.
        arguments?.getString(ARG_EXT) ?: throw Exception("Unexpected app state")
    }
    private val localeHelper: LocaleHelper by lazy {
        LocaleHelper(
            requireActivity()
        )
    }
    private val junkFilesToDelete = mutableSetOf<JunkFile>()
    private val localRouter: FilesProcessRouter by lazy { requireActivity() as FilesProcessRouter }
    /**
     * Starts as an already disposed value, so the field holds a valid Disposable before the first
     * onResume.
     */
    private var eventsDisposable: Disposable = Disposables.disposed()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applies the stored locale before the view is inflated, so the layout's strings use it.
        localeHelper.setLocale()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.fragment_files_list_v2, null)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter must exist before addDataSet submits the list into it.
        initRecyclerView()
        addDataSet()
        requireView().findViewById<TextView>(R.id.btn_remove)
            .setOnClickListener {
                if (junkFilesToDelete.isEmpty()) {
                    localRouter.gotoOptions()
                } else {
                    // toList saves a copy, so later ticks do not change what the clean reads.
                    App.instance.inMemFilesList.saveList(FilesList.TO_DELETE, listOf(junkFilesToDelete.toList()))
                    localRouter.gotoClean(setOf(ext))
                }
            }
        requireView().findViewById<TextView>(R.id.btn_skip).setOnClickListener {
            localRouter.gotoOptions()
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-subscribed on each resume. The set is a field, so ticks made before a pause are kept.
        eventsDisposable = junkFilesAdapter.events.subscribe {
            if (it.checked) {
                junkFilesToDelete.add(it.junkFile)
            } else {
                junkFilesToDelete.remove(it.junkFile)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops mirroring toggles. The adapter keeps its own subscription and checked set.
        eventsDisposable.dispose()
    }

    private fun addDataSet() {
        junkFilesAdapter.submitList(list)
    }

    private fun initRecyclerView() {
        requireView().findViewById<RecyclerView>(R.id.files_list).apply {
            layoutManager = LinearLayoutManager(requireContext())
            junkFilesAdapter = JunkFilesRecyclerAdapter()
            this.adapter = junkFilesAdapter
        }
    }

    companion object {
        private const val ARG_FILES = "files_list"
        private const val ARG_EXT = "ext"
        /**
         * The list is put in the Bundle as Serializable, so the passed list must implement it or
         * the cast throws.
         */
        fun instance(junkFiles: List<JunkFile>, ext: String) = ListOfFilesFragmentV2().apply {
            val bundle = Bundle().apply {
                putSerializable(ARG_FILES, junkFiles as Serializable)
                putString(ARG_EXT, ext)
            }
            arguments = bundle
        }
    }
}
