// Stand-in for Google Mobile Ads' FullScreenContentCallback (play-services-ads is served, but the
// ad service is not rebuilt: the real SDK needs Google Play services, an app id and the network):
// events of an interstitial or app-open ad.
package com.google.android.gms.ads

abstract class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(error: AdError) {}
    open fun onAdImpression() {}
    open fun onAdClicked() {}
    open fun onAdDismissedFullScreenContent() {}
}
