/*
 * Events a file row emits: a checkbox toggle with its new state, or a request to open the file.
 */
package com.brirotra.batteryup.screens.files.screens.list

import com.brirotra.batteryup.screens.files.actions.JunkFile

sealed class JunkFileEvent {
    class Checked(val junkFile: JunkFile, val checked: Boolean) : JunkFileEvent()
    class Open(val junkFile: JunkFile) : JunkFileEvent()
}
