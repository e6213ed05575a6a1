/*
 * Serves as the process-wide Application. It builds one analytics object from several tracking
 * wrappers and exposes it, along with other shared helpers, as lazily created properties.
 * Per-activity objects come from factory methods. onCreate must run first, because it sets the
 * static instance and the lateinit analytic that many lazy properties read, and touching those
 * earlier throws. Remote config, ad, notification and attribution setup run only in the main
 * process, while widget handling and session counting run in every process that creates the app.
 */
package com.brirotra.batteryup

import android.app.Activity
import android.app.Application
import android.content.Context
import android.text.TextUtils
import androidx.activity.ComponentActivity
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.brirotra.batteryup.analytic.AdjustLifecycleCallbacks
import com.brirotra.batteryup.analytic.Analytic
import com.brirotra.batteryup.analytic.AnalyticImpl
import com.brirotra.batteryup.analytic.SessionsCountHandlerImpl
import com.brirotra.batteryup.analytic.wrappers.AdjustWrapperImpl
import com.brirotra.batteryup.analytic.wrappers.AnalyticWrapper
import com.brirotra.batteryup.analytic.wrappers.AppMetricaWrapperImpl
import com.brirotra.batteryup.analytic.wrappers.FacebookAnalyticWrapperImpl
import com.brirotra.batteryup.analytic.wrappers.FirabeseAnalyticsWrapperImpl
import com.brirotra.batteryup.analytic.wrappers.LogCatWrapperImpl
import com.brirotra.batteryup.gdpr.GDPRAccepted
import com.brirotra.batteryup.permissions.files.FileSystmAccessPermissions
import com.brirotra.batteryup.permissions.files.FileSystmAccessPermissionsImpl
import com.brirotra.batteryup.permissions.files.PermisionsSettingsWasShown
import com.brirotra.batteryup.permissions.files.RuntimePermissionsManager
import com.brirotra.batteryup.permissions.notifications.NotificationPermissionsManager
import com.brirotra.batteryup.rc.RemoteConfig
import com.brirotra.batteryup.ram.AppManager
import com.brirotra.batteryup.scheduler.appsmonitor.GetUninstalledApps
import com.brirotra.batteryup.scheduler.clean.CleanHandler
import com.brirotra.batteryup.scheduler.clean.NotificationUiManager
import com.brirotra.batteryup.screens.files.FilesProgressProvider
import com.brirotra.batteryup.screens.files.actions.InMemFilesList
import com.brirotra.batteryup.utils.RxObservableCache
import com.brirotra.batteryup.utils.getProcessName
import com.brirotra.batteryup.values.BoolValue
import com.brirotra.batteryup.values.LongValue
import com.brirotra.batteryup.values.StringValue
import com.brirotra.batteryup.widget.WidgetManager
import com.brirotra.batteryup.widget.WidgetUiManager
import com.facebook.ads.AudienceNetworkAds
import com.facebook.applinks.AppLinkData
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.tenjin.android.TenjinSDK
import com.yandex.metrica.YandexMetrica
import io.reactivex.Completable
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers

class App : Application() {

    /**
     * Assigned in onCreate. sessionsCountHandler, rc, advModule, notificationsModule and the
     * notification permission factory all pass it on, so evaluating any of them before onCreate
     * throws UninitializedPropertyAccessException.
     */
    lateinit var analytic: AnalyticImpl

    /**
     * This is a snapshot of firstStartValue taken once in onCreate, so later writes to the stored
     * value do not change it during this process.
     */
    var firstStartLocal = false

    companion object {
        /**
         * Gives code without a Context a static handle. Only onCreate writes it, and reading it
         * before then throws.
         */
        lateinit var instance: App
            private set
    }

    val permisionsSettingsWasShown by lazy { PermisionsSettingsWasShown(applicationContext) }

    val widgetWasRequested by lazy { BoolValue(applicationContext, "widget_was_requested") }

    val cleanOp by lazy { StringValue(applicationContext, "clean_op") }
    val notificationsCount by lazy { LongValue(applicationContext, "notifications_count") }

    val cache = RxObservableCache()

    val sessionCountValue by lazy {
        LongValue(applicationContext, "sessions_count")
    }

    val sessionsCountHandler by lazy {
        SessionsCountHandlerImpl(applicationContext,analytic,sessionCountValue)
    }

    val rc:RemoteConfig by lazy { RemoteConfig(analytic, "frc_223") }
    /**
     * Starts remote config loading once. cache() makes the Completable replay its outcome, and the
     * empty subscribe inside apply triggers the load on the io scheduler at first access while
     * swallowing errors. Later subscribers, such as the one in onCreate, join that same run
     * instead of starting another. If building the chain throws, an already completed Completable
     * is used instead, so subscribers never wait.
     */
    val rcinit by lazy {
        try {
            rc.initializeAsync().subscribeOn(Schedulers.io())
                .cache().apply {
                    subscribe({},{})
                }
        }catch (err:Throwable){
            Completable.complete()
        }
    }

