/*
 * Available and total storage, in units chosen by the caller.
 */
package com.brirotra.batteryup.fs

data class Memory(
    val avaialbe:Long,
    val total:Long
)
