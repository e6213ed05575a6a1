// Stand-in for the Adjust SDK's AdjustConfig (adjust-android is not served here).
package com.adjust.sdk

import android.content.Context

class AdjustConfig(context: Context, val appToken: String, val environment: String) {

    companion object {
        const val ENVIRONMENT_PRODUCTION = "production"
    }
}
