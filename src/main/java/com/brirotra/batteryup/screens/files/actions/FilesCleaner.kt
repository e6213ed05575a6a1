/*
 * Walks external storage or the Downloads folder inside Rx observables. It emits a NewFile update
 * with a rising progress fraction for each regular file, then one Finish2 with grouped results.
 * Walks are breadth-first over a queue of (weight, directory) pairs, where each child directory
 * takes its share of the parent's weight. duplicates narrows candidates by equal size before
 * hashing with fileToMD5. all runs four scans on io threads, stores each result in the shared
 * InMemFilesList and merges their found files; clean deletes given files with paced updates.
 */
package com.brirotra.batteryup.screens.files.actions

import android.content.Context
import android.os.Environment
import com.brirotra.batteryup.screens.files.FilesProcessType
import com.brirotra.batteryup.screens.files.actions.FilesCleaner.CleanUpdate.Finish2
import com.brirotra.batteryup.screens.files.actions.FilesCleaner.CleanUpdate.NewFile
import com.brirotra.batteryup.screens.files.actions.FilesList.ALL_IMAGES
import com.brirotra.batteryup.screens.files.actions.FilesList.ALL_VIDEOS
import com.brirotra.batteryup.screens.files.actions.FilesList.APK
import com.brirotra.batteryup.screens.files.actions.FilesList.DUPL_IMAGES
import com.brirotra.batteryup.screens.files.actions.FilesList.DUPL_VIDEOS
import com.brirotra.batteryup.screens.files.actions.FilesList.UNUSED
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.rxkotlin.Observables
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.security.MessageDigest
import java.util.Locale

/**
 * all() writes its results into inMemFilesList, so readers must share this same instance to see
 * them.
 */
class FilesCleaner(val context: Context, val inMemFilesList: InMemFilesList) {

  sealed class CleanUpdate {
    /**
     * progress is the fraction of work done so far, between 0 and 1.
     */
    class NewFile(val junkFile: JunkFile, val progress: Float) : CleanUpdate()
    class Finish2(
        /** all files found during process */
        val allFiles: List<JunkFile>,
        /** we can show groups of files */
        val files: List<List<JunkFile>>) : CleanUpdate()
  }

  fun clean(files: List<JunkFile>): Observable<CleanUpdate> {
    return Observable.create<CleanUpdate> {
      val deletedFiles = mutableListOf<JunkFile>()
      // Pacing is one second per file, capped at three seconds. For example, 5 files give delay
      // 3000 and interval 600 ms. An empty list divides by zero here, and the exception reaches
      // subscribers through onError.
      val delay = minOf(files.size * 1000L, 3000L)
      val interval = delay / files.size
      files.forEachIndexed { index, junkFile ->
        val progress = index + 1
        // This sleep blocks the subscribing thread, so subscribe on a background scheduler.
        Thread.sleep(interval)
        val fl = File(junkFile.fullPath)
        // A failed delete is still reported through NewFile, and the Finish2 below carries the
        // whole input list, not only the deleted files.
        if (fl.delete()) {
          deletedFiles.add(junkFile)
        }
        it.onNext(NewFile(junkFile, progress.toFloat() / files.size))
      }
      it.onNext(
          Finish2(allFiles = listOf(),
              files = listOf(files)))
      it.onComplete()
    }
  }

  /**
   * Lazy, so Environment is first queried on the first scan. Each root carries weight 1f.
   */
  private val allDirs by lazy {
    allDirsDefault()
  }

  private val downloadDirs by lazy {
    downloadDirsDefault()
  }

  private fun allDirsDefault(): List<Pair<Float, File>> =
      listOf(1f to Environment.getExternalStorageDirectory())

