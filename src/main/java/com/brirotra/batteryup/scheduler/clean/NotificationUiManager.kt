/*
 * Turns the result of a junk-file scan into a cleaning notification for one widget Action.
 * updateNotification measures the files. When there is nothing to free it shows fixed text for the
 * action, and otherwise it puts the formatted size into that action's string resource. Both paths
 * end in showNotificationCustom under NotifiationHelper.CLEAN_ID, with an intent that opens
 * ProcessFilesActivity for the matching FilesProcessType, so each post replaces the previous clean
 * notification.
 */
package com.brirotra.batteryup.scheduler.clean

import android.annotation.SuppressLint
import android.content.Context
import android.text.SpannableString

import com.brirotra.batteryup.App
import com.brirotra.batteryup.R
import com.brirotra.batteryup.screens.files.FilesProcessType
import com.brirotra.batteryup.screens.files.actions.JunkFile
import com.brirotra.batteryup.screens.files.screens.ProcessFilesActivity
import com.brirotra.batteryup.widget.Action

class NotificationUiManager(private val context: Context) {
    /**
     * Resolved on first use from the App singleton, so App.instance must be set before any
     * notification is shown. Later calls reuse the same helper.
     */
    private val notificationHelper by lazy {
        App.instance.notificationsModule.notificationHelper
    }

    /**
     * Turns off lint's format-argument check for the getString calls below that take sizeM.
     */
    @SuppressLint("StringFormatMatches")
    fun updateNotification(files: List<List<JunkFile>>?, action: Action) {
        // A null list counts as 0.0 and so takes the fixed-text branch. Only a size above zero
        // shows the amount.
        val size = files?.calculateSize() ?: 0.0
        if (size <= 0.0) {
            // Each action maps to its own texts, small icon, large icon and the file type that
            // opens on tap. The large icon appears only in the pre-API 31 layout.
            when (action) {
                Action.IMG_DUPL -> showClean(
                    R.string.notif_main_dupl_img,
                    R.string.notif_secondary_dupl_img,
                    R.drawable.ntf_clean_dup_img,
                    R.drawable.fs_clean_img_dup,
                    FilesProcessType.ImagesDuplicate()
                )

                Action.VID -> showClean(
                    R.string.notif_main_vid,
                    R.string.notif_secondary_vid,
                    R.drawable.ntf_clean_vid,
                    R.drawable.fs_clean_vid,
                    FilesProcessType.Videos()
                )

                Action.VID_DUPL -> showClean(
                    R.string.notif_main_dupl_vid,
                    R.string.notif_secondary_dupl_vid,
                    R.drawable.ntf_clean_dup_vid,
                    R.drawable.fs_clean_vid_dup,
                    FilesProcessType.VideosDuplicate()
                )

                Action.IMG -> showClean(
                    R.string.notif_main_img,
                    R.string.notif_secondary_img,
                    R.drawable.ntf_clean_img,
                    R.drawable.fs_clean_img,
                    FilesProcessType.Images()
                )

                Action.APK -> showClean(
                    R.string.notif_main_apk,
                    R.string.notif_secondary_apk,
                    R.drawable.ntf_clean_apk,
                    R.drawable.fs_clean_apk,
                    FilesProcessType.Ext(setOf("apk"))
                )

                Action.DOWNLOADS -> showClean(
                    R.string.notif_main_dwn,
                    R.string.notif_secondary_dwn,
                    R.drawable.ntf_clean_dwn,
                    R.drawable.fs_clean_dwn,
                    FilesProcessType.Downloads()
                )

                else -> {
                    // Actions not listed fall back to the image-cleaning notification, so
                    // something is always posted when there is nothing to free.
                    showClean(
                        R.string.notif_main_img,
                        R.string.notif_secondary_img,
                        R.drawable.ntf_clean_img,
                        R.drawable.fs_clean_img,
                        FilesProcessType.Images()
                    )
                }
            }
        } else {
            // The value from toMemSize fills the format argument of each main string. The
            // secondary strings take no argument.
            val sizeM = size.toMemSize()
            // Unlike the zero-size branch, an action not listed here posts nothing and leaves any
            // earlier clean notification in place.
            when (action) {
                Action.IMG_DUPL -> {
                    val main = context.getString(R.string.notif_main_dupl_img_test10, sizeM)
                    val second = context.getString(R.string.notif_secondary_dupl_img_test10)
                    showClean2(
                        main,
                        second,
                        R.drawable.ntf_clean_dup_img,
                        R.drawable.fs_clean_img_dup,
                        FilesProcessType.ImagesDuplicate()
                    )

                }

                Action.VID -> {
                    val main = context.getString(R.string.notif_main_vid_test10, sizeM)
                    val second = context.getString(R.string.notif_secondary_vid_test10)
                    showClean2(main, second, R.drawable.ntf_clean_vid, R.drawable.fs_clean_vid,
                        FilesProcessType.Videos()
                    )
                }

                Action.VID_DUPL -> {
                    val main = context.getString(R.string.notif_main_dupl_vid_test10, sizeM)
                    val second = context.getString(R.string.notif_secondary_dupl_vid_test10)
                    showClean2(
                        main,
                        second,
                        R.drawable.ntf_clean_dup_vid,
                        R.drawable.fs_clean_vid_dup,
                        FilesProcessType.VideosDuplicate()
                    )
                }

                Action.IMG -> {
                    val main = context.getString(R.string.notif_main_img_test10, sizeM)
                    val second = context.getString(R.string.notif_secondary_img_test10)
                    showClean2(
                        main,
                        second,
                        R.drawable.ntf_clean_img,
                        R.drawable.fs_clean_img,
                        FilesProcessType.Images()
                    )
                }

                Action.APK -> {
                    val main = context.getString(R.string.notif_main_apk_test10, sizeM)
                    val second = context.getString(R.string.notif_secondary_apk_test10)
                    showClean2(
                        main,
                        second,
                        R.drawable.ntf_clean_apk,
                        R.drawable.fs_clean_apk,
                        FilesProcessType.Ext(setOf("apk"))
                    )
                }

                Action.DOWNLOADS -> {
                    val main =
                        context.getString(R.string.notif_main_downloads_test10, sizeM)
                    val second = context.getString(R.string.notif_secondary_downloads_test10)
                    showClean2(
                        main,
                        second,
                        R.drawable.ntf_clean_dwn,
                        R.drawable.fs_clean_dwn,
                        FilesProcessType.Downloads()
                    )

                }

                else -> {}
            }
        }
    }

