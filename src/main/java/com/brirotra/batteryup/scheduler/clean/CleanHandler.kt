/*
 * Feeds the widget and the notification with lists of junk files, choosing the file category from
 * the stored clean op or, if none is stored, the notification order's default. Each category
 * source checks the in-memory list cache first and runs a FilesCleaner scan only on a miss,
 * keeping just its Finish2 result. update() maps an Action to one such source, or combines three
 * sources for Action.ALL. It then hands each emitted list to a UI callback on the main thread.
 */
package com.brirotra.batteryup.scheduler.clean

import android.content.Context
import com.brirotra.batteryup.App
import com.brirotra.batteryup.rc.WidgetType
import com.brirotra.batteryup.screens.files.FilesProcessType
import com.brirotra.batteryup.screens.files.actions.FilesCleaner
import com.brirotra.batteryup.screens.files.actions.FilesCleaner.CleanUpdate.Finish2
import com.brirotra.batteryup.screens.files.actions.FilesList
import com.brirotra.batteryup.screens.files.actions.JunkFile
import com.brirotra.batteryup.widget.Action
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.Observables
import io.reactivex.schedulers.Schedulers

class CleanHandler(private val ctx: Context) {

    /**
     * Holds the subscription made by the most recent update call.
     */
    private var disposable: Disposable? = null

    private val remoteConfig by lazy { App.instance.rc }
    private val widgetUiManager by lazy { App.instance.widgetUiManager }
    private val notificationUiManager by lazy { App.instance.notificationUiManager }
    private val inMemFilesList by lazy { App.instance.inMemFilesList }

    /**
     * Built lazily around the same in-memory list cache that the category sources read before
     * scanning.
     */
    private val filesCleaner by lazy { FilesCleaner(ctx, inMemFilesList) }

    /**
     * Drops all progress updates and completes when the full scan emits its first Finish2; errors
     * from the scan still propagate.
     */
    fun scanAll(): Completable {
        val obs = filesCleaner.all()
            .filter { it is Finish2 }
            .take(1)
            .ignoreElements()
        return obs
    }

    fun handleWidget() {
        val widgetType = remoteConfig.getConfig().automaticWidget
        val notificationOrder = App.instance.notificationsModule.notificationsOrder
        // With no stored clean op the order's default is used.
        val opKey = App.instance.cleanOp.get() ?: notificationOrder.default
        val action = opKey.toAction()
        // A key that maps to no Action leaves the widget untouched.
        if (action != null) {
            // ONE_STATE and DISABLED both show the combined Action.ALL lists; only SIX_STATES
            // shows the single category from opKey.
            when (widgetType) {
                WidgetType.ONE_STATE, WidgetType.DISABLED -> {
                    update(Action.ALL) { list, action -> widgetUiManager.updateWidget(list, action) }
                }
                WidgetType.SIX_STATES -> {
                    update(action) { list, action -> widgetUiManager.updateWidget(list, action) }
                }
            }
        }
    }

    fun handleNotification() {
        val notificationOrder = App.instance.notificationsModule.notificationsOrder
        val opKey = App.instance.cleanOp.get() ?: notificationOrder.default
        val action = opKey.toAction()
        if (action != null) {
            // With the extended notification off, no scan runs and the notification receives only
            // the action, with null lists.
            if (remoteConfig.getConfig().extendedNotificationEnabled) {
                update(action) { list, action -> notificationUiManager.updateNotification(list, action) }
            } else {
                notificationUiManager.updateNotification(null, action)
            }
        }
    }

