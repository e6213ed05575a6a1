/*
 * Handles the clean-notification alarm: it re-arms the next alarm, then picks which clean
 * operation key to store in App.instance.cleanOp according to the remote-config rotation mode and
 * asks CleanHandler to refresh the notification and widget. ONE_BY_ONE steps through
 * notificationsOrder.next, VALUABLE scans storage and picks the file list taking the most bytes,
 * and VALUABLE_AND_RANDOM alternates between that and a random other key using a counter. The scan
 * runs asynchronously, so in those modes the notification is refreshed only when the scan
 * completes.
 */
package com.brirotra.batteryup.scheduler.clean

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import com.brirotra.batteryup.App
import com.brirotra.batteryup.rc.NotificationsRotation
import com.brirotra.batteryup.rc.RemoteConfig
import com.brirotra.batteryup.screens.files.actions.FilesList
import com.brirotra.batteryup.screens.files.actions.InMemFilesList

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class AlarmReceiverClean : BroadcastReceiver() {

    /**
     * Operation keys stored in cleanOp; toAction maps each one to a widget Action.
     */
    companion object {
        val IMG = "img"
        val IMG_DUPL = "img_dupl"
        val VID = "vid"
        val VID_DUPL = "vid_dupl"
        val APK = "apk"
        val DOWNLOADS = "downloads"
    }

    private var disposable: Disposable? = null

    private val cleanHandler: CleanHandler by lazy { App.instance.cleanHandler }

    private val inMemFilesList: InMemFilesList by lazy { App.instance.inMemFilesList }

    private val rc: RemoteConfig by lazy { App.instance.rc }

    private val notificationsOrder: NotificationOrder by lazy { App.instance.notificationsModule.notificationsOrder }

    override fun onReceive(context: Context?, intent: Intent?) {
        // Drops a scan still pending from an earlier call on this instance.
        disposable?.dispose()

        // Runs before any branch so the next alarm is set even when ONE_BY_ONE returns early.
        App.instance.notificationsModule.cleanNotificationScheduler.reschedule()

        val nr = rc.getConfig().notificationsRotation

        when (nr) {
            NotificationsRotation.ONE_BY_ONE -> {
                if (notificationsOrder.next.isEmpty()) {
                    return
                }
                val currOp = App.instance.cleanOp.get() ?: notificationsOrder.default
                // A key missing from the list gives -1, so the rotation restarts at index 0.
                val currOpInd = notificationsOrder.next.indexOf(currOp)

                // Wraps around, e.g. with next = [img, vid, apk]: vid (1) moves to apk (2), and
                // apk (2) wraps to img (0).
                val nextOpInd = (currOpInd + 1) % notificationsOrder.next.size
                val next = notificationsOrder.next[nextOpInd]
                App.instance.cleanOp.set(next)

                cleanHandler.handleNotification()
                cleanHandler.handleWidget()
            }

            NotificationsRotation.VALUABLE -> {
                Log.i("ROT!!!", ">>>NotificationsRotation.VALUABLE")
                findMostValuable()
            }

            NotificationsRotation.VALUABLE_AND_RANDOM -> {
                Log.i("ROT!!!", ">>>NotificationsRotation.VALUABLE_AND_RANDOM")
                // The count is read before the increment, so the first alarm (0) takes the most
                // valuable branch and the next one (1) the random branch.
                val count = App.instance.notificationsCount.get() ?: 0L
                App.instance.notificationsCount.set(count + 1)
                Log.i("ROT!!!", "count=$count")

                // Alternate between the most valuable operation and a random other one
                if (count % 2L == 0L) {
                    Log.i("ROT!!!", "findMostValuable()")
                    findMostValuable()
                } else {
                    Log.i("ROT!!!", "random")
                    val currOp = App.instance.cleanOp.get() ?: notificationsOrder.default

                    // The set drops duplicates; when nothing remains besides currOp, currOp stays.
                    val ops = notificationsOrder.next.toMutableSet()
                    ops.remove(currOp)
                    val op = ops.randomOrNull() ?: currOp
                    Log.i("ROT!!!", "random op=$op")

                    App.instance.cleanOp.set(op)
                    cleanHandler.handleNotification()
                    cleanHandler.handleWidget()
                }
            }
        }
    }

    fun findMostValuable() {
        Log.i("ROT!!!", "findMostValuable()")
        // Scans on the IO scheduler and handles the result on the main thread; errors are
        // swallowed, leaving cleanOp and the notification unchanged.
        disposable =
            cleanHandler.scanAll()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    Log.i("ROT!!!", "subscribe")
                    val op = findMostValuableOp()
                    App.instance.cleanOp.set(op ?: notificationsOrder.default)
                    Log.i("ROT!!!", "op=$op")
                    cleanHandler.handleNotification()
                    cleanHandler.handleWidget()
                }, {})
    }

    fun findMostValuableOp(): String? {
        val lists =
            listOf(
                FilesList.ALL_IMAGES,
                FilesList.DUPL_IMAGES,
                FilesList.ALL_VIDEOS,
                FilesList.DUPL_VIDEOS,
                FilesList.UNUSED,
                FilesList.APK,
            )

        // Lists that fail to load count as 0 bytes; sortedByDescending is stable, so ties keep the
        // order above and all-empty storage yields IMG.
        val listsBySize = lists.map { l ->
            val size = inMemFilesList.loadList(l)?.flatten()?.fold(0.0) { s, f -> s + f.sizeInBytes } ?: 0.0
            l to size
        }.sortedByDescending { it.second }.map { it.first }

        return when (listsBySize.first()) {
            FilesList.ALL_IMAGES -> IMG
            FilesList.DUPL_IMAGES -> IMG_DUPL
            FilesList.ALL_VIDEOS -> VID
            FilesList.DUPL_VIDEOS -> VID_DUPL
            FilesList.UNUSED -> DOWNLOADS
            FilesList.APK -> APK
            else -> null
        }
    }
}