    /**
     * Overload that passes in this manager's context and its lazily loaded helper.
     */
    fun showClean(
        mainId: Int,
        secondId: Int,
        iconSmall: Int,
        iconBig: Int,
        process: FilesProcessType
    ) {
        showClean(context, notificationHelper, iconSmall, iconBig, mainId, secondId, process)
    }

    /**
     * Resolves both string ids and wraps the main text in a SpannableString with no spans, so it
     * shows uncoloured. Because the helper is a parameter, a caller can supply one without going
     * through App.instance.
     */
    fun showClean(
        context: Context,
        notificationHelper: NotifiationHelper,
        iconSmall: Int,
        iconBig: Int,
        mainId: Int,
        secondId: Int,
        process: FilesProcessType
    ) {
        notificationHelper.showNotificationCustom(
            main = SpannableString(context.getString(mainId)),
            secondary = context.getString(secondId),
            iconNotification = iconSmall,
            iconBigNotification = iconBig,
            action = context.getString(R.string.notif_action_button),
            notificationId = NotifiationHelper.CLEAN_ID,
            intent = ProcessFilesActivity.intent(context, process,null,true)
        )
    }

    /**
     * Same as showClean but for text that is already formatted. The positional arguments follow
     * showNotificationCustom's order: main, secondary, small icon, large icon, action text, id,
     * intent.
     */
    fun showClean2(
        main: String,
        second: String,
        iconSmall: Int,
        iconBig: Int,
        process: FilesProcessType
    ) {
        val mainSpannable = SpannableString(main)
        val actionText = context.getString(R.string.notif_action_button)
        // A fresh intent is built on each call. The fixed CLEAN_ID together with
        // FLAG_UPDATE_CURRENT means its extras overwrite those of the earlier pending tap.
        val intent = ProcessFilesActivity.intent(context, process, null, true)
        notificationHelper.showNotificationCustom(
            mainSpannable,
            second,
            iconSmall,
            iconBig,
            actionText,
            NotifiationHelper.CLEAN_ID,
            intent
        )

    }

}
