// Stand-in for Google Mobile Ads' OnInitializationCompleteListener (play-services-ads is served,
// but the ad service is not rebuilt: the real SDK needs Google Play services, an app id and the
// network).
package com.google.android.gms.ads.initialization

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(initializationStatus: InitializationStatus)
}
