/*
 * Serializable record of one found file: its name, extension, byte size and absolute path.
 */
package com.brirotra.batteryup.screens.files.actions

import java.io.Serializable

class JunkFile(
    val name: String,
    val ext: String,
    val sizeInBytes: Long,
    val fullPath: String
): Serializable
