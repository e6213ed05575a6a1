/*
 * Shows a list of file rows and group headers in a RecyclerView, with every row built by the same
 * view holder type. Every holder gets the adapter's shared events subject. The adapter also
 * subscribes to that subject to keep its own set of checked files, so a row rebound after
 * scrolling gets its checkbox state back from that set. Other subscribers to events receive the
 * same checks and open requests.
 */
package com.brirotra.batteryup.screens.files.screens.list

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.brirotra.batteryup.R
import com.brirotra.batteryup.screens.files.actions.JunkFile
import io.reactivex.subjects.PublishSubject

class JunkFilesRecyclerAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var items = listOf<UiFileItem>()

    val events = PublishSubject.create<JunkFileEvent>()

    /**
     * This set is not cleared by submitList, so checks carry over when the list is replaced.
     */
    private val checkedJunkFiles = mutableSetOf<JunkFile>()

    init {
        events.subscribe { event ->
            when (event) {
                is JunkFileEvent.Checked ->
                    if (event.checked) checkedJunkFiles.add(event.junkFile)
                    else checkedJunkFiles.remove(event.junkFile)
                else -> {}
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return JunkFilesViewHolder(
            itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.file_item, parent, false),
            events = events
        )
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is JunkFilesViewHolder) {
            val item = items[position]
            if (item is UiFileItem.Junk) {
                holder.bind(item, checkedJunkFiles.contains(item.file))
            } else if (item is UiFileItem.GroupName) {
                // Headers have no checkbox, so the false passed here is never used.
                holder.bind(item, false)
            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    fun submitList(fileItems: List<UiFileItem>) {
        this.items = fileItems
        notifyDataSetChanged()
    }
}
