// Stand-in for Google Mobile Ads' AdListener (play-services-ads is served, but the ad service is
// not rebuilt: the real SDK needs Google Play services, an app id and the network): banner events.
package com.google.android.gms.ads

/**
 * No onAdFailedToLoad, unlike the SDK.
 */
abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdImpression() {}
    open fun onAdClicked() {}
}