    private fun update(
        action: Action,
        handler: (files: List<List<JunkFile>>, action: Action) -> Unit
    ) {
        // APK and DOWNLOADS share the unused-files scan and take different lists from its Finish2
        // result.
        val source = when (action) {
            Action.IMG -> handleVideosAndImages(FilesList.ALL_IMAGES)
            Action.IMG_DUPL -> handleDuplicates(FilesList.DUPL_IMAGES)
            Action.APK -> handleUnused(FilesList.APK)
            Action.VID -> handleVideosAndImages(FilesList.ALL_VIDEOS)
            Action.VID_DUPL -> handleDuplicates(FilesList.DUPL_VIDEOS)
            Action.DOWNLOADS -> handleUnused(FilesList.UNUSED)
            Action.ALL -> {
                // combineLatest emits nothing until all three sources have emitted at least once,
                // then emits again whenever any of them emits.
                Observables.combineLatest(
                    handleVideosAndImages(FilesList.ALL_IMAGES),
                    handleVideosAndImages(FilesList.ALL_VIDEOS),
                    handleUnused(FilesList.UNUSED)
                ).map { (images, videos, downloads) ->
                    val allFiles: List<JunkFile> = arrayListOf<JunkFile>().apply {
                        // Example: images [[a],[b,c]], videos [[d]] and downloads [[e]] give
                        // [[a],[b],[c],[d],[e]], so the original grouping is lost.
                        addAll(images.flatten())
                        addAll(videos.flatten())
                        addAll(downloads.flatten())
                    }
                    // every file of the merged lists becomes its own group
                    allFiles.map { file -> listOf(file) }
                }
            }
        }
        // The empty error callback swallows failures, including the unsupported-list exceptions,
        // so a failed scan leaves the UI unchanged.
        disposable = source
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ t -> handler(t, action) }, {})
    }

    private fun handleVideosAndImages(filesList: FilesList): Observable<List<List<JunkFile>>> {
        // defer postpones the cache lookup to subscription time, so each subscriber sees whatever
        // list is cached at that moment.
        return Observable.defer {
            val existingList = inMemFilesList.loadList(filesList)
            if (existingList == null) {
                // Any other list throws inside defer, and the exception reaches the subscriber as
                // an onError.
                val exts: Set<String> = when (filesList) {
                    FilesList.ALL_IMAGES -> FilesProcessType.Images().exts
                    FilesList.ALL_VIDEOS -> FilesProcessType.Videos().exts
                    else -> throw Exception("Unsupported operation")
                }
                // Progress updates are filtered out, and the file groups of each Finish2 become
                // the emitted value.
                filesCleaner.scan(exts, 0.0f)
                    .filter { it is Finish2 }
                    .map { (it as Finish2).files }

            } else {
                // A cached list is emitted once and completes without any scan.
                Observable.just(existingList)
            }
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    private fun handleDuplicates(filesList: FilesList): Observable<List<List<JunkFile>>> {
        return Observable.defer {
            val existingList = inMemFilesList.loadList(filesList)
            if (existingList == null) {
                val exts: Set<String> = when (filesList) {
                    FilesList.DUPL_IMAGES -> FilesProcessType.Images().exts
                    FilesList.DUPL_VIDEOS -> FilesProcessType.Videos().exts
                    else -> throw Exception("Unsupported operation")
                }
                // This follows the same cache-then-scan path as handleVideosAndImages, but the
                // groups come from the duplicates search.
                filesCleaner.duplicates(exts, 0.0f)
                    .filter { it is Finish2 }
                    .map { (it as Finish2).files }

            } else {
                Observable.just(existingList)
            }
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    private fun handleUnused(
        filesList: FilesList,
    ): Observable<List<List<JunkFile>>> {

        return Observable.defer {
            val existingList = inMemFilesList.loadList(filesList)
            if (existingList == null) {
                filesCleaner.scanUnused()
                    .filter { it is Finish2 }
                    .map {
                        val finish = it as Finish2
                        // APK keeps the grouped files, while UNUSED wraps allFiles as one group;
                        // for example, files x and y become [[x, y]].
                        when (filesList) {
                            FilesList.APK -> finish.files
                            FilesList.UNUSED -> listOf(finish.allFiles)
                            else -> throw Exception("Unsupported operation")
                        }
                    }
            } else {
                Observable.just(existingList)
            }
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }
}
