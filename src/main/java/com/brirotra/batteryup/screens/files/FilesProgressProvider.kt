/*
 * Keeps a mutable set of process types. allProgress returns the live set itself, so later adds and
 * clears show through it.
 */
package com.brirotra.batteryup.screens.files

class FilesProgressProvider {

    private val filesProgress = mutableSetOf<FilesProcessType>()

    fun addProgress(processType: FilesProcessType) {
        filesProgress += processType
    }

    fun allProgress(): Set<FilesProcessType> {
        return filesProgress
    }

    fun clear() {
        filesProgress.clear()
    }
}
