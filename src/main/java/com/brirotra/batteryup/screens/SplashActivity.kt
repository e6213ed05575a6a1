/*
 * Runs the cold start as one Rx chain. It waits for the remote config fetch for at most five
 * seconds, then runs the optional consent step on the main thread, then routes. Errors in either
 * step are swallowed, so the chain always ends in gotoStart. The subscription is disposed with the
 * activity, so a destroyed splash never routes.
 */
package com.brirotra.batteryup.screens

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.brirotra.batteryup.App
import com.brirotra.batteryup.GlobalRouter
import com.brirotra.batteryup.LocaleHelper
import com.brirotra.batteryup.R
import com.brirotra.batteryup.RemoteFeature
import com.brirotra.batteryup.ad.EUPolicyState
import com.brirotra.batteryup.ad.EUPolicyWrapper
import com.brirotra.batteryup.ad.base.AdvIntersticial
import com.brirotra.batteryup.analytic.entities.UserEvent
import com.brirotra.batteryup.gdpr.GDPRAccepted
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

/**
 * The launcher: waits for the remote config, asks for EU consent when the config says so, then
 * opens the start screen with the START interstitial over it.
 */
class SplashActivity : AppCompatActivity() {

    private val globalRouter: GlobalRouter by lazy { App.instance.createRouter(this) }
    private val localeHelper by lazy { LocaleHelper(this) }
    private var disposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        localeHelper.setLocale()
        setContentView(R.layout.activity_splash)

        // Only intents built with fromWidget true count as widget clicks; a launch without the
        // extra reads false.
        if (intent.getBooleanExtra(ARG_FROM_WIDGET, false)) {
            App.instance.analytic.track(UserEvent.WidgetClicked())
        }

        // A slow or failed fetch only delays the start by the timeout; the config in hand is used.
        disposable = App.instance.rcinit
            .timeout(RC_TIMEOUT_SEC, TimeUnit.SECONDS)
            .onErrorComplete()
            .observeOn(AndroidSchedulers.mainThread())
            .andThen(Completable.defer { euPolicy() })
            .subscribe { gotoStart() }
    }

    /**
     * Records the answer when the form was shown; any other state, or an error, just goes on.
     */
    private fun euPolicy(): Completable {
        // The config read here is whatever the fetch left in place by now; with consent turned
        // off, the step completes at once.
        if (!App.instance.rc.getConfig().enableEUPolicy) return Completable.complete()
        val gdprAccepted = GDPRAccepted(applicationContext)
        // Loaded is a state in between, so the first state after it decides the outcome; e.g.
        // Loaded then Accepted stores true.
        return EUPolicyWrapper(this).run()
            .filter { it !is EUPolicyState.Loaded }
            .firstElement()
            .doOnSuccess { state ->
                when (state) {
                    is EUPolicyState.Accepted -> gdprAccepted.set(true)
                    is EUPolicyState.NotAccepted -> gdprAccepted.set(false)
                    else -> {}
                }
            }
            .ignoreElement()
            .onErrorComplete()
    }

    private fun gotoStart() {
        // The first start counts as routed on from here.
        App.instance.firstStartValue.set(false)
        globalRouter.gotoStart()
        if (!App.instance.rc.getRemoteFeatures().contains(RemoteFeature.DisableStartInter)) {
            // show is called from the splash just before it finishes, so the loading screen it
            // opens lands above the start screen that was just started.
            App.instance.advModule.getAdvInterHelper2(AdvIntersticial.START).show(this)
        }
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing stops a chain that is still waiting from routing after the splash is gone,
        // e.g. when the user leaves during the wait.
        disposable?.dispose()
    }

    companion object {
        private const val ARG_FROM_WIDGET = "from_widget"
        /**
         * The longest wait for the config before the app moves on.
         */
        private const val RC_TIMEOUT_SEC = 5L

        fun intent(context: Context, fromWidget: Boolean = false): Intent {
            return Intent(context, SplashActivity::class.java).putExtra(ARG_FROM_WIDGET, fromWidget)
        }
    }
}
