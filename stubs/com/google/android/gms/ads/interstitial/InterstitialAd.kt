// Stand-in for Google Mobile Ads' InterstitialAd (play-services-ads is served, but the ad service
// is not rebuilt: the real SDK needs Google Play services, an app id and the network): the ad
// service is not rebuilt. load reports a loaded ad on the main thread; show draws nothing and
// reports shown, impression and dismissed at once; no revenue is invented, so the paid listener is
// never called.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.OnPaidEventListener

class InterstitialAd private constructor() {

    var fullScreenContentCallback: FullScreenContentCallback? = null

    fun setOnPaidEventListener(listener: OnPaidEventListener?) {
    }

    fun show(activity: Activity) {
        fullScreenContentCallback?.apply {
            onAdShowedFullScreenContent()
            onAdImpression()
            onAdDismissedFullScreenContent()
        }
    }

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, adRequest: AdRequest, loadCallback: InterstitialAdLoadCallback) {
            // The unit id and request are ignored and onAdFailedToLoad never fires, unlike the
            // SDK, whose load can fail.
            Handler(Looper.getMainLooper()).post { loadCallback.onAdLoaded(InterstitialAd()) }
        }
    }
}
