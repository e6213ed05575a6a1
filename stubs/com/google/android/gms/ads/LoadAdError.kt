// Stand-in for Google Mobile Ads' LoadAdError (play-services-ads is served, but the ad service is
// not rebuilt: the real SDK needs Google Play services, an app id and the network).
package com.google.android.gms.ads

/**
 * Lacks the SDK's responseInfo.
 */
class LoadAdError(code: Int, message: String) : AdError(code, message)
