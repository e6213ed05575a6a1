// Stand-in for Google Mobile Ads' InitializationStatus (play-services-ads is not served here): no
// adapters, so it holds nothing.
package com.google.android.gms.ads.initialization

interface InitializationStatus
