/*
 * Fills one junk-file row with the file's name, a readable size and a checkbox. Toggles of that
 * checkbox are published as JunkFileEvent on the subject the adapter shares with every row.
 */
package com.brirotra.batteryup.screens.files

import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brirotra.batteryup.R
import com.brirotra.batteryup.screens.files.actions.JunkFile
import io.reactivex.subjects.PublishSubject

class JunkFilesViewHolder(itemView: View, private val events: PublishSubject<JunkFileEvent>) :
    RecyclerView.ViewHolder(itemView) {

    fun bind(junkFile: JunkFile, initChecked: Boolean) {
        itemView.run {
            findViewById<TextView>(R.id.txt_file_name).text = junkFile.name
            findViewById<TextView>(R.id.txt_file_size).text =
                bytesToHumanReadableSize(junkFile.sizeInBytes.toDouble())
            // Detach the previous listener so restoring the state emits no event
            findViewById<CheckBox>(R.id.check_delete).setOnCheckedChangeListener { _, _ -> }
            findViewById<CheckBox>(R.id.check_delete).isChecked = initChecked
            // Each bind installs a new listener tied to the current file, replacing the one left
            // by the item this row showed before.
            findViewById<CheckBox>(R.id.check_delete).setOnCheckedChangeListener { _, checked ->
                events.onNext(JunkFileEvent(junkFile, checked))
            }
        }
    }

    /**
     * Uses binary units. For example, 1536 bytes is 1.5 kB, which %.0f rounds to "2 kB". Below
     * 1024 the Double is printed unscaled, so 500 gives "500.0 bytes".
     */
    private fun bytesToHumanReadableSize(bytes: Double): String = when {
        bytes >= 1 shl 30 -> "%.1f GB".format(bytes / (1 shl 30))
        bytes >= 1 shl 20 -> "%.1f MB".format(bytes / (1 shl 20))
        bytes >= 1 shl 10 -> "%.0f kB".format(bytes / (1 shl 10))
        else -> "$bytes bytes"
    }
}
