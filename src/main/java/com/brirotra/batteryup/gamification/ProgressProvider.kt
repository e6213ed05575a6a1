/*
 * Records which cleanup processes have finished, in two insertion-ordered sets, one for
 * ProcessType and one for FilesProcessType, each cleared on its own.
 */
package com.brirotra.batteryup.gamification

import com.brirotra.batteryup.screens.ProcessType
import com.brirotra.batteryup.screens.files.FilesProcessType

class ProgressProvider {

    /**
     * Set semantics make adding the same type twice a no-op.
     */
    private val progress = linkedSetOf<ProcessType>()
    private val filesProgress = linkedSetOf<FilesProcessType>()

    fun addProgress(processType: ProcessType) {
        progress += processType
    }

    fun addProgress(processType: FilesProcessType) {
        filesProgress += processType
    }

    /**
     * Returns the live set itself, so later adds and clear show through to holders.
     */
    fun allProgress(): Set<ProcessType> = progress

    fun allFilesProgress(): Set<FilesProcessType> = filesProgress

    fun clear() {
        progress.clear()
    }

    fun clearFiles() {
        filesProgress.clear()
    }
}
