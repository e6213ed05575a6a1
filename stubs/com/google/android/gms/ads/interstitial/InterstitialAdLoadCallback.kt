// Stand-in for Google Mobile Ads' InterstitialAdLoadCallback (play-services-ads is served, but the
// ad service is not rebuilt: the real SDK needs Google Play services, an app id and the network).
package com.google.android.gms.ads.interstitial

import com.google.android.gms.ads.LoadAdError

abstract class InterstitialAdLoadCallback {
    open fun onAdLoaded(interstitialAd: InterstitialAd) {}
    open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
}
