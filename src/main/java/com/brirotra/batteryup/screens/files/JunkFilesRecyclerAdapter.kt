/*
 * Shows junk files in a RecyclerView and sends every row's checkbox toggles through one shared
 * subject. The adapter gives that subject to each view holder it creates. It also subscribes to
 * the subject itself, keeping a set of checked files. On bind it passes that set's membership to
 * the holder, so a recycled row shows the right state. submitList only replaces the backing list
 * reference.
 */
package com.brirotra.batteryup.screens.files

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.brirotra.batteryup.R
import com.brirotra.batteryup.screens.files.actions.JunkFile
import io.reactivex.subjects.PublishSubject

class JunkFilesRecyclerAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var items: List<JunkFile> = ArrayList()
    val events: PublishSubject<JunkFileEvent> = PublishSubject.create()
    /**
     * Uses JunkFile equality and holds files checked in any row, so scrolling a row away and back
     * keeps its tick.
     */
    private val checkedJunkFiles = mutableSetOf<JunkFile>()

    init {
        // Remembers the check state so rebound rows show it again
        events.subscribe {
            if (it.checked) {
                checkedJunkFiles.add(it.junkFile)
            } else {
                checkedJunkFiles.remove(it.junkFile)
            }
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.file_item, parent, false)
        return JunkFilesViewHolder(view, events)
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        when (holder) {

            is JunkFilesViewHolder -> {
                // Looks up whether this item was checked earlier, so the reused row restores its
                // tick.
                holder.bind(items[position], checkedJunkFiles.contains(items[position]))
            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    fun submitList(junkFiles: List<JunkFile>) {
        items = junkFiles
    }
}
