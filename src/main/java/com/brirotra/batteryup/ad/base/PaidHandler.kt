/*
 * Receives the revenue reported for an interstitial, as raw SDK values.
 */
package com.brirotra.batteryup.ad.base

interface PaidHandler {
    /**
     * revenueMicros is in millionths of the currency unit.
     */
    fun onPaid(revenueMicros: Long, currencyCode: String, precisionType: Int)
}
