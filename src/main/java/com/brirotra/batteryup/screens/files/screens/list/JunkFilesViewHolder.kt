/*
 * Binds one row layout that holds both a file card and a group title, showing only the part that
 * matches the item. File rows fill in the name, size and path. They load a Glide thumbnail for
 * video and image extensions, or show a fixed icon otherwise. They forward checkbox toggles and
 * icon taps to the shared events subject. Because holders are reused, every bind resets what the
 * last item may have left behind: visibility, image, scale type and the checkbox listener.
 */
package com.brirotra.batteryup.screens.files.screens.list

import android.content.Context
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.brirotra.batteryup.R
import com.brirotra.batteryup.screens.files.FilesProcessType
import com.brirotra.batteryup.screens.files.actions.JunkFile
import com.brirotra.batteryup.screens.files.screens.bytesToHumanReadableSize
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import io.reactivex.subjects.PublishSubject
import java.io.File

class JunkFilesViewHolder(
    itemView: View,
    private val events: PublishSubject<JunkFileEvent>
) : RecyclerView.ViewHolder(itemView) {

    val glide: RequestManager = Glide.with(itemView.context.applicationContext)

    val applicationContext: Context = itemView.context.applicationContext

    /**
     * This is the union of the video and image extensions, matched against junkFile.ext exactly as
     * both are stored.
     */
    val mediaExts: Set<String> = run {
        val mediaExtsList = mutableSetOf<String>()
        mediaExtsList.addAll(FilesProcessType.VIDEO_EXTS)
        mediaExtsList.addAll(FilesProcessType.IMAGE_EXTS)
        mediaExtsList
    }

    /**
     * Both parts are hidden first so that a recycled holder which last showed the other kind of
     * item never shows both.
     */
    fun bind(uiFileItem: UiFileItem, initChecked: Boolean) {
        itemView.findViewById<ConstraintLayout>(R.id.cl_file).visibility = View.GONE
        itemView.findViewById<TextView>(R.id.txt_title).visibility = View.GONE
        if (uiFileItem is UiFileItem.Junk) {
            bind(uiFileItem.file, initChecked)
        } else if (uiFileItem is UiFileItem.GroupName) {
            bind(uiFileItem.files)
        }
    }

    fun bind(junkFile: JunkFile, initChecked: Boolean) {

        itemView.findViewById<ConstraintLayout>(R.id.cl_file).visibility = View.VISIBLE
        itemView.findViewById<TextView>(R.id.txt_file_name).text = junkFile.name
        itemView.findViewById<TextView>(R.id.txt_file_size).text =
            bytesToHumanReadableSize(junkFile.sizeInBytes)
        itemView.findViewById<TextView>(R.id.txt_file_path).text = junkFile.fullPath
        // Glide decodes the file from its path. If that fails, the no_preview drawable is shown
        // instead.
        if (mediaExts.contains(junkFile.ext)) {
            glide.load(File(junkFile.fullPath))
                .error(applicationContext.getDrawable(R.drawable.no_preview))
                .into(itemView.findViewById<ImageView>(R.id.img_file))
            itemView.findViewById<ImageView>(R.id.img_file).scaleType =
                ImageView.ScaleType.CENTER_CROP
        } else {
            // A load still pending for the row's previous file would replace the icon.
            glide.clear(itemView.findViewById<ImageView>(R.id.img_file))
            itemView.findViewById<ImageView>(R.id.img_file).setImageResource(R.drawable.file)
            itemView.findViewById<ImageView>(R.id.img_file).scaleType =
                ImageView.ScaleType.CENTER_INSIDE
        }

        // Detach the previous listener so restoring the checked state emits no event
        itemView.findViewById<CheckBox>(R.id.check_delete)
            .setOnCheckedChangeListener { _, _ -> }
        itemView.findViewById<CheckBox>(R.id.check_delete).isChecked = initChecked

        // This listener is attached only after the stored state is restored, so later toggles of
        // the box emit Checked, but binding itself does not.
        itemView.findViewById<CheckBox>(R.id.check_delete)
            .setOnCheckedChangeListener { _, checked ->
                events.onNext(JunkFileEvent.Checked(junkFile, checked))
            }

        // The image is the only view this holder makes clickable for opening the file.
        itemView.findViewById<ImageView>(R.id.img_file).setOnClickListener {
            events.onNext(JunkFileEvent.Open(junkFile))
        }
    }

    fun bind(junkFiles: List<JunkFile>) {
        itemView.findViewById<TextView>(R.id.txt_title).visibility = View.VISIBLE
        // The title string works as a format pattern, filled in with the number of files in the
        // group.
        itemView.findViewById<TextView>(R.id.txt_title).text =
            itemView.context.getString(R.string.title_duplicate_files).format(junkFiles.size)
    }

}