  private fun downloadDirsDefault(): List<Pair<Float, File>> =
      listOf(1f to Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS))

  /**
   * Uses the same walk as findFiles, but the result is filtered by exts and sorted largest first.
   */
  fun scan(exts: Set<String>, initDelay: Float = 500f): Observable<CleanUpdate> {
    return Observable.create<CleanUpdate> {
      var delay = initDelay
      val allDirsLocal = mutableListOf<Pair<Float, File>>()
      allDirsLocal.addAll(allDirs)
      val allFiles = mutableListOf<JunkFile>()
      var progress = 0f
      while (allDirsLocal.size > 0) {
        // Taking from the front and appending subdirectories to the back makes the walk
        // breadth-first.
        val (pr, dir) = allDirsLocal.first()
        allDirsLocal.removeAt(0)
        val entries = dir.listFiles()
        entries?.forEach { fl ->
          if (delay > 1f) Thread.sleep(delay.toLong())
          delay *= .7f
          if (fl.isDirectory) {
            // A child directory gets weight pr divided by the entry count. For example, a root
            // with 4 entries gives each subdirectory 0.25, and a file among 2 entries there adds
            // 0.125.
            allDirsLocal.add((1f / entries.size) * pr to fl)
          } else {
            // progress grows only by file shares, so empty directories leave their share unused
            // and the total can end below 1.
            progress = progress + (1f / entries.size) * pr
            val f = JunkFile(
                fl.name,
                fl.name.split(".").last(),
                fl.length(),
                fl.absolutePath)
            it.onNext(
                NewFile(f,
                    progress))
            allFiles.add(f)
          }
        }
      }
      // filter out by exts to single out the list of interests to a user
      val files = allFiles.filter {
        exts.isEmpty() || exts.contains(it.name.split(".").last())
      }.sortedByDescending {
        it.sizeInBytes
      }
      it.onNext(
          Finish2(allFiles = listOf(),
              files = listOf(files)))
      it.onComplete()
    }
  }

  fun duplicates(exts: Set<String>, initDelay: Float? = null): Observable<CleanUpdate> {
    return Observable.create<CleanUpdate> {
      val allDirsLocal = mutableListOf<Pair<Float, File>>()
      allDirsLocal.addAll(allDirs)
      // A null initDelay falls back to 500 ms inside findFiles.
      val allFiles = findFiles(allDirsLocal, it, initDelay)
      // filter out by exts to single out the list of interests to a user
      val files = allFiles.filter {
        exts.isEmpty() || exts.contains(it.name.split(".").last())
      }
      // Grouping by size first means only files with an identical byte length get hashed. For
      // example, sizes 10, 10 and 20 hash just the two 10-byte files.
      val duplicateGroups = files
          .groupBy { it.sizeInBytes }
          .filter {
            it.value.size > 1
          }.values
          .flatten()
          .groupBy { fileToMD5(it.fullPath) }
          .filter { it.value.size > 1 }
          .values
          .toList()
      it.onNext(
          Finish2(allFiles = files,
              files = duplicateGroups))
      it.onComplete()
    }
  }

  fun scanAll(exts: Set<String>): Observable<CleanUpdate> {
    // Rebuilds each Finish2 with the same fields, so the output matches duplicates(exts) with its
    // default delay.
    return duplicates(exts).map {
      when (it) {
        is Finish2 -> {
          Finish2(
              allFiles = it.allFiles,
              files = it.files)
        }
        else -> it
      }
    }
  }

  /**
   * Walks Downloads and keeps files whose last dot segment is exactly "apk" as the one group.
   * allFiles holds every file found.
   */
  fun scanUnused(): Observable<CleanUpdate> {
    return Observable.create<CleanUpdate> {
      val allDirsLocal = mutableListOf<Pair<Float, File>>()
      allDirsLocal.addAll(downloadDirs)
      val files = findFiles(allDirsLocal, it)
      val apks = files
          .filter {
            val ex = it.name.split(".").last()
            ex == "apk"
          }
      it.onNext(
          Finish2(allFiles = files,
              files = listOf(apks)))
      it.onComplete()
    }
  }

  fun scanDownloads(): Observable<CleanUpdate> {
    return Observable.create<CleanUpdate> {
      val allDirsLocal = mutableListOf<Pair<Float, File>>()
      allDirsLocal.addAll(downloadDirs)
      val files = findFiles(allDirsLocal, it)
      it.onNext(
          Finish2(allFiles = listOf(),
              files = listOf(files)))
      it.onComplete()
    }
  }

  /**
   * Shared walker for duplicates, scanUnused and scanDownloads. It emits NewFile through the
   * caller's emitter and returns every regular file found. dirsIn is copied, so the caller's list
   * is not drained.
   */
  private fun findFiles(dirsIn: List<Pair<Float, File>>,
      emitter: ObservableEmitter<CleanUpdate>,
      initDelay: Float? = null): List<JunkFile> {
    val allDirsLocal = mutableListOf<Pair<Float, File>>()
    allDirsLocal.addAll(dirsIn)
    val allFiles = mutableListOf<JunkFile>()
    var delay = initDelay ?: 500f
    var progress = 0f
    while (allDirsLocal.size > 0) {
      val (pr, dir) = allDirsLocal.first()
      allDirsLocal.removeAt(0)
      // listFiles gives null for an unreadable directory, which the safe call then skips.
      val entries = dir.listFiles()
      entries?.forEach { fl ->
        if (delay > 1f) Thread.sleep(delay.toLong())
        delay *= .7f
        if (fl.isDirectory) {
          allDirsLocal.add((1f / entries.size) * pr to fl)
        } else {
          progress = progress + (1f / entries.size) * pr
          val f = JunkFile(
              fl.name,
              fl.name.split(".").last(),
              fl.length(),
              fl.absolutePath)
          emitter.onNext(
              NewFile(f,
                  progress))
          allFiles.add(f)
        }
      }
    }
    return allFiles
  }

  /**
   * Holds the latest update from each of the four scans inside all().
   */
  data class Quadrupal<out V1, out V2, out V3, out V4>(val v1: V1, val v2: V2, val v3: V3,
      val v4: V4)

  fun all(): Observable<CleanUpdate> {
    /**
     * A 100 ms starting delay shortens the pacing of the two duplicate scans.
     */
    val imgs = duplicates(FilesProcessType.Images().exts, 100f)
        .doOnNext {
          when (it) {
            is Finish2 -> {
              inMemFilesList.saveList(ALL_IMAGES, listOf(it.allFiles))
              inMemFilesList.saveList(DUPL_IMAGES, it.files)
            }
            else -> {}
          }
        }.subscribeOn(Schedulers.io())
    val vids = duplicates(FilesProcessType.Videos().exts, 100f)
        .doOnNext {
          when (it) {
            is Finish2 -> {
              inMemFilesList.saveList(ALL_VIDEOS, listOf(it.allFiles))
              inMemFilesList.saveList(DUPL_VIDEOS, it.files)
            }
            else -> {}
          }
        }.subscribeOn(Schedulers.io())
    val apks = scanUnused()
        .doOnNext {
          when (it) {
            is Finish2 -> {
              inMemFilesList.saveList(APK, it.files)
            }
            else -> {}
          }
        }.subscribeOn(Schedulers.io())
    val downloads = scanDownloads()
        .doOnNext {
          when (it) {
            is Finish2 -> {
              inMemFilesList.saveList(UNUSED, it.files)
            }
            else -> {}
          }
        }.subscribeOn(Schedulers.io())

    /**
     * combineLatest emits nothing until every scan has produced an update, then emits again on
     * each new update from any of them.
     */
    return Observables.combineLatest(imgs, vids, apks,
        downloads) { t1, t2, t3, t4 ->
      Quadrupal(t1, t2, t3, t4)
    }.map {
      // Any NewFile among the latest four is passed through first. Only when all four are Finish2
      // are their allFiles merged and deduplicated by path, with files left empty. scanDownloads
      // contributes no files because its allFiles is empty, so grouped results must be read from
      // InMemFilesList.
      listOf(it.v1, it.v2, it.v3, it.v4).firstOrNull { update -> update is NewFile }
          ?: listOf(it.v1, it.v2, it.v3, it.v4)
              .map { update -> update as Finish2 }
              .map { finish -> finish.allFiles }.flatten()
              .distinctBy { file -> file.fullPath }
              .let { mergedFiles -> Finish2(allFiles = mergedFiles, files = listOf()) }

    }
  }
}

