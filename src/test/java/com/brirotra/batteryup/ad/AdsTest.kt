/*
 * Tests the app-open ad, interstitials and banners only through the log lines they hand to
 * AppMetrica. The ad event subjects are driven by hand with onNext. Where delays matter, an RxJava
 * TestScheduler serves as the computation scheduler and its clock is advanced explicitly. tearDown
 * removes that hook so later tests run on the default scheduler.
 */
package com.brirotra.batteryup.ad

import android.app.Activity
import android.os.Looper
import android.widget.FrameLayout
import com.brirotra.batteryup.AdvModule
import com.brirotra.batteryup.ad.base.AdvIntersticial
import com.brirotra.batteryup.ad.base.DisplayHandler
import com.brirotra.batteryup.ad.base.Interstitial
import com.brirotra.batteryup.ad.base.PaidHandler
import com.brirotra.batteryup.app
import com.brirotra.batteryup.idleMainUntil
import com.brirotra.batteryup.screens.LoadingActivity
import com.brirotra.batteryup.screens.PermissionsActivity
import com.brirotra.batteryup.screens.SplashActivity
import com.brirotra.batteryup.serveConfig
import com.brirotra.batteryup.started
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdView
import com.qualavan.newc.adv.interstitial.InterstitialEvent
import com.qualavan.newc.adv.interstitial.isVisible
import com.valvoria.comm.adv.appopen.AppOpenEvent
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.TimeUnit

/**
 * events() strips the first_start entry and any payload left empty. For example, "reportEvent
 * inter_loaded {type=START, first_start=true}" becomes "inter_loaded {type=START}", and
 * "reportEvent app_open_loaded {first_start=true}" becomes "app_open_loaded".
 */
@RunWith(RobolectricTestRunner::class)
class AdsTest {

    /** The ad events AppMetrica was handed, without the common first_start payload. */
    private fun events(prefix: String) = ShadowLog.getLogsForTag("AppMetrica").map { it.msg }
        .filter { it.startsWith("reportEvent $prefix") }
        .map { it.removePrefix("reportEvent ").replace(Regex(",? ?first_start=\\w+"), "").removeSuffix(" {}") }

    /**
     * Runs only the main-looper tasks already due, without waiting on real time.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @After
    fun tearDown() = RxJavaPlugins.setComputationSchedulerHandler(null)

    /** A loaded interstitial whose handlers the test calls itself. */
    private class HeldInterstitial : Interstitial {
        // The handler the ad helper registers is stored here so a test can fire revenue itself;
        // show does nothing.
        var paid: PaidHandler? = null
        override fun show(activity: Activity) {}
        override fun setOnPaid(handler: PaidHandler) { paid = handler }
        override fun setOnDisplay(handler: DisplayHandler) {}
    }

    @Test
    fun launchShowsTheAppOpenAdThenTheStartInterstitial() {
        // The app-open ad loads while the App starts, so the test waits for that load before the
        // splash can use it.
        idleMainUntil { events("app_open_loaded").isNotEmpty() }
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        idleMainUntil { splash.isFinishing }
        val loading = started().first { it.component!!.className == LoadingActivity::class.java.name }
        val screen = Robolectric.buildActivity(LoadingActivity::class.java, loading).setup().get()
        // The loading screen is checked only after the second START load; by then it has finished.
        idleMainUntil { events("inter_loaded {type=START").size == 2 }

        // Each ad is shown once and, once dismissed, loaded anew.
        assertEquals(1, events("app_open_try_to_show").size)
        assertEquals(2, events("app_open_reloading").size)
        assertEquals(2, events("inter_reloading {type=START").size)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun bannerTakesTheContainerWidthAndReportsItsEvents() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val metrics = activity.resources.displayMetrics
        // The container is laid out 300 px wide, so the banner width in dp is 300 divided by the
        // display density.
        val container = FrameLayout(activity).apply { layout(0, 0, 300, 100) }
        val banner = AdView(activity).also { container.addView(it) }
        banner.loadBanner(activity, container, "banner-unit")
        idle()
        // The click is fired straight on the banner's listener.
        banner.adListener!!.onAdClicked()

        assertEquals((300 / metrics.density).toInt() to 160, banner.adSize!!.width to banner.adSize!!.height)
        assertTrue("banner_clicked" in events("banner"))
        // Before layout the banner spans the screen.
        val wide = AdView(activity).apply { loadBanner(activity, FrameLayout(activity), "banner-unit") }
        assertEquals((metrics.widthPixels / metrics.density).toInt(), wide.adSize!!.width)
    }

