// Stand-in for Google Mobile Ads' AdValue (play-services-ads is served, but the ad service is not
// rebuilt: the real SDK needs Google Play services, an app id and the network): the revenue of a
// paid event, in micros of the currency.
package com.google.android.gms.ads

class AdValue(val precisionType: Int, val currencyCode: String, val valueMicros: Long)
