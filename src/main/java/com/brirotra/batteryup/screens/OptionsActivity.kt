/*
 * Builds its six tiles from one Option table. onCreate wires each block's tap and fixed look, and
 * onStart fills in the size and count found for each list. Every block reuses the same inner view
 * ids, so each lookup first finds the block and then searches inside it. A tap builds a new
 * FilesProcessType through the option's lambda and hands it to the router.
 */
package com.brirotra.batteryup.screens

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.brirotra.batteryup.App
import com.brirotra.batteryup.GlobalRouter
import com.brirotra.batteryup.LocaleHelper
import com.brirotra.batteryup.R
import com.brirotra.batteryup.screens.files.FilesProcessType
import com.brirotra.batteryup.screens.files.actions.FilesList
import com.brirotra.batteryup.screens.files.screens.bytesToHumanReadableSize

/**
 * The six clean options, each in the block the clean result uses for its next steps, mapped the
 * same way: its colour, title and icon, and the size already found for it.
 */
class OptionsActivity : AppCompatActivity() {

    /**
     * One tile: blockId is the included block, filesList is the in-memory list whose totals it
     * shows, and process builds the type passed to the processing screen.
     */
    private class Option(
        val blockId: Int,
        val filesList: FilesList,
        val colorId: Int,
        val titleId: Int,
        val iconId: Int,
        val process: () -> FilesProcessType
    )

    private val globalRouter: GlobalRouter by lazy { App.instance.createRouter(this) }
    private val localeHelper by lazy { LocaleHelper(this) }
    private val inMemFilesList by lazy { App.instance.inMemFilesList }

    private val options = listOf(
        Option(R.id.opt_img, FilesList.ALL_IMAGES, R.color.cn_clean_img, R.string.options_screen_img_option_title,
            R.drawable.cn_cleancn_imagecn_files) { FilesProcessType.Images() },
        Option(R.id.opt_img_dupl, FilesList.DUPL_IMAGES, R.color.cn_clean_dup_img, R.string.options_screen_img_dupl_option_title,
            R.drawable.cn_clean_duplicate_image_files) { FilesProcessType.ImagesDuplicate() },
        Option(R.id.opt_vid, FilesList.ALL_VIDEOS, R.color.cn_clean_vid, R.string.options_screen_video_option_title,
            R.drawable.cn_clean_video_files) { FilesProcessType.Videos() },
        Option(R.id.opt_vid_dupl, FilesList.DUPL_VIDEOS, R.color.cn_clean_dup_vid, R.string.options_screen_vid_dupl_option_title,
            R.drawable.cn_clean_duplicate_video_files) { FilesProcessType.VideosDuplicate() },
        Option(R.id.opt_dwn, FilesList.UNUSED, R.color.cn_clean_dwn, R.string.options_screen_dwn_option_title,
            R.drawable.cn_clean_dwn_files) { FilesProcessType.Downloads() },
        Option(R.id.opt_apk, FilesList.APK, R.color.cn_clean_apk, R.string.options_screen_apk_option_title,
            R.drawable.cn_clean_apk_files) { FilesProcessType.Ext(setOf("apk")) },
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        localeHelper.setLocale()
        setContentView(R.layout.activity_options)
        options.forEach { option ->
            findViewById<View>(option.blockId).apply {
                // The lambda runs on every tap, so each launch gets its own process object rather
                // than a shared one.
                setOnClickListener { globalRouter.gotoProcess(option.process()) }
                findViewById<View>(R.id.view_top_block).setBackgroundColor(resources.getColor(option.colorId))
                findViewById<TextView>(R.id.txt_action).setText(option.titleId)
                findViewById<ImageView>(R.id.img_action).setImageResource(option.iconId)
            }
        }
    }

    /**
     * The sizes are read again each time the screen shows, so a finished clean is reflected.
     */
    override fun onStart() {
        super.onStart()
        options.forEach { option ->
            val files = inMemFilesList.loadList(option.filesList)?.flatten()
            // Sizes are added up as Double, e.g. files of 1500 and 2500 bytes give 4000.0 for
            // bytesToHumanReadableSize.
            val size = files?.sumOf { it.sizeInBytes.toDouble() } ?: 0.0
            // The text is the free-up label, a line break, the readable size, and then the file
            // count put into v3_d_files.
            findViewById<View>(option.blockId).findViewById<TextView>(R.id.txt_action_description).text =
                getString(R.string.v3_free_up_disk_space) + "\n" + bytesToHumanReadableSize(size) +
                    getString(R.string.v3_d_files).format(files?.count() ?: 0)
        }
    }

    companion object {
        fun intent(context: Context) = Intent(context, OptionsActivity::class.java)
    }
}
