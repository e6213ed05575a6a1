/*
 * Sends events to AppMetrica. Paid-ad events from interstitials and banners go out as ad revenue.
 * Any other event that toAnalytic maps to an AnalyticInternalEvent is reported by its id with its
 * payload. init must run before track, because it activates the SDK with the application and turns
 * on activity auto-tracking before it returns the wrapper.
 */
package com.brirotra.batteryup.analytic.wrappers

import android.app.Application
import androidx.core.content.pm.PackageInfoCompat
import com.brirotra.batteryup.App
import com.brirotra.batteryup.ad.admob.AdEvent
import com.brirotra.batteryup.analytic.entities.AnalyticInternalEvent
import com.brirotra.batteryup.analytic.entities.UserEvent
import com.brirotra.batteryup.analytic.toAnalytic
import com.qualavan.newc.adv.interstitial.InterstitialEvent
import com.yandex.metrica.AdRevenue
import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig
import java.util.Currency

class AppMetricaWrapperImpl private constructor() : AnalyticWrapper {

    override fun track(event: UserEvent) {
        // The mapping runs before the paid checks, so it is computed even for events that end up
        // as revenue. A null result means the event is not reported.
        val analyticEvent: AnalyticInternalEvent? =
            event.toAnalytic(App.instance.firstStartLocal)

        if (event is UserEvent.InterstitialEvent && event.event is InterstitialEvent.OnAdPaid) {
            handlePaidEvent(event.event.revenueMicros, event.event.currency)
            // Returning here keeps a paid event from also being reported as a plain event below.
            return
        }
        if (event is UserEvent.BannerEvent && event.event is AdEvent.OnAdPaid) {
            handlePaidEvent(event.event.revenueMicros, event.event.currency)
            return
        }
        analyticEvent?.let {
            YandexMetrica.reportEvent(it.id, it.fullPayload)
        }
    }

    private fun handlePaidEvent(revenueMicros: Long, currency: Currency?) = currency?.let {
        // Unlike the Adjust wrapper, the amount is passed on as micros without conversion. A null
        // currency drops the payment.
        YandexMetrica.reportAdRevenue(AdRevenue.newBuilder(revenueMicros, it).build())

    }


    companion object {
        fun init(app: Application): AppMetricaWrapperImpl {
            val config = YandexMetricaConfig
                .newConfigBuilder("YOUR_APPMETRICA_API_KEY")
                .withAppVersion(getVersionCode(app))
                .build()

            YandexMetrica.activate(app.applicationContext, config)
            YandexMetrica.enableActivityAutoTracking(app)

            return AppMetricaWrapperImpl()
        }

        /**
         * The version code is read as a long through the compat helper and passed to the config as
         * a string.
         */
        private fun getVersionCode(app: Application): String =
            PackageInfoCompat.getLongVersionCode(app.packageManager.getPackageInfo(app.packageName, 0)).toString()
    }
}
