/*
 * Turns one JSON string stored in Firebase Remote Config under the key remoteConfigName into an
 * FrcConfig, and falls back to a built-in default when the value is missing, cannot be parsed, or
 * lacks serverKey or configName. initializeAsync first caches a config from the values already
 * activated. It then resets Firebase, fetches and activates, and on the main thread builds the
 * config again, stores it in frcConfig and reports its configName to analytics. getConfig and
 * getRemoteFeatures read the shared frcConfig field and use the default while it is still null, so
 * they work before initialization finishes.
 */
package com.brirotra.batteryup.rc

import android.util.Range
import com.brirotra.batteryup.RemoteFeature
import com.brirotra.batteryup.analytic.Analytic
import com.brirotra.batteryup.analytic.entities.UserEvent
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.gson.Gson
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers

class RemoteConfig(
    private val analytic: Analytic,
    private val remoteConfigName: String
) {

    /**
     * Resolved on first access, so constructing RemoteConfig does not touch Firebase.
     */
    private val firebaseRC by lazy { FirebaseRemoteConfig.getInstance() }

    /**
     * Null until initializeAsync runs, and only initializeAsync writes it, so calling fetch alone
     * never changes it.
     */
    private var frcConfig : FrcConfig? = null

    fun initializeAsync(): Completable{
        // Filled synchronously from the values activated so far, so readers get a config while the
        // network fetch below is still pending.
        frcConfig = extractConfig()
        return Completable
            .create { emitter ->
                firebaseRC.setConfigSettingsAsync(
                    FirebaseRemoteConfigSettings.Builder()
                        .setMinimumFetchIntervalInSeconds(60 * 60L)
                        .build()
                )
                firebaseRC.reset().addOnCompleteListener {
                    // The emitter completes whenever fetchAndActivate finishes, whether it
                    // succeeded or failed, so the chain below always runs and may read unchanged
                    // values.
                    firebaseRC.fetchAndActivate().addOnCompleteListener { _ -> emitter.onComplete() }
                }
            }.observeOn(AndroidSchedulers.mainThread())
            .andThen (Completable.fromCallable{
                // Runs after observeOn, on the main thread, and replaces the early config with one
                // built from the newly activated values.
                val config = extractConfig()
                frcConfig = config
                analytic.track(UserEvent.RemoteConfigName(config.configName))
            })
    }

    /**
     * Never returns null, because every failure path ends in createDefaultRemoteConfig.
     */
    private fun extractConfig(): FrcConfig {
        val remoteConfigStringJson = firebaseRC.getString(remoteConfigName)
        val remoteConfig = parseRemoteConfig(remoteConfigStringJson)
        val serverKey = remoteConfig?.serverKey
        val configName = remoteConfig?.configName
        // Each of the three missing cases yields the default config, whose configName is
        // "default", and the analytics event then records that name.
        val frcConfig = when{
            remoteConfig == null -> createDefaultRemoteConfig(remoteConfigName)
            serverKey == null -> createDefaultRemoteConfig(remoteConfigName)
            configName == null -> createDefaultRemoteConfig(remoteConfigName)
            else -> {
                // Each absent boolean takes its own fallback: most become false, while
                // enableFilePermissions11, euPolicy and showContinueButton become true.
                val appOpenDisable = remoteConfig.appOpen ?: false
                val disableStartInter = remoteConfig.disableStartInter ?: false
                val enableSparseInter = remoteConfig.enableSparseInter ?: false
                val enableBottomBanner = remoteConfig.enableBottomBanner ?: false
                val enableAllLanguages = remoteConfig.enableAllLanguages ?: false
                val enableFilePermissions11 = remoteConfig.enableFilePermissions11 ?: true
                val disableAppOpenOnFirstStart = remoteConfig.disableAppOpenOnFirstStart ?: false
                // Integer codes map to WidgetType; for example 1 gives SIX_STATES, while null or
                // an unknown value such as 5 gives DISABLED, unlike the default config's
                // ONE_STATE.
                val automaticWidget = when(remoteConfig.automaticWidget){
                    0 -> WidgetType.DISABLED
                    1 -> WidgetType.SIX_STATES
                    2 -> WidgetType.ONE_STATE
                    else -> WidgetType.DISABLED
                }
                val suggestWidget = remoteConfig.suggestWidget ?: false
                val notifPermRequestStart = remoteConfig.notifPermRequestStart
                // Zero or negative periods become null, so 0 gives null and 3 stays 3;
                // notifPermRequestStart passes through unchecked, including null.
                val notifPermRequestPeriod = remoteConfig.notifPermRequestPeriod?.takeIf { it > 0 }
                val extendedNotificationEnabled  = remoteConfig.extendedNotificationEnabled ?: false
                // Unrecognised or missing strings fall back to THREE_STEPS, whereas the default
                // config uses ONE_STEP.
                val firstStartScanType = when(remoteConfig.firstScanType){
                    "ONE_STEP" -> FirstScanType.ONE_STEP
                    "THREE_STEPS" -> FirstScanType.THREE_STEPS
                    "THREE_STEPS_FIRST_SESSION" -> FirstScanType.THREE_STEPS_FIRST_SESSION
                    "ONE_STEP_FIRST_SESSION" -> FirstScanType.ONE_STEP_FIRST_SESSION
                    else -> FirstScanType.THREE_STEPS
                }
                val requestNotifPermAfterClean = remoteConfig.requestNotifPermAfterClean ?: false
                val enableEUPolicy = remoteConfig.euPolicy ?: true
                val animateResultScreen = remoteConfig.animateResult ?: false
                val disableBackForScan = remoteConfig.disableBackForScan ?: false
                // Each JSON period becomes an Int Range, and android.util.Range rejects an end
                // below its start; a missing list falls back to the shared PERIODS.
                val periods = remoteConfig.notificationsPeriods?.map { android.util.Range(it.start.toInt(), it.end.toInt()) } ?: PERIODS
                // Only these two exact strings are recognised, and anything else, including null,
                // gives ONE_BY_ONE.
                val notificationsRotation = when(remoteConfig.notificationsRotation){
                    "VALUABLE_AND_RANDOM" -> NotificationsRotation.VALUABLE_AND_RANDOM
                    "VALUABLE" -> NotificationsRotation.VALUABLE
                    else -> NotificationsRotation.ONE_BY_ONE
                }
                val newResultUI = remoteConfig.newResultUI ?: false
                val showNextSteps = remoteConfig.showNextSteps ?: 0
                val showContinueButton = remoteConfig.showContinueButton ?: true
                // The arguments are positional, so their order must match the order of the
                // FrcConfig constructor's parameters.
                FrcConfig(
                    serverKey,
                    configName,
                    appOpenDisable,
                    disableAppOpenOnFirstStart,
                    disableStartInter,
                    enableSparseInter,
                    enableBottomBanner,
                    enableAllLanguages,
                    enableFilePermissions11,
                    automaticWidget,
                    suggestWidget,
                    notifPermRequestStart,
                    notifPermRequestPeriod,
                    extendedNotificationEnabled,
                    firstStartScanType,
                    requestNotifPermAfterClean,
                    enableEUPolicy,
                    disableBackForScan,
                    periods,
                    notificationsRotation,
                    animateResultScreen,
                    newResultUI,
                    showNextSteps,
                    showContinueButton
                )
            }
        }
        return frcConfig
    }

    /**
     * Catches every Throwable from Gson, so malformed JSON becomes null and sends extractConfig to
     * the default config.
     */
    private fun parseRemoteConfig(json: String): FrcConfigJson? {
        val gson = Gson()
        val remoteConfig = try{
            gson.fromJson(json, FrcConfigJson::class.java)
        }catch (e: Throwable){
            null
        }
        return remoteConfig
    }

    /**
     * Newly activated values reach getConfig only on the next extractConfig call, and only
     * initializeAsync makes that call.
     */
    fun fetch() {
        firebaseRC.fetchAndActivate().addOnCompleteListener { }
    }

    fun getConfig(): FrcConfig{
        // While frcConfig is null, a new default is built on each call, so callers get equal but
        // distinct instances.
        return frcConfig ?: createDefaultRemoteConfig(remoteConfigName)
    }

    fun dontShowButton(): Boolean{
        // Reads a separate Remote Config key, and only the exact string "true" returns true, so
        // "TRUE" or "1" return false.
        val dontShowButton= firebaseRC.getString("dont_show_button_for_test")
        return  "true" == dontShowButton
    }

    fun getRemoteFeatures(): Set<RemoteFeature>{
        val frcConfig = frcConfig ?: createDefaultRemoteConfig(remoteConfigName)
        // The default config's serverKey is remoteConfigName, so it passes this check, while a
        // fetched config whose serverKey differs yields an empty set.
        if(frcConfig.serverKey != remoteConfigName) return setOf()
        val features = mutableSetOf<RemoteFeature>()
        if(frcConfig.appOpen) features.add(RemoteFeature.AppOpen)
        if(frcConfig.disableStartInter) features.add(RemoteFeature.DisableStartInter)
        if(frcConfig.enableSparseInter) features.add(RemoteFeature.EnableSparseInter)
        if(frcConfig.enableBottomBanner) features.add(RemoteFeature.EnableBottomBanner)
        if(frcConfig.enableAllLanguages) features.add(RemoteFeature.EnableAllLanguages)
        features.add(RemoteFeature.EnableAllLanguages)
        if(frcConfig.enableFilePermissions11) features.add(RemoteFeature.EnableFilePermissions11)
        if(frcConfig.disableAppOpenOnFirstStart) features.add(RemoteFeature.DisableAppOpenStart)
        return features
    }

    companion object{
        /**
         * Shared fallback ranges, used by the default config and whenever the fetched JSON omits
         * notificationsPeriods.
         */
        private val PERIODS by lazy {
            listOf(Range(720, 840), Range(1140, 1260))
        }

        // appOpen, disableStartInter, enableSparseInter, enableBottomBanner and enableAllLanguages keep their defaults
        private fun createDefaultRemoteConfig(remoteConfigName: String): FrcConfig =
            FrcConfig(
                remoteConfigName,
                "default",
                disableAppOpenOnFirstStart = false,
                enableFilePermissions11 = true,
                automaticWidget = WidgetType.ONE_STATE,
                suggestWidget = false,
                notifPermRequestStart = 0,
                notifPermRequestPeriod = 1,
                extendedNotificationEnabled = false,
                firstScanType = FirstScanType.ONE_STEP,
                requestNotifPermAfterClean = false,
                enableEUPolicy = true,
                disableBackForScan = true,
                notificationsPeriods = PERIODS,
                notificationsRotation = NotificationsRotation.ONE_BY_ONE,
                animateResult = false,
                newResultUI = false,
                showNextSteps = 0,
                showContinueButton = false
            )
    }
}
