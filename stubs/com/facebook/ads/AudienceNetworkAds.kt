// Stand-in for Facebook Audience Network's AudienceNetworkAds (audience-network-sdk is not served
// here): the ad service is not rebuilt; initialize is logged to Logcat and goes no further.
package com.facebook.ads

import android.content.Context
import android.util.Log

object AudienceNetworkAds {
    @JvmStatic
    fun initialize(context: Context) {
        Log.i("AudienceNetwork", "initialize ${context.packageName}")
    }
}
