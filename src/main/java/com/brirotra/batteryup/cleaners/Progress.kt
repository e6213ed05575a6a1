/*
 * Sealed progress events for the file-system scan, file-system clean and RAM clean steps, each
 * carrying a progress value with a path or app and sizes or released amounts.
 */
package com.brirotra.batteryup.cleaners

sealed class Progress {


    class FsScanProgress(val progress: Long, val totalSize: Float, val currentSize: Float, val path: String) : Progress()

    class FsCleanProgress(val progress: Long, val path: String, val released: Float) : Progress()

    class RamCleanProgress(val progress: Long, val app: String, val released: Float) : Progress()

}