    val filesProgressProvider: FilesProgressProvider by lazy {
        FilesProgressProvider()
    }
    val firstStartValue by lazy { BoolValue(applicationContext, "first_start") }

    val showOtherInter by lazy { BoolValue(applicationContext , "show_other_inter") }

    /**
     * Each call makes a new router bound to the given activity, and nothing is cached here.
     */
    fun createRouter(activity: ComponentActivity): GlobalRouter {
        return GlobalRouterV1(activity)
    }

    val inMemFilesList by lazy { InMemFilesList() }

    val appManager by lazy { AppManager(applicationContext) }

    val getUninstalledApps by lazy { GetUninstalledApps(applicationContext) }

    /**
     * Builds a fresh checker on every call. The file-permission flag is passed as a lambda, so the
     * remote feature list is read whenever the checker invokes it rather than when it is built.
     */
    fun getFileSystmAccessPermissions(activity: Activity?): FileSystmAccessPermissions {
        val runtimePermissionsManager = RuntimePermissionsManager(activity, applicationContext)
        val filePermissions11Enabled = { rc.getRemoteFeatures().contains(RemoteFeature.EnableFilePermissions11) }
        return FileSystmAccessPermissionsImpl(
            activity,
            applicationContext,
            runtimePermissionsManager,
            permisionsSettingsWasShown,
            filePermissions11Enabled
        )
    }
    val advModule by lazy {
        AdvModule(applicationContext, this, analytic, rc, firstStartValue)
    }

    val notificationsModule by lazy {
        NotificationsModule(applicationContext, analytic, rc)
    }

    val widgetUiManager by lazy {
        WidgetUiManager(applicationContext)
    }

    val widgetManager by lazy {
        WidgetManager(applicationContext)
    }

    val notificationUiManager by lazy {
        NotificationUiManager(applicationContext)
    }

    val cleanHandler by lazy { CleanHandler(applicationContext) }

    /**
     * Both counters are shared by every NotificationPermissionsManager the factory below creates,
     * so their counts carry across activities.
     */
    val attemptValue by lazy { LongValue(applicationContext, "np_attempt") }
    val showValue by lazy { LongValue(applicationContext, "np_show") }

    fun createNotificationPermissionsManager(activity: ComponentActivity): NotificationPermissionsManager {
        return NotificationPermissionsManager(activity, attemptValue, showValue, rc, analytic)
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        // No stored value means the app has never been routed past the splash.
        firstStartLocal = firstStartValue.get() ?: true
        // Sends RxJava errors that have no subscriber to deliver them to Crashlytics, because
        // without a handler RxJava rethrows such errors and crashes the process.
        RxJavaPlugins.setErrorHandler {
            FirebaseCrashlytics.getInstance().recordException(it)
        }
        val gdprAccepted = GDPRAccepted(applicationContext).get()

        // analytic must be assigned here, before rcinit is evaluated below, because rc is built
        // with it.
        analytic = AnalyticImpl(gdprAccepted,
            AppMetricaWrapperImpl.init(this),
            FirabeseAnalyticsWrapperImpl(firebaseAnalytics = FirebaseAnalytics.getInstance(this)),
            FacebookAnalyticWrapperImpl.init(applicationContext, "YOUR_FACEBOOK_APP_ID"),
            LogCatWrapperImpl.init(), AdjustWrapperImpl.init())

        val packageName = applicationContext.packageName
        val processName = this.getProcessName()
        // Heavy initialisation runs only in the main process
        if (TextUtils.equals(packageName, processName ?: "")) {
            rcinit.subscribe()
            initAll()
        }

        // These calls run in every process, after analytic has been assigned, which
        // sessionsCountHandler needs.
        cleanHandler.handleWidget()
        sessionsCountHandler.onAppStart()
    }

    /**
     * Called only from the main-process branch of onCreate. A second call would register the
     * Adjust lifecycle callbacks twice.
     */
    fun initAll() {
        advModule.initAll()
        AudienceNetworkAds.initialize(this)
        notificationsModule.initAll()
        getUninstalledApps.initApps()
        // The callback reports the link target to AppMetrica only when data is non-null, and
        // otherwise does nothing.
        AppLinkData.fetchDeferredAppLinkData(this, { data ->
            if (data != null) {
                YandexMetrica.reportReferralUrl("${data.targetUri}")
            }
        })
        intiAdjust()
        initTenjin()
    }

    private fun intiAdjust() {
        val appToken = "YOUR_ADJUST_APP_TOKEN"
        val environment = AdjustConfig.ENVIRONMENT_PRODUCTION
        val config: AdjustConfig = AdjustConfig(this, appToken, environment)
        Adjust.onCreate(config)
        // Registered after Adjust.onCreate, so lifecycle events are forwarded only once Adjust has
        // its config.
        registerActivityLifecycleCallbacks(AdjustLifecycleCallbacks())
    }

    private fun initTenjin() {
        // This local name shadows the companion's instance, and App.instance is left unchanged.
        val instance = TenjinSDK.getInstance(this, "YOUR_TENJIN_API_KEY")
        instance.connect()
    }


}
