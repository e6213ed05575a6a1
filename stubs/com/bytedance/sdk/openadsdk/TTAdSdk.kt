// Stand-in for Pangle's TTAdSdk (pangle is not served here): the ad service is not rebuilt; init is
// logged to Logcat and goes no further, so the callback is not called.
package com.bytedance.sdk.openadsdk

import android.content.Context
import android.util.Log

object TTAdSdk {
    private const val TAG = "Pangle"

    @JvmStatic
    fun init(context: Context, config: TTAdConfig, callback: InitCallback) {
        Log.i(TAG, "init appId=${config.appId} debug=${config.debug} useTextureView=${config.useTextureView} coppa=${config.coppa}")
    }

    interface InitCallback {
        fun success()
        fun fail(code: Int, msg: String)
    }
}
