/*
 * Sorts interstitial events into those that occur while an ad is on screen or being interacted
 * with, and all the rest.
 */
package com.qualavan.newc.adv.interstitial

fun InterstitialEvent.isVisible():Boolean {
    // Because there is no else branch, a new InterstitialEvent subtype fails to compile until it
    // gets a value here.
    return when (this) {
        is InterstitialEvent.Init -> false
        is InterstitialEvent.IsReloading -> false
        is InterstitialEvent.OnAdLoadLoaded -> false
        is InterstitialEvent.OnAdLoadFailedToLoad -> false
        is InterstitialEvent.OnAdFailedToShowFullScreenContent -> false
        is InterstitialEvent.OnAdShowedFullScreenContent -> true
        is InterstitialEvent.OnAdClicked -> true
        is InterstitialEvent.OnAdImpression -> true
        is InterstitialEvent.OnAdPaid -> true
        is InterstitialEvent.OnAdDismissedFullScreenContent -> false
    }
}
