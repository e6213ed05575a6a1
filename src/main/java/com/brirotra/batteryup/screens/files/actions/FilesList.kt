/*
 * Keys under which InMemFilesList stores grouped file lists.
 */
package com.brirotra.batteryup.screens.files.actions

enum class FilesList {
    ALL_IMAGES,
    DUPL_IMAGES,
    ALL_VIDEOS,
    DUPL_VIDEOS,
    UNUSED,
    APK,
    TO_DELETE
}
