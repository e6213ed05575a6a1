package com.brirotra.batteryup.ad.base

/**
 * The interstitial placements: START on the splash, OTHER after scans and cleans.
 */
enum class AdvIntersticial { START, OTHER }
