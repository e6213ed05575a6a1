/*
 * Formats a byte count with binary units. For example, 1536 becomes "2 KB", and 512 becomes "512.0
 * B" because the value is a Double.
 */
package com.brirotra.batteryup.screens.files.screens

val bytesToHumanReadableSize: Number.() -> String = {
    val bytes = toDouble()
    when {
        bytes >= 1 shl 30 -> "%.1f GB".format(bytes / (1 shl 30))
        bytes >= 1 shl 20 -> "%.1f MB".format(bytes / (1 shl 20))
        bytes >= 1 shl 10 -> "%.0f KB".format(bytes / (1 shl 10))
        else -> "$bytes B"
    }
}
