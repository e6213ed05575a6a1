/*
 * Navigation contract for the files screens; callers pick the next screen by passing a
 * FilesProcessType or an extension set.
 */
package com.brirotra.batteryup.screens.files

interface FilesProcessRouter {
    fun back()
    fun gotoProcess(process: FilesProcessType)
    fun gotoResultClean(process: FilesProcessType)
    fun gotoResultScan(process: FilesProcessType)
    fun gotoBefore(filesProcessType: FilesProcessType)
    fun gotoProcess()
    fun gotoOptions()
    fun gotoClean(exts: Set<String>)
    fun gotoFilesList(exts: Set<String>)
}
