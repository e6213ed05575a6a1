/*
 * Callbacks that AdmobInterstitialImpl forwards AdMob's full-screen events to.
 */
package com.brirotra.batteryup.ad.base

/**
 * What happens to an interstitial once it is asked to show.
 */
interface DisplayHandler {
    fun onFailed(code: Int?, message: String?)

    fun onShowed()

    fun onDismissed()

    fun onAdClicked()

    fun onAdImpression()
}
