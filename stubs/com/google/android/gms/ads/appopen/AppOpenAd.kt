// Stand-in for Google Mobile Ads' AppOpenAd (play-services-ads is served, but the ad service is not
// rebuilt: the real SDK needs Google Play services, an app id and the network): the ad service is
// not rebuilt. load reports a loaded ad on the main thread; show draws nothing and reports shown,
// impression and dismissed at once.
package com.google.android.gms.ads.appopen

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError

class AppOpenAd private constructor() {

    var fullScreenContentCallback: FullScreenContentCallback? = null

    fun show(activity: Activity) {
        fullScreenContentCallback?.apply {
            onAdShowedFullScreenContent()
            onAdImpression()
            onAdDismissedFullScreenContent()
        }
    }

    abstract class AppOpenAdLoadCallback {
        open fun onAdLoaded(appOpenAd: AppOpenAd) {}
        open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
    }

    companion object {
        const val APP_OPEN_AD_ORIENTATION_PORTRAIT = 1

        @JvmStatic
        fun load(
            context: Context,
            adUnitId: String,
            adRequest: AdRequest,
            orientation: Int,
            loadCallback: AppOpenAdLoadCallback
        ) {
            // The unit id, request and orientation are ignored and onAdFailedToLoad is never
            // called, unlike the SDK, whose load can fail.
            Handler(Looper.getMainLooper()).post { loadCallback.onAdLoaded(AppOpenAd()) }
        }
    }
}
