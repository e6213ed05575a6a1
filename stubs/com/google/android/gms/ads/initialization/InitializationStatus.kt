// Stand-in for Google Mobile Ads' InitializationStatus (play-services-ads is served, but the ad
// service is not rebuilt: the real SDK needs Google Play services, an app id and the network): no
// adapters, so it holds nothing.
package com.google.android.gms.ads.initialization

interface InitializationStatus
