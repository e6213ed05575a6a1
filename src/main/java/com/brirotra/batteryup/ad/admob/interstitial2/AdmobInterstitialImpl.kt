/*
 * Adapts an AdMob InterstitialAd to the app's Interstitial, turning the SDK's paid listener and
 * full-screen callback into PaidHandler and DisplayHandler calls. Each setter replaces the ad's
 * single listener, so calling it twice keeps only the last handler.
 */
package com.brirotra.batteryup.ad.admob.interstitial2

import android.app.Activity
import com.brirotra.batteryup.ad.base.DisplayHandler
import com.brirotra.batteryup.ad.base.Interstitial
import com.brirotra.batteryup.ad.base.PaidHandler
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.interstitial.InterstitialAd

/**
 * Interstitial over a loaded AdMob InterstitialAd.
 */
class AdmobInterstitialImpl(private val ad: InterstitialAd) : Interstitial {

    override fun show(activity: Activity) {
        ad.show(activity)
    }

    override fun setOnPaid(handler: PaidHandler) {
        // The AdValue fields go out unchanged: the micros, the ISO currency code string and the
        // SDK's precision constant.
        ad.setOnPaidEventListener { adValue ->
            handler.onPaid(adValue.valueMicros, adValue.currencyCode, adValue.precisionType)
        }
    }

    override fun setOnDisplay(handler: DisplayHandler) {
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                handler.onFailed(error.code, error.message)
            }

            override fun onAdShowedFullScreenContent() {
                handler.onShowed()
            }

            override fun onAdDismissedFullScreenContent() {
                handler.onDismissed()
            }

            override fun onAdClicked() {
                handler.onAdClicked()
            }

            override fun onAdImpression() {
                handler.onAdImpression()
            }
        }
    }
}
