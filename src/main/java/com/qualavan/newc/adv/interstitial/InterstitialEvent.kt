/*
 * One sealed type for everything the interstitial cycle reports, from init through load, show and
 * dismissal. toAnalytic maps each case to an id and drops OnAdPaid.
 */
package com.qualavan.newc.adv.interstitial

import com.brirotra.batteryup.ad.base.Interstitial
import java.util.Currency

/**
 * The steps of AdmobInterHelper's load, show and reload cycle.
 */
sealed class InterstitialEvent {
    class Init : InterstitialEvent()
    class IsReloading : InterstitialEvent()
    /**
     * Carries the loaded ad itself, so whoever receives it can keep the ad for a later show.
     */
    class OnAdLoadLoaded(val adv: Interstitial) : InterstitialEvent()
    class OnAdLoadFailedToLoad(val code: Int, val message: String?) : InterstitialEvent()
    /**
     * code is nullable here, unlike in the load failure, and toAnalytic turns it into a string.
     */
    class OnAdFailedToShowFullScreenContent(val code: Int?, val message: String?) : InterstitialEvent()
    class OnAdShowedFullScreenContent : InterstitialEvent()
    class OnAdClicked : InterstitialEvent()
    class OnAdImpression : InterstitialEvent()
    /**
     * revenueMicros is in millionths of the currency unit; currency is null when the code is
     * unknown.
     */
    class OnAdPaid(
        val revenueMicros: Long,
        val currency: Currency?,
        val precisionType: Int,
        val adUnitId: String
    ) : InterstitialEvent()
    class OnAdDismissedFullScreenContent : InterstitialEvent()
}
