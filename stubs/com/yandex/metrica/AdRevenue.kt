// Stand-in for AppMetrica's AdRevenue (the served mobmetricalib 3.16.2 has no AdRevenue or
// reportAdRevenue): the revenue as given, in micros of the currency.
package com.yandex.metrica

import java.util.Currency

class AdRevenue private constructor(val adRevenueMicros: Long, val currency: Currency) {

    /**
     * No optional fields such as ad network or ad type can be set here, unlike AppMetrica's
     * builder.
     */
    class Builder internal constructor(private val adRevenueMicros: Long, private val currency: Currency) {
        fun build(): AdRevenue = AdRevenue(adRevenueMicros, currency)
    }

    companion object {
        @JvmStatic
        fun newBuilder(adRevenueMicros: Long, currency: Currency): Builder = Builder(adRevenueMicros, currency)
    }
}
