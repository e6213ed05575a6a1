/*
 * Checks the analytics layer. It checks how UserEvents become ids and payloads, how one tracked
 * event reaches AppMetrica, the analytics log and the Facebook SDK, and how paid events turn into
 * ad revenue. Every check reads ShadowLog lines by tag after calls on the App's analytic object or
 * after calling toAnalytic directly.
 */
package com.brirotra.batteryup.analytic

import com.brirotra.batteryup.ad.admob.AdEvent
import com.brirotra.batteryup.ad.base.AdvIntersticial
import com.brirotra.batteryup.analytic.entities.UserEvent
import com.brirotra.batteryup.app
import com.brirotra.batteryup.analyticsIds
import com.brirotra.batteryup.utils.toCurrency
import com.facebook.FacebookSdk
import com.facebook.LoggingBehavior
import com.google.android.gms.ads.AdError
import com.qualavan.newc.adv.interstitial.InterstitialEvent
import com.valvoria.comm.adv.appopen.AppOpenEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {

    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    @Test
    fun nextStartCountsOnFromTheStoredSessionCount() {
        // App creation already counted session 1, so a second onAppStart stores 2 and logs it with
        // first_start still true.
        app.sessionsCountHandler.onAppStart()
        assertEquals(2L, app.sessionCountValue.get())
        assertTrue(logs("AppMetrica").contains("reportEvent session_start {count=2, first_start=true}"))
    }

    @Test
    fun eachEventReachesEveryWrapper() {
        // Debug mode with APP_EVENTS logging makes the Facebook SDK write its app events to the
        // log; debug mode is switched off again in finally.
        FacebookSdk.setIsDebugEnabled(true)
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS)
        try {
            app.analytic.track(UserEvent.InterstitialEvent(InterstitialEvent.OnAdShowedFullScreenContent(), AdvIntersticial.OTHER))
            app.analytic.track(UserEvent.BannerEvent(AdEvent.OnAdLoaded))
        } finally {
            FacebookSdk.setIsDebugEnabled(false)
        }
        assertTrue(logs("AppMetrica").contains("reportEvent inter_showed {type=OTHER, first_start=true}"))
        assertTrue("banner_loaded" in analyticsIds())
        // The interstitial showing and the banner loading each yield one AdImpression event, in
        // the order they were tracked.
        val impressions = logs("FacebookSDK.AppEvents").filter { it.contains("\"_eventName\":\"AdImpression\"") }
        assertEquals(2, impressions.size)
        assertTrue(impressions[0].contains("\"ad_type\":\"interstitial\""))
        assertTrue(impressions[1].contains("\"ad_type\":\"banner\""))
    }

    @Test
    fun paidEventsBecomeRevenueOnlyWithAKnownCurrency() {
        app.analytic.track(UserEvent.InterstitialEvent(
            InterstitialEvent.OnAdPaid(1_500_000, "USD".toCurrency(), 1, "unit"), AdvIntersticial.START))
        app.analytic.track(UserEvent.BannerEvent(AdEvent.OnAdPaid(2_500, "EUR".toCurrency(), 1, "unit")))
        app.analytic.track(UserEvent.BannerEvent(AdEvent.OnAdPaid(9_000, "NOPE".toCurrency(), 1, "unit")))
        app.analytic.track(UserEvent.InterstitialEvent(
            InterstitialEvent.OnAdPaid(9_000, null.toCurrency(), 1, "unit"), AdvIntersticial.OTHER))

        // Only USD and EUR yield revenue lines; "NOPE" and the null code yield none.
        assertEquals(
            listOf("reportAdRevenue micros=1500000 currency=USD", "reportAdRevenue micros=2500 currency=EUR"),
            logs("AppMetrica").filter { it.startsWith("reportAdRevenue") })
        // Paid events are no plain events, and the unknown codes are recorded.
        assertTrue(logs("AppMetrica").none { it.startsWith("reportEvent") && it.contains("paid") })
        // Each of the two unusable codes leaves exactly one CurrencyException log line.
        assertEquals(2, logs("FirebaseCrashlytics").count { it.contains("CurrencyException") })
    }

    @Test
    fun toAnalyticMapsEventsToIdsAndPayloads() {
        // Returns the id and full payload, or null when an event has no analytic form; firstStart
        // defaults to true.
        fun map(event: UserEvent, firstStart: Boolean = true) = event.toAnalytic(firstStart)?.let { it.id to it.fullPayload }

        assertEquals("inter_load_failed" to mapOf("type" to "START", "code" to 3, "message" to "no fill", "first_start" to false),
            map(UserEvent.InterstitialEvent(InterstitialEvent.OnAdLoadFailedToLoad(3, "no fill"), AdvIntersticial.START), false))
        assertEquals("inter_dismissed" to mapOf("type" to "OTHER", "first_start" to true),
            map(UserEvent.InterstitialEvent(InterstitialEvent.OnAdDismissedFullScreenContent(), AdvIntersticial.OTHER)))
        assertEquals("app_open_show_failed" to mapOf("code" to 1, "message" to "busy", "first_start" to true),
            map(UserEvent.AdvOpenEvent(AppOpenEvent.OnAdFailedToShow(AdError(1, "busy")))))
        // A null AdError yields the strings "null" for code and message.
        assertEquals("app_open_load_failed" to mapOf("code" to "null", "message" to "null", "first_start" to true),
            map(UserEvent.AdvOpenEvent(AppOpenEvent.OnAdFailedToLoad(null))))
        assertEquals("banner_clicked" to mapOf("first_start" to true), map(UserEvent.BannerEvent(AdEvent.OnAdClicked)))
        assertEquals("remote_config_name" to mapOf("name" to "summer", "first_start" to true),
            map(UserEvent.RemoteConfigName("summer")))
        // The count lands in the payload as a Long under the key "show".
        assertEquals("notif_permission_granted" to mapOf("show" to 2L, "first_start" to true),
            map(UserEvent.NotifPermissionGranted(2)))
        // Paid events have no plain analytic form and go only to revenue.
        assertNull(map(UserEvent.BannerEvent(AdEvent.OnAdPaid(1, null, 0, "u"))))
        assertNull(map(UserEvent.InterstitialEvent(InterstitialEvent.OnAdPaid(1, null, 0, "u"), AdvIntersticial.START)))
    }
}
