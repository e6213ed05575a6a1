// Stand-in for AppMetrica's YandexMetricaConfig (the served mobmetricalib 3.16.2 has no AdRevenue
// or reportAdRevenue).
package com.yandex.metrica

class YandexMetricaConfig private constructor(val apiKey: String, val appVersion: String?) {

    /**
     * Only the app version can be set, unlike AppMetrica's builder, which also offers options such
     * as withLogs.
     */
    class Builder internal constructor(private val apiKey: String) {
        private var appVersion: String? = null

        fun withAppVersion(appVersion: String): Builder {
            this.appVersion = appVersion
            return this
        }

        fun build(): YandexMetricaConfig = YandexMetricaConfig(apiKey, appVersion)
    }

    companion object {
        @JvmStatic
        fun newConfigBuilder(apiKey: String): Builder = Builder(apiKey)
    }
}
