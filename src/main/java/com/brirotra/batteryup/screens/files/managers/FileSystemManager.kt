/*
 * Reports device storage by querying StatFs for the data and system partitions and summing them.
 * memoryForPath returns whole megabytes, and getMemorySize adds the two partitions and scales the
 * sums back to bytes. Total capacity is rounded upward, so it reads as a marketed size rather than
 * usable space.
 */
package com.brirotra.batteryup.screens.files.managers

import android.content.Context
import android.os.Environment
import android.os.StatFs

import java.io.File

class FileSystemManager(val context: Context) {

    val B_IN_MB = 1024 * 1024L

    fun getMemorySize(): Memory {
        val dataStats = memoryForPath(Environment.getDataDirectory())
        val systemStats = memoryForPath(Environment.getRootDirectory())
        // Total rounded up to the next 4 GB step (values are in MB)
        val roundedTotal = ((dataStats.total + systemStats.total) / 4096 + 1) * 4 * 1024
        return Memory(
            (dataStats.avaialbe + systemStats.avaialbe) * B_IN_MB,
            roundedTotal * B_IN_MB
        )
    }

    /**
     * Integer division by B_IN_MB truncates each value to whole megabytes before getMemorySize
     * multiplies back to bytes.
     */
    private fun memoryForPath(dir: File): Memory {
        val statFs = StatFs(dir.path)
        val blockSize = statFs.blockSizeLong
        val availableBlocks = statFs.availableBlocksLong
        val totalBlocks = statFs.blockCountLong
        return Memory(
            blockSize * availableBlocks / B_IN_MB,
            blockSize * totalBlocks / B_IN_MB
        )
    }
}
