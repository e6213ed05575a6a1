/*
 * Logs ad impressions to Facebook App Events. An interstitial shown full screen counts as an
 * interstitial impression, and a loaded banner counts as a banner impression. Other events are
 * dropped. init sets the application id and initializes the SDK before it creates the logger that
 * the wrapper holds.
 */
package com.brirotra.batteryup.analytic.wrappers

import android.content.Context
import android.os.Bundle
import com.brirotra.batteryup.ad.admob.AdEvent
import com.brirotra.batteryup.analytic.entities.AdType
import com.brirotra.batteryup.analytic.entities.UserEvent
import com.brirotra.batteryup.analytic.toAnalytic
import com.qualavan.newc.adv.interstitial.InterstitialEvent
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsConstants
import com.facebook.appevents.AppEventsLogger

class FacebookAnalyticWrapperImpl(private val appEventsLogger: AppEventsLogger) : AnalyticWrapper {
    override fun track(event: UserEvent) {
        if (event is UserEvent.InterstitialEvent && event.event is InterstitialEvent.OnAdShowedFullScreenContent) {
            trackAdImpression(AdType.INTERSTITIAL)
        }

        // A banner is counted when it loads, not when it is displayed.
        if (event is UserEvent.BannerEvent && event.event is AdEvent.OnAdLoaded) {
            trackAdImpression(AdType.BANNER)
        }
    }

    private fun trackAdImpression(adType: AdType) {
        val bundle = Bundle().apply {
            // The ad type goes into the ad_type parameter as the string that toAnalytic returns.
            putString("ad_type", adType.toAnalytic())
        }
        appEventsLogger.logEvent(AppEventsConstants.EVENT_NAME_AD_IMPRESSION, bundle)
    }


    companion object {
        fun init(applicationContext: Context, facebookId: String): AnalyticWrapper {
            FacebookSdk.setApplicationId(facebookId)
            FacebookSdk.sdkInitialize(applicationContext)

            val appEventsLogger = AppEventsLogger.newLogger(applicationContext)
            return FacebookAnalyticWrapperImpl(appEventsLogger)
        }
    }
}
