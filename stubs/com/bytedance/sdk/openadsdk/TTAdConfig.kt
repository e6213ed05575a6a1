// Stand-in for Pangle's TTAdConfig (pangle is not served here).
package com.bytedance.sdk.openadsdk

class TTAdConfig private constructor(
    val appId: String?,
    val debug: Boolean,
    val useTextureView: Boolean,
    val coppa: Int
) {

    class Builder {
        private var appId: String? = null
        private var debug = false
        private var useTextureView = false
        private var coppa = -1

        fun appId(appId: String): Builder {
            this.appId = appId
            return this
        }

        fun debug(debug: Boolean): Builder {
            this.debug = debug
            return this
        }

        fun useTextureView(useTextureView: Boolean): Builder {
            this.useTextureView = useTextureView
            return this
        }

        fun coppa(coppa: Int): Builder {
            this.coppa = coppa
            return this
        }

        fun build(): TTAdConfig = TTAdConfig(appId, debug, useTextureView, coppa)
    }
}
