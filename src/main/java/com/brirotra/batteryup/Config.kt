/*
 * Shared constants: two delay values, a push flag and a low-level threshold.
 */
package com.brirotra.batteryup

object Config {
    val FULL_OP_DELAY = 10_000L
    val FULL_OP_DELAY_SHORT = 2_000L
    val CUSTOM_PUSHES = true
    val LOW_LEVEL = 20
}
