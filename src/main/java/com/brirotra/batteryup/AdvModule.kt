/*
 * Initializes the ad SDKs and shows an app-open ad when the app comes to the foreground. initAll
 * is the entry point: it prepares the WebView data directory, starts Mobile Ads and the Pangle
 * SDK, starts the app-open helper, and registers a ForegroundHandler. On the first foreground
 * action, that handler checks the lazily built interstitial map, the remote features and the
 * first-start flag before it calls appOpen.show. The same interstitial map also serves
 * getAdvInterHelper2.
 */
package com.brirotra.batteryup

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.webkit.WebView
import com.brirotra.batteryup.ad.admob.AdNativeHelper
import com.brirotra.batteryup.ad.admob.nat.AdvNative
import com.brirotra.batteryup.ad.admob.open.ForegroundHandler
import com.brirotra.batteryup.ad.base.AdvIntersticial
import com.brirotra.batteryup.analytic.Analytic
import com.brirotra.batteryup.rc.RemoteConfig
import com.brirotra.batteryup.screens.PermissionsActivity
import com.brirotra.batteryup.utils.getProcessName
import com.brirotra.batteryup.values.BoolValue
import com.qualavan.newc.adv.interstitial.AdmobInterHelper
import com.qualavan.newc.adv.interstitial.isVisible
import com.bytedance.sdk.openadsdk.TTAdConfig
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.valvoria.comm.adv.appopen.AdmobAppOpenHelper
import com.valvoria.comm.adv.appopen.AppOpenHelper
import com.google.android.gms.ads.MobileAds
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.File

class AdvModule constructor(
    private val applicationContext: Context,
    private val application: Application,
    private val analytic: Analytic,
    private val remoteConfig: RemoteConfig,
    private val firstStartValue: BoolValue
) {

    /**
     * Built on first access, which is at the latest the start call in initAll; it reloads after
     * AD_RELOAD_DELAY_SEC, which is 30 seconds.
     */
    val appOpen: AppOpenHelper by lazy {
        AdmobAppOpenHelper(
            applicationContext,
            "YOUR_APP_OPEN_AD_UNIT_ID",
            analytic,
            reloadDelaySec = AD_RELOAD_DELAY_SEC
        )
    }

    /**
     * Both outcomes of Pangle initialization are ignored, so a failed init is not logged and does
     * not stop the rest of initAll.
     */
    private val initCallback = object : TTAdSdk.InitCallback {
        override fun success() {
        }

        override fun fail(code: Int, msg: String) {
        }
    }

    /**
     * Helpers are built on first access, and each then loads its first ad.
     */
    private val admobInterHelpers2 by lazy {
        mutableMapOf<AdvIntersticial, AdmobInterHelper>().apply {
            put(
                AdvIntersticial.START,
                AdmobInterHelper(
                    context = applicationContext,
                    interstitialId = "YOUR_START_INTERSTITIAL_AD_UNIT_ID",
                    inter = AdvIntersticial.START,
                    reloadDelaySec = 60,
                    analytic = analytic,
                    disable = false,
                )
            )
            put(
                AdvIntersticial.OTHER,
                AdmobInterHelper(
                    context = applicationContext,
                    interstitialId = "YOUR_OTHER_INTERSTITIAL_AD_UNIT_ID",
                    inter = AdvIntersticial.OTHER,
                    reloadDelaySec = 60,
                    analytic = analytic,
                    disable = false,
                )
            )
        }
    }

    private var adNativeHelpers = mapOf<AdvNative, AdNativeHelper>()

    private fun initAd() {
        // Set the WebView data directory suffix to the process name if the app is running in a multi-process environment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // A null process name becomes an empty string, which does not match the package name,
            // so the suffix branch still runs.
            val processName = applicationContext.getProcessName() ?: ""
            if (!TextUtils.equals(applicationContext.packageName, processName)) {
                try {
                    // Android allows this call only before the process first uses WebView and
                    // throws otherwise, so a failure is recorded and setup goes on.
                    WebView.setDataDirectorySuffix(processName)
                } catch (e: Throwable) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                }

                // On success the directory is created up front; mkdirs returns false rather than
                // throwing when it already exists.
                val path = applicationContext.dataDir.absolutePath + "/app_webview_" + processName
                try {
                    File(path).mkdirs()
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            }
        }
        // The completion listener is empty, so no ad loading waits on the initialization status.
        MobileAds.initialize(applicationContext) { initializationStatus ->
        }
    }

    private fun initSdk() {
        TTAdSdk.init(applicationContext, buildAdConfig(), initCallback)
    }

    private fun buildAdConfig(): TTAdConfig {
        return TTAdConfig.Builder()
            .appId(PANGLE_APP_ID)
            .debug(false)
            .useTextureView(false)
            .coppa(0)
            .build()
    }

    fun initAll() {
        initAd()
        initSdk()
        // Whether app-open ads are active comes from the remote AppOpen feature flag.
        appOpen.start(remoteConfig.getRemoteFeatures().contains(RemoteFeature.AppOpen))

        // The native helper map is replaced with an empty map here.
        adNativeHelpers = buildMap {

        }

        // Reading admobInterHelpers2 here builds the interstitial map on the first foreground
        // action, and each helper then loads its first ad.
        application.registerActivityLifecycleCallbacks(
            ForegroundHandler(
                handleFirstAction = { activity: Activity ->
                    val isSomeOfAdInterOnScreen = if (
                        admobInterHelpers2.values.map { helper ->
                            helper.events.value?.isVisible() ?: false
                        }.contains(true)
                    ) {
                        true
                    } else {
                        false
                    }
                    if(activity is PermissionsActivity) return@ForegroundHandler
                    if(isSomeOfAdInterOnScreen) return@ForegroundHandler
                    val isFirstStart = firstStartValue.get() ?: true
                    if (remoteConfig.getRemoteFeatures().contains(RemoteFeature.DisableAppOpenStart) && isFirstStart) return@ForegroundHandler
                    appOpen.show(activity)
                },
                handleAction = {

                }
            )
        )
    }

    /**
     * Only START and OTHER are put in the map, so any other type makes the !! throw a
     * NullPointerException.
     */
    fun getAdvInterHelper2(type: AdvIntersticial) = admobInterHelpers2[type]!!

    companion object {

        private const val AD_RELOAD_DELAY_SEC = 30L

        private const val PANGLE_APP_ID = "YOUR_PANGLE_APP_ID"

    }

}
