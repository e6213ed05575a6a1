// Stand-in for Google Mobile Ads' AdView (play-services-ads is served, but the ad service is not
// rebuilt: the real SDK needs Google Play services, an app id and the network): a banner view that
// draws nothing. loadAd reports a loaded ad and its impression on the main thread; no revenue is
// invented, so the paid listener is never called.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.FrameLayout

class AdView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /**
     * Both this and adSize can be set again here, whereas the SDK's AdView throws
     * IllegalStateException on a second set.
     */
    var adUnitId: String? = null
    var adSize: AdSize? = null
    var adListener: AdListener? = null

    fun setOnPaidEventListener(listener: OnPaidEventListener?) {
    }

    fun loadAd(request: AdRequest) {
        check(adUnitId != null && adSize != null) {
            "The ad size and ad unit ID must be set before loadAd is called."
        }
        Handler(Looper.getMainLooper()).post {
            adListener?.onAdLoaded()
            adListener?.onAdImpression()
        }
    }
}
