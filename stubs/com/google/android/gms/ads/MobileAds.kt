// Stand-in for Google Mobile Ads' MobileAds (play-services-ads is served, but the ad service is not
// rebuilt: the real SDK needs Google Play services, an app id and the network): the ad service is
// not rebuilt; initialize reports a finished initialisation on the main thread.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        Handler(Looper.getMainLooper()).post {
            listener.onInitializationComplete(object : InitializationStatus {})
        }
    }
}
