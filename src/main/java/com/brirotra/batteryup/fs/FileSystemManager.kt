/*
 * Wraps storage queries made through an Android Context: finding a cache root, deleting and
 * listing directories, summing directory sizes and reading capacity with StatFs. Directory work
 * comes back as an RxJava Completable or Single, so it runs only when subscribed, while the
 * capacity methods run at once on the calling thread. Both capacity helpers multiply StatFs block
 * counts by block size, memoryForPath in mebibytes and getMemoryForPath in bytes.
 */
package com.brirotra.batteryup.fs

import android.content.Context
import android.os.Environment
import android.os.StatFs

import io.reactivex.Completable
import io.reactivex.Single

import java.io.File

class FileSystemManager(val context: Context) {

    /**
     * Goes two levels above the app's external cache dir and yields null if any step in the chain
     * is null.
     */
    fun getRootCache(): File? {
        return context.externalCacheDir?.parentFile?.parentFile
    }

    fun deleteDir(dir: File): Completable {
        return Completable.fromCallable { dir.deleteRecursively() }
    }

    fun getObjectsFromDir(dir: File): Array<File>? {
        return dir.listFiles()
    }

    /**
     * Walks breadth-first with a work list and skips folders whose listFiles returns null; the
     * byte sum is divided by 1,000,000, so 2,500,000 bytes gives 2.5.
     */
    fun calculateDirSize(root: File): Single<Float> {
        return Single.fromCallable {
            val foldersToScan = mutableListOf<File>()
            foldersToScan += root
            var size = 0f
            while (foldersToScan.isNotEmpty()) {
                val current = foldersToScan.first()
                foldersToScan.remove(current)
                current.listFiles()?.forEach {
                    if (it.isFile) {
                        size += it.length()
                    } else {
                        foldersToScan += it
                    }
                }
            }
            size / 1_000_000
        }
    }

    fun getMem(): Float {
        val externalMemory = getMemoryForPath(Environment.getExternalStorageDirectory().absolutePath)
        val systemMemory = getMemoryForPath(Environment.getRootDirectory().absolutePath)

        // Sums total capacity, not free space, in decimal gigabytes; a path whose StatFs throws
        // counts as 0.
        return (externalMemory + systemMemory)/B_IN_GB
    }

    fun getMemorySize() : Memory {
        val data = Environment.getDataDirectory().memoryForPath
        val system = Environment.getRootDirectory().memoryForPath
        val total = data.total + system.total
        // Rounds the combined MB total with integer division, e.g. 5000 gives (5000/4096+1)*4*1024
        // = 8192.
        val res = Memory(data.avaialbe + system.avaialbe, (total/4096+1)*4*1024)
        return res
    }

    private val File.memoryForPath get() : Memory {
        val stat = StatFs(path)
        val blockSize = stat.blockSizeLong
        val availableBlocks = stat.availableBlocksLong
        val totalBlocks = stat.blockCountLong

        return Memory(availableBlocks * blockSize/1024/1024, totalBlocks * blockSize/1024/1024)
    }

    private fun getMemoryForPath(path:String):Long {
        return try {
            val fs = StatFs(path)

            val blocks = fs.blockCountLong
            val blockSize = fs.blockSizeLong
            blocks * blockSize
        } catch (e: Exception) {
            0
        }
    }

    companion object {
        private const val B_IN_GB = 1000000000f
    }

}
