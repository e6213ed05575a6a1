/*
 * A flat list item: either a single junk file or a group-header row.
 */
package com.brirotra.batteryup.screens.files.screens.list

import com.brirotra.batteryup.screens.files.actions.JunkFile

sealed class UiFileItem {
    class Junk(val file: JunkFile): UiFileItem()
    class GroupName(val files: List<JunkFile>): UiFileItem()
}
