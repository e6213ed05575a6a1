/*
 * Sets up the phone storage the files tests run on and returns its root. Robolectric's external
 * storage and public folders both point at a temp folder, the storage permissions are granted, and
 * twelve files of fixed size and content are written. FilesRulesTest calls it in setUp, so it runs
 * before each test's scans.
 */
package com.brirotra.batteryup.screens.files

import android.Manifest
import com.brirotra.batteryup.app
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.nio.file.Files

/**
 * The phone's storage as the tests see it: Download under the external storage root, as on a
 * device, and the storage permissions granted as a user would. Byte-equal files share a letter.
 */
fun makeFiles(): File {
    // This test's own storage root: a scan still running from the test before may have set the
    // shared one in that test's folder, which is being deleted.
    val root = RuntimeEnvironment.getTempDirectory().createIfNotExists("external-cache").toFile()
    ShadowEnvironment.setExternalStorageDirectory(root.toPath())
    ShadowEnvironment.setExternalStoragePublicDirectory(root.toPath())
    // The app's start-up scan, still running, may yet set the public folder to Robolectric's
    // default, "external-files" beside root: that is made a link to root, so Download is found.
    val defaultPublic = root.resolveSibling("external-files").toPath()
    // Loops until the link exists, since the start-up scan may recreate the folder between the
    // delete and the link; runCatching drops the error when it does.
    while (!Files.isSymbolicLink(defaultPublic)) {
        defaultPublic.toFile().deleteRecursively()
        runCatching { Files.createSymbolicLink(defaultPublic, root.toPath()) }
    }
    shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    // The images come to 14000 bytes, the videos to 14000, Download to 4000 and notes.txt to 500;
    // other.png matches one.jpg in size only.
    listOf("Pictures/one.jpg" to 'A' * 2000, "DCIM/one_copy.jpg" to 'A' * 2000, "Pictures/other.png" to 'B' * 2000,
        "Pictures/two.gif" to 'D' * 1500, "DCIM/two_copy.gif" to 'D' * 1500, "Pictures/big.jpeg" to 'C' * 5000,
        "Movies/clip.mp4" to 'V' * 4000, "DCIM/clip_copy.mp4" to 'V' * 4000, "Movies/film.mov" to 'W' * 6000,
        "Download/app.apk" to 'P' * 3000, "Download/doc.pdf" to 'T' * 1000, "notes.txt" to 'N' * 500
    ).forEach { (path, bytes) -> File(root, path).apply { parentFile!!.mkdirs() }.writeBytes(bytes) }
    return root
}

/**
 * Gives n bytes, each the char's code, so 'A' * 3 is three equal bytes.
 */
private operator fun Char.times(n: Int) = ByteArray(n) { code.toByte() }
