// Stand-in for Google Mobile Ads' AdValue (play-services-ads is not served here): the revenue of a
// paid event, in micros of the currency.
package com.google.android.gms.ads

class AdValue(val precisionType: Int, val currencyCode: String, val valueMicros: Long)
