// Stand-in for Google Mobile Ads' AdListener (play-services-ads is not served here): banner events.
package com.google.android.gms.ads

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdImpression() {}
    open fun onAdClicked() {}
}
