package com.brirotra.batteryup.screens.files.actions

import java.io.FileInputStream
import java.io.InputStream
import java.security.MessageDigest
import java.util.Locale

/**
 * Returns the MD5 of the whole file as upper-case hex, or null if the file cannot be opened or
 * read. Memory stays at one 1 KB buffer whatever the file size.
 */
fun fileToMD5(filePath: String): String? {
    var inputStream: InputStream? = null
    try {
        inputStream = FileInputStream(filePath)
        val buffer = ByteArray(1024)
        val digest: MessageDigest = MessageDigest.getInstance("MD5")
        var numRead = 0
        // read returns -1 only at end of stream; a zero-byte read adds nothing and loops again.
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
    return returnVal.toUpperCase(Locale.getDefault())
}