    @Test
    fun helpersReloadAtOnceAfterAFailedShowAndAfterTheirDelayAfterAFailedLoad() {
        val clock = TestScheduler()
        // All computation-scheduler timers now run on this clock, so reload delays pass only when
        // the clock is advanced.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        val inter = app.advModule.getAdvInterHelper2(AdvIntersticial.OTHER)
        idleMainUntil { events("app_open_loaded").isNotEmpty() && events("inter_loaded {type=OTHER").isNotEmpty() }
        val appOpenReloads = { events("app_open_reloading").size }
        val interReloads = { events("inter_reloading {type=OTHER").size }

        app.advModule.appOpen.getAdEvents().onNext(AppOpenEvent.OnAdFailedToLoad(null))
        inter.events.onNext(InterstitialEvent.OnAdLoadFailedToLoad(3, "no fill"))
        clock.advanceTimeBy(29, TimeUnit.SECONDS)
        idle()
        // At 29 s neither delay has run out, so both counts still read 1.
        assertEquals(1 to 1, appOpenReloads() to interReloads())
        clock.advanceTimeBy(1, TimeUnit.SECONDS) // the app-open delay is 30 s
        idleMainUntil { appOpenReloads() == 2 }
        assertEquals(2 to 1, appOpenReloads() to interReloads())
        clock.advanceTimeBy(30, TimeUnit.SECONDS) // the interstitial delay is 60 s
        idleMainUntil { interReloads() == 2 }

        // A failed show reloads at once: a plain idle, with no clock advance, takes both counts to
        // 3.
        app.advModule.appOpen.getAdEvents().onNext(AppOpenEvent.OnAdFailedToShow(AdError(1, "busy")))
        inter.events.onNext(InterstitialEvent.OnAdFailedToShowFullScreenContent(1, "busy"))
        idle()
        assertEquals(3 to 3, appOpenReloads() to interReloads())

        // A newly loaded interstitial reports its revenue.
        val held = HeldInterstitial()
        // The load hands the held ad to the helper, which registers its paid handler; firing it
        // logs revenue of 1,000,000 micros in USD.
        inter.events.onNext(InterstitialEvent.OnAdLoadLoaded(held))
        held.paid!!.onPaid(1_000_000, "USD", 1)
        assertTrue(ShadowLog.getLogsForTag("AppMetrica").any { it.msg == "reportAdRevenue micros=1000000 currency=USD" })
    }

    @Test
    fun appOpenIsSkippedOnPermissionsOverAnInterstitialOnDisabledFirstStartAndWhenSwitchedOff() {
        idleMainUntil { events("app_open_loaded").isNotEmpty() }
        val shows = { events("app_open_try_to_show").size }
        val startInter = app.advModule.getAdvInterHelper2(AdvIntersticial.START)

        // Backgrounding the permission screen shows nothing.
        Robolectric.buildActivity(PermissionsActivity::class.java).setup().pause().stop()
        // Nothing shows while the START interstitial is on screen.
        startInter.events.onNext(InterstitialEvent.OnAdShowedFullScreenContent())
        Robolectric.buildActivity(Activity::class.java).setup().pause().stop()
        startInter.events.onNext(InterstitialEvent.OnAdDismissedFullScreenContent())
        // After the dismissal, the served config turns the ad off while the first start is still
        // set.
        serveConfig("""{"serverKey":"frc_223","configName":"c","disableAppOpenOnFirstStart":true}""")
        Robolectric.buildActivity(Activity::class.java).setup().pause().stop()
        assertEquals(0, shows())

        // With the first start cleared, the next activity brought up counts as coming to the
        // foreground and triggers one show.
        app.firstStartValue.set(false)
        val shown = Robolectric.buildActivity(Activity::class.java).setup()
        assertEquals(1, shows())
        // Neither a second screen nor a rotation brings the app to the foreground.
        Robolectric.buildActivity(Activity::class.java).setup().pause().stop()
        shown.recreate()
        assertEquals(1, shows())

        // With the AppOpen feature on, the app-open ad does not even start.
        serveConfig("""{"serverKey":"frc_223","configName":"c","appOpen":true}""")
        // A second module is built on the same App and initialised; the init count stays at 1.
        AdvModule(app, app, app.analytic, app.rc, app.firstStartValue).initAll()
        idle()
        assertEquals(1, events("app_open_init").size)
    }

    @Test
    fun appOpenTracksEachEventOnceAfterARestart() {
        idleMainUntil { events("app_open_loaded").isNotEmpty() }
        app.advModule.appOpen.stop()
        // The ad is stopped and then started again, and one event after the restart must be logged
        // exactly once.
        app.advModule.appOpen.start(false)
        app.advModule.appOpen.getAdEvents().onNext(AppOpenEvent.TryToShow())
        assertEquals(1, events("app_open_try_to_show").size)
    }

    @Test
    fun interstitialIsVisibleFromShownUntilDismissed() {
        val visible = listOf(InterstitialEvent.OnAdShowedFullScreenContent(), InterstitialEvent.OnAdClicked(),
            InterstitialEvent.OnAdImpression(), InterstitialEvent.OnAdPaid(1, null, 0, "u"))
        val hidden = listOf(InterstitialEvent.Init(), InterstitialEvent.IsReloading(),
            InterstitialEvent.OnAdLoadLoaded(HeldInterstitial()), InterstitialEvent.OnAdLoadFailedToLoad(3, null),
            InterstitialEvent.OnAdFailedToShowFullScreenContent(null, null), InterstitialEvent.OnAdDismissedFullScreenContent())
        // Visibility holds from the shown event through click, impression and paid; load, reload,
        // failure and dismissal events all count as hidden.
        assertTrue(visible.all { it.isVisible() })
        assertFalse(hidden.any { it.isVisible() })
    }
}
