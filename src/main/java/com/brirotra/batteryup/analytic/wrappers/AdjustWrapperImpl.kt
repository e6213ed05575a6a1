/*
 * Forwards paid-ad revenue from interstitial and banner events to Adjust and ignores every other
 * event. track picks out the two OnAdPaid cases and hands their micros amount and currency to
 * handlePaidEvent, which builds and sends the Adjust revenue record.
 */
package com.brirotra.batteryup.analytic.wrappers

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAdRevenue
import com.brirotra.batteryup.ad.admob.AdEvent
import com.brirotra.batteryup.analytic.entities.UserEvent
import com.qualavan.newc.adv.interstitial.InterstitialEvent
import java.util.Currency

class AdjustWrapperImpl private constructor() : AnalyticWrapper {

    override fun track(event: UserEvent) {
        if (event is UserEvent.InterstitialEvent && event.event is InterstitialEvent.OnAdPaid) {
            handlePaidEvent(event.event.revenueMicros, event.event.currency)
        }
        if (event is UserEvent.BannerEvent && event.event is AdEvent.OnAdPaid) {
            handlePaidEvent(event.event.revenueMicros, event.event.currency)
        }
    }

    /**
     * A null currency skips reporting entirely, so no revenue is sent for that payment.
     */
    private fun handlePaidEvent(revenueMicros: Long, currency: Currency?) = currency?.let {
        val adRevenue = AdjustAdRevenue("admob_sdk")
        // Micros are divided by one million as a double, so 2,500,000 micros becomes 2.5 in the
        // currency's units.
        adRevenue.setRevenue(revenueMicros / 1000000.toDouble(), it.currencyCode)

        Adjust.trackAdRevenue(adRevenue)
    }

    companion object {
        fun init(): AdjustWrapperImpl {
            return AdjustWrapperImpl()
        }
    }
}
