// Stand-in for Google Mobile Ads' AdError (play-services-ads is not served here).
package com.google.android.gms.ads

open class AdError(val code: Int, val message: String, val domain: String)
