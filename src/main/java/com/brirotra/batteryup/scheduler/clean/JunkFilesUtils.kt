/*
 * Extension helpers that total junk file sizes and format the total for display.
 */
package com.brirotra.batteryup.scheduler.clean

import com.brirotra.batteryup.screens.files.actions.JunkFile
import com.brirotra.batteryup.screens.files.screens.bytesToHumanReadableSize

fun List<List<JunkFile>>.calculateSize(): Double {
    // distinct counts a file listed in several groups once; an empty list sums to 0.0.
    return this.flatten().distinct().toList().sumOf { it.sizeInBytes.toDouble() }
}

fun Double.toMemSize(): String {
    // Totals below one byte, including 0.0, show the label instead of a size.
    return if (this < 1) "Clean" else this.bytesToHumanReadableSize()
}
