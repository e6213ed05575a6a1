/*
 * Integer scores for each cleanup area plus the fractional total.
 */
package com.brirotra.batteryup.optim

class Optim(
    val appCache: Int,
    val socialCache: Int,
    val ram: Int,
    val total: Float
)
