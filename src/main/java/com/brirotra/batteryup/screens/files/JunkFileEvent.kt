/*
 * Carries one checkbox change: which junk file, and whether it is now checked.
 */
package com.brirotra.batteryup.screens.files

import com.brirotra.batteryup.screens.files.actions.JunkFile

class JunkFileEvent(val junkFile: JunkFile, val checked: Boolean)
