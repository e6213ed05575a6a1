/*
 * Keeps the ad SDK behind one interface for a single loaded interstitial.
 */
package com.brirotra.batteryup.ad.base

import android.app.Activity

/**
 * One loaded interstitial ad.
 */
interface Interstitial {
    fun show(activity: Activity)

    fun setOnPaid(handler: PaidHandler)

    fun setOnDisplay(handler: DisplayHandler)
}