/**
 * Streams the file in 1 KB chunks into an MD5 digest and returns it as uppercase hex. Any
 * exception, such as a missing file, yields null, and the stream is closed in finally.
 */
fun fileToMD5(filePath: String): String? {
    var inputStream: InputStream? = null
    try {
        inputStream = FileInputStream(filePath)
        val buffer = ByteArray(1024)
        val digest: MessageDigest = MessageDigest.getInstance("MD5")
        var numRead = 0
        // read returns -1 at end of file, and the greater-than-zero check skips a zero-length
        // read.
        while (numRead != -1) {
            numRead = inputStream.read(buffer)
            if (numRead > 0) digest.update(buffer, 0, numRead)
        }
        val md5Bytes: ByteArray = digest.digest()
        return convertHashToString(md5Bytes)
    } catch (e: Exception) {
        return null
    } finally {
        if (inputStream != null) {
            try {
                inputStream.close()
            } catch (e: Exception) {

            }

        }
    }
}

private fun convertHashToString(md5Bytes: ByteArray): String {
    var returnVal = ""
    for (i in md5Bytes.indices) {
        // adding 0x100 keeps the leading zero, substring drops the extra digit
        returnVal += Integer.toString((md5Bytes.get(i).toInt() and 0xff) + 0x100, 16)
            .substring(1)
    }
    // Each byte adds two hex digits, so the result has 32 characters. For example, byte 0x0a
    // becomes 0x10a, then "10a", then "0a".
    return returnVal.toUpperCase(Locale.getDefault())
}
