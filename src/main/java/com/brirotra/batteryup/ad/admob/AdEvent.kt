/*
 * A closed set of banner events: payment carries revenue data, and the other three are singletons
 * that toAnalytic maps to fixed ids.
 */
package com.brirotra.batteryup.ad.admob

import java.util.Currency

/**
 * Banner events, reported as UserEvent.BannerEvent.
 */
sealed class AdEvent {
    /**
     * revenueMicros is in millionths of the currency unit; currency is null when the code is
     * unknown.
     */
    class OnAdPaid(
        val revenueMicros: Long,
        val currency: Currency?,
        val precisionType: Int,
        val adUnitId: String
    ) : AdEvent()
    object OnAdClicked : AdEvent()
    object OnAdImpression : AdEvent()
    object OnAdLoaded : AdEvent()
}
