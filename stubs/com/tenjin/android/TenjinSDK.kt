// Stand-in for the Tenjin SDK (tenjin is not served here): attribution is not rebuilt; each call is
// logged to Logcat and goes no further.
package com.tenjin.android

import android.content.Context
import android.util.Log

class TenjinSDK private constructor(private val apiKey: String) {

    fun connect() {
        Log.i(TAG, "connect apiKey=$apiKey")
    }

    companion object {
        private const val TAG = "Tenjin"

        @JvmStatic
        fun getInstance(context: Context, apiKey: String): TenjinSDK = TenjinSDK(apiKey)
    }
}
