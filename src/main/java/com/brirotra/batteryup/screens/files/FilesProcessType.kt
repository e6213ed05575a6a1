/*
 * Serializable sealed hierarchy naming each scan or clean job, where every subtype fixes the
 * extension set it works on. Being Serializable, an instance can be passed wherever a Serializable
 * value is required.
 */
package com.brirotra.batteryup.screens.files

import java.io.Serializable

sealed class FilesProcessType(val exts: Set<String>): Serializable {
    companion object {
        /**
         * Extensions are lowercase and have no dot. They are compared exactly against the text
         * after a file name's last dot, so "IMG.JPG" does not match "jpg".
         */
        val VIDEO_EXTS = setOf("mp4", "mov")
        val IMAGE_EXTS = setOf("png", "jpg", "jpeg", "gif")
    }

    /**
     * FilesCleaner's filters treat an empty exts set as matching every extension.
     */
    class ScanAll : FilesProcessType(emptySet())
    class Ext(exts: Set<String>) : FilesProcessType(exts)
    class CleanExt(exts: Set<String>) : FilesProcessType(exts)

    class Downloads : FilesProcessType(emptySet())
    class CleanDownloads : FilesProcessType(emptySet())

    class ScanAllVideos(val step: Long, val allSteps: Long) : FilesProcessType(VIDEO_EXTS)
    class Videos : FilesProcessType(VIDEO_EXTS)
    class VideosDuplicate : FilesProcessType(VIDEO_EXTS)
    class CleanVideos : FilesProcessType(VIDEO_EXTS)
    class CleanVideosDuplicate : FilesProcessType(VIDEO_EXTS)

    class ScanAllImages(val step: Long, val allSteps: Long) : FilesProcessType(IMAGE_EXTS)
    class Images : FilesProcessType(IMAGE_EXTS)
    class ImagesDuplicate : FilesProcessType(IMAGE_EXTS)
    class CleanImages : FilesProcessType(IMAGE_EXTS)
    class CleanImagesDuplicate : FilesProcessType(IMAGE_EXTS)

    class ScanAllDownload(val step: Long, val allSteps: Long) : FilesProcessType(emptySet())
}
