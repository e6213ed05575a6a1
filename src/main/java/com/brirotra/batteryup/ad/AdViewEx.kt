/*
 * Configures and loads an AdMob banner, reporting paid, loaded, clicked and impression events to
 * the app's analytics. loadBanner sets the ad unit id and size before calling loadAd, because
 * AdView needs both before a request. getAdvSize derives a width in dp from the container, or from
 * the screen if the container has no width yet.
 */
package com.brirotra.batteryup.ad

import android.app.Activity
import android.util.DisplayMetrics
import android.view.Display
import android.view.View
import com.brirotra.batteryup.App
import com.brirotra.batteryup.ad.admob.AdEvent
import com.brirotra.batteryup.analytic.entities.UserEvent
import com.brirotra.batteryup.utils.toCurrency
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

fun AdView.loadBanner(activity: Activity, container: View, adaptiveId: String) =

    with(this) {
        adUnitId = adaptiveId
        adSize = getAdvSize(container, activity)
        val request = AdRequest.Builder().build()



        with(this) {
            // Paid events carry the value in micros, the currency and the precision type, tagged
            // with the ad unit id.
            this.setOnPaidEventListener { adValue ->
                App.instance.analytic.track(UserEvent.BannerEvent(AdEvent.OnAdPaid(
                    adValue.valueMicros, adValue.currencyCode.toCurrency(), adValue.precisionType, adaptiveId)))
            }
            this.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    App.instance.analytic.track(UserEvent.BannerEvent(AdEvent.OnAdLoaded))
                }

                override fun onAdClicked() {
                    App.instance.analytic.track(UserEvent.BannerEvent(AdEvent.OnAdClicked))
                }

                override fun onAdImpression() {
                    App.instance.analytic.track(UserEvent.BannerEvent(AdEvent.OnAdImpression))
                }
            }
        }
        loadAd(request)
        Unit
    }

private fun getAdvSize(container: View, activity: Activity): AdSize {
    val display: Display = activity.windowManager.defaultDisplay

    val outMetrics = DisplayMetrics()
    display.getMetrics(outMetrics)

    val density = outMetrics.density

    var adWidthPixels = container.width.toFloat()
    // A width of 0 means the container is not laid out yet, so the full screen width is used
    // instead.
    if (adWidthPixels == 0f) {
        adWidthPixels = outMetrics.widthPixels.toFloat()
    }

    // Pixels to dp: for example, 1080 px at density 2.75 gives 392.
    val adWidth = (adWidthPixels / density).toInt()
    var adaSize = AdSize.getCurrentOrientationInlineAdaptiveBannerAdSize(activity, adWidth)
    val height = container.height
    if (height == 0) {
        adaSize.height
    }
    // The returned size is adWidth dp wide and 160 dp high.
    adaSize = AdSize(adWidth, 160)
    return adaSize
}
