/*
 * Pairs an available amount with a total, in MB or bytes.
 */
package com.brirotra.batteryup.screens.files.managers

data class Memory(
    val avaialbe: Long,
    val total: Long
)
