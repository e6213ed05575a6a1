/*
 * Map of grouped file lists keyed by FilesList. Saving replaces the old value, and an unsaved key
 * loads as null.
 */
package com.brirotra.batteryup.screens.files.actions

class InMemFilesList {

    private var data = mutableMapOf<FilesList, List<List<JunkFile>>>()

    fun loadList(filesList: FilesList): List<List<JunkFile>>? {
        return data[filesList]
    }

    fun saveList(filesList: FilesList, files: List<List<JunkFile>>) {
        data[filesList] = files
    }
}
