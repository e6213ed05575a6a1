package com.valvoria.comm.adv.appopen

import android.app.Activity
import android.content.Context

import com.brirotra.batteryup.analytic.Analytic
import com.brirotra.batteryup.analytic.entities.UserEvent
import com.qualavan.newc.adv.interstitial.runOnNext
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject

import java.util.concurrent.TimeUnit

/**
 * Runs an app open ad through a cycle of load, show and reload, reporting each step on events.
 * Analytics receives that same stream. reloadDelaySec is how many seconds to wait before retrying
 * a failed load.
 */
class AdmobAppOpenHelper(
    private val context: Context,
    private val adUnitId: String,
    private val analytic: Analytic,
    private val reloadDelaySec: Long,
) : AppOpenHelper {

    val events: BehaviorSubject<AppOpenEvent> = BehaviorSubject.create()
    private var appOpenAd: AppOpenAd? = null
    /**
     * Starts true, so show and stop do nothing until start(false) has run.
     */
    private var disabled = true
    private var advDisposable: Disposable? = null
    private var analyticDisposable: Disposable? = null

    override fun start(inDisabled: Boolean) {
        disabled = inDisabled
        if (disabled) return
        // Subscribed on the first start only, so a restart neither tracks each event twice nor
        // tracks the last event again.
        if (analyticDisposable == null) analyticDisposable = events.subscribe { analytic.track(UserEvent.AdvOpenEvent(it)) }
        // stop disposes only this chain. Load and show callbacks that are already in flight still
        // emit into events.
        advDisposable = run().subscribe()
        events.onNext(AppOpenEvent.Init())
    }

    override fun stop(){
        if (disabled) return
        advDisposable?.dispose()
    }

    private fun run(): Completable {
        // Turns each event into its next step. A loaded ad is kept, and a failed load is retried
        // after reloadDelaySec. A failed show or a dismissal loads a new ad. IsReloading,
        // TryToShow and FirstSession start nothing.
        return events
            .runOnNext { value ->
                when (value) {
                    is AppOpenEvent.Init -> reloadAd(events)
                    is AppOpenEvent.OnAdLoaded -> setupAd(events, value.ad)
                    is AppOpenEvent.OnAdFailedToLoad -> Observable
                        .timer(reloadDelaySec, TimeUnit.SECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .flatMapCompletable {
                            // Observable.timer emits on RxJava's computation scheduler, so the
                            // observeOn above brings the retried load back to the main thread.
                            reloadAd(events)
                        }
                    is AppOpenEvent.OnAdFailedToShow -> reloadAd(events)
                    is AppOpenEvent.OnAdShowed -> Completable.complete()
                    is AppOpenEvent.OnAdDismissed -> reloadAd(events)
                    else -> Completable.complete()
                }
            }
            .ignoreElements()
    }


    private fun reloadAd(events: Observer<AppOpenEvent>): Completable {
        // Completes once the load is asked for. The result comes back as OnAdLoaded or
        // OnAdFailedToLoad on events, and run reacts to that.
        return Completable.create {
            events.onNext(AppOpenEvent.IsReloading())
            val onAppOpenAdLoadCallback = object : AppOpenAd.AppOpenAdLoadCallback() {
                override fun onAdLoaded(ad: AppOpenAd) {
                    events.onNext(AppOpenEvent.OnAdLoaded(ad))
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    events.onNext(AppOpenEvent.OnAdFailedToLoad(error))
                }
            }
            AppOpenAd.load(
                /* context = */ context,
                /* adUnitId = */ adUnitId,
                /* adRequest = */ AdRequest.Builder().build(),
                /* orientation = */ AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
                /* loadCallback = */ onAppOpenAdLoadCallback
            )
            it.onComplete()
        }
    }

    private fun setupAd(
        events: Observer<AppOpenEvent>,
        ad: AppOpenAd?,
    ): Completable {
        // Completes once the ad is kept. A null ad clears appOpenAd, so show then displays nothing.
        return Completable.create { e->
            this.appOpenAd = ad
            // Dismissals and show failures go back into events, which makes run load a replacement
            // ad.
            this.appOpenAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdFailedToShowFullScreenContent(error: AdError) {
                    events.onNext(AppOpenEvent.OnAdFailedToShow(error))
                }
                override fun onAdShowedFullScreenContent() {
                    events.onNext(AppOpenEvent.OnAdShowed())
                }
                override fun onAdDismissedFullScreenContent() {
                    events.onNext(AppOpenEvent.OnAdDismissed())
                }
            }
            e.onComplete()
        }
    }

    override fun show(activity: Activity) {
        if (disabled) return
        // Emitted even when no ad is loaded yet, in which case nothing is shown. An ad shows once,
        // so it is let go as it shows; the next one comes with the reload.
        events.onNext(AppOpenEvent.TryToShow())
        appOpenAd.also { appOpenAd = null }?.show(activity)
    }

    override fun getAdEvents(): BehaviorSubject<AppOpenEvent> = events
}
