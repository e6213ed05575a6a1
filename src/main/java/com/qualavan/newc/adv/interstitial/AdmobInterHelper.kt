/*
 * Keeps one AdMob interstitial loaded and reloads it through its lifecycle, driven by a
 * BehaviorSubject of InterstitialEvent. Load callbacks, display handlers and paid handlers all
 * emit into that subject. A subscription made at construction turns each event into a step: load
 * now, wait and then load, or attach handlers to the loaded ad. A second subscriber sends every
 * event to analytics. show opens LoadingActivity, and showAdv displays whichever ad is stored.
 */
package com.qualavan.newc.adv.interstitial

import android.app.Activity
import android.content.Context
import com.brirotra.batteryup.ad.admob.interstitial2.AdmobInterstitialImpl
import com.brirotra.batteryup.ad.base.AdvIntersticial
import com.brirotra.batteryup.ad.base.DisplayHandler
import com.brirotra.batteryup.ad.base.InterHelper
import com.brirotra.batteryup.ad.base.Interstitial
import com.brirotra.batteryup.ad.base.PaidHandler
import com.brirotra.batteryup.analytic.Analytic
import com.brirotra.batteryup.analytic.entities.UserEvent
import com.brirotra.batteryup.screens.LoadingActivity
import com.brirotra.batteryup.utils.toCurrency
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.TimeUnit

class AdmobInterHelper(
    val context: Context,
    val interstitialId: String,
    private val inter: AdvIntersticial,
    private val reloadDelaySec: Long,
    private val analytic: Analytic,
    private val disable: Boolean,
) : InterHelper {

    /**
     * Null until the first load succeeds; after that it holds the most recently loaded ad,
     * replaced in setupAd by each later load.
     */
    private var interstitialAd: Interstitial? = null
    val events: BehaviorSubject<InterstitialEvent> = BehaviorSubject.create()

    /**
     * Declared after events and before init, so this subscription exists before Init is emitted,
     * because Kotlin runs initializers and init blocks in textual order. When disable is true, run
     * completes at once and nothing is ever loaded.
     */
    private var advDisposable: Disposable = run().subscribe()

    init {
        // Every event is tracked together with inter, including Init when disable is true.
        events.subscribe {
            analytic.track(UserEvent.InterstitialEvent(it, inter))
        }

        // Starts the cycle: run's subscriber sees Init and asks for the first load.
        events.onNext(InterstitialEvent.Init())
    }

    override fun show(activity: Activity) {
        if (disable) return

        // Only opens LoadingActivity with inter; the ad itself is displayed by showAdv.
        activity.startActivity(LoadingActivity.intent(activity.applicationContext, inter))
    }

    override fun showAdv(activity: Activity) {
        if (disable) return

        // Does nothing until a load has succeeded and setupAd has stored the ad.
        interstitialAd?.show(activity)
    }

    private fun run(): Completable {
        if (disable) {
            return Completable.complete()
        }

        // runOnNext uses flatMap, so each event's step runs on its own, and a delayed retry does
        // not hold back later events.
        return events.runOnNext {
            when (it) {
                is InterstitialEvent.Init -> {
                    reloadAd(events)
                }

                is InterstitialEvent.OnAdFailedToShowFullScreenContent -> {
                    reloadAd(events)
                }

                is InterstitialEvent.OnAdLoadFailedToLoad -> {
                    // Retries after a pause; for example, with reloadDelaySec = 30, the next load
                    // starts about 30 seconds after the failure event.
                    Observable.timer(reloadDelaySec, TimeUnit.SECONDS)
                        .flatMapCompletable { reloadAd(events) }
                }

                is InterstitialEvent.OnAdLoadLoaded -> {
                    // Only this branch stores an ad, so showAdv starts working after the first
                    // successful load.
                    setupAd(events, it.adv)
                }

                is InterstitialEvent.OnAdDismissedFullScreenContent -> {
                    reloadAd(events)
                }

                else -> Completable.complete()
            }
        }.ignoreElements()
    }

    fun reloadAd(events: Observer<InterstitialEvent>): Completable {
        // The load outcome is reported by emitting events; this Completable completes once the load
        // is asked for.
        return Completable.create { emitter ->
            events.onNext(InterstitialEvent.IsReloading())

            val adRequest = AdRequest.Builder().build()

            InterstitialAd.load(context, interstitialId, adRequest, object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(adv: InterstitialAd) {
                    events.onNext(InterstitialEvent.OnAdLoadLoaded(AdmobInterstitialImpl(adv)))
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    events.onNext(InterstitialEvent.OnAdLoadFailedToLoad(error.code, error.message))
                }
            })
            emitter.onComplete()
        }.subscribeOn(AndroidSchedulers.mainThread())
    }

    private fun setupAd(events: Observer<InterstitialEvent>, ad: Interstitial): Completable {
        // Stores the ad and attaches its handlers as soon as run subscribes to this step.
        return Completable.create { emitter ->
            interstitialAd = ad

            // Reports revenue in raw micros, with the currency code mapped by toCurrency and
            // interstitialId naming the ad unit.
            ad.setOnPaid(object : PaidHandler {
                override fun onPaid(revenueMicros: Long, currencyCode: String, precisionType: Int) {
                    events.onNext(
                        InterstitialEvent.OnAdPaid(
                            revenueMicros,
                            currencyCode.toCurrency(),
                            precisionType,
                            interstitialId
                        )
                    )
                }
            })

            // Each display callback becomes an event; show failures and dismissals loop back into
            // run and start a new load.
            ad.setOnDisplay(object : DisplayHandler {
                override fun onFailed(code: Int?, message: String?) {
                    events.onNext(InterstitialEvent.OnAdFailedToShowFullScreenContent(code, message))
                }

                override fun onShowed() {
                    events.onNext(InterstitialEvent.OnAdShowedFullScreenContent())
                }

                override fun onDismissed() {
                    events.onNext(InterstitialEvent.OnAdDismissedFullScreenContent())
                }

                override fun onAdClicked() {
                    events.onNext(InterstitialEvent.OnAdClicked())
                }

                override fun onAdImpression() {
                    events.onNext(InterstitialEvent.OnAdImpression())
                }
            })
            emitter.onComplete()
        }
    }
}
