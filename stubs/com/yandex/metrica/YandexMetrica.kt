// Stand-in for AppMetrica's YandexMetrica (the served mobmetricalib 3.16.2 has no AdRevenue or
// reportAdRevenue): analytics are not rebuilt; each call is logged to Logcat and goes no further.
package com.yandex.metrica

import android.app.Application
import android.content.Context
import android.util.Log

object YandexMetrica {
    private const val TAG = "AppMetrica"

    @JvmStatic
    fun activate(context: Context, config: YandexMetricaConfig) {
        Log.i(TAG, "activate apiKey=${config.apiKey} appVersion=${config.appVersion}")
    }

    @JvmStatic
    fun enableActivityAutoTracking(application: Application) {
        Log.i(TAG, "enableActivityAutoTracking")
    }

    @JvmStatic
    fun reportEvent(eventName: String, attributes: Map<String, Any>?) {
        Log.i(TAG, "reportEvent $eventName $attributes")
    }

    @JvmStatic
    fun reportAdRevenue(adRevenue: AdRevenue) {
        Log.i(TAG, "reportAdRevenue micros=${adRevenue.adRevenueMicros} currency=${adRevenue.currency}")
    }

    @JvmStatic
    fun reportReferralUrl(referralUrl: String) {
        Log.i(TAG, "reportReferralUrl $referralUrl")
    }
}
