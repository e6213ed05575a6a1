package com.brirotra.batteryup.ad.admob.nat

/**
 * The native ad placements, keys of AdvModule's native helper map; there are none yet.
 */
enum class AdvNative
