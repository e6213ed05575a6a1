// Stand-in for the Adjust SDK (adjust-android is not served here): attribution is not rebuilt; each
// call is logged to Logcat and goes no further.
package com.adjust.sdk

import android.util.Log

object Adjust {
    private const val TAG = "Adjust"

    @JvmStatic
    fun onCreate(config: AdjustConfig) {
        Log.i(TAG, "onCreate appToken=${config.appToken} environment=${config.environment}")
    }

    @JvmStatic
    fun onResume() {
        Log.i(TAG, "onResume")
    }

    @JvmStatic
    fun onPause() {
        Log.i(TAG, "onPause")
    }

    @JvmStatic
    fun trackAdRevenue(adRevenue: AdjustAdRevenue) {
        Log.i(TAG, "trackAdRevenue source=${adRevenue.source} revenue=${adRevenue.revenue} currency=${adRevenue.currency}")
    }
}
