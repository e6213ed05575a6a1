/*
 * Turns a UserEvent into the id and key/value payload that analytics wrappers send, or into null
 * for events that must not be logged. Each branch of the nested when gives a Pair of id and
 * payload. The two paid cases return null early, so they never reach the first_start merge. None
 * of these when expressions has an else, so a new event subtype stops the code from compiling
 * until it is mapped here.
 */
package com.brirotra.batteryup.analytic

import com.brirotra.batteryup.ad.admob.AdEvent
import com.brirotra.batteryup.analytic.entities.AdType
import com.brirotra.batteryup.analytic.entities.AnalyticInternalEvent
import com.brirotra.batteryup.analytic.entities.UserEvent
import com.qualavan.newc.adv.interstitial.InterstitialEvent
import com.valvoria.comm.adv.appopen.AppOpenEvent

/**
 * Every payload carries first_start. Paid events give null: they go to the wrappers' ad revenue
 * instead.
 */
fun UserEvent.toAnalytic(firstStart: Boolean): AnalyticInternalEvent? {
    // The result is used as a value, so every branch, nested ones included, must give an id and a
    // payload or return early.
    val mapped: Pair<String, Map<String, Any>> = when (this) {
        is UserEvent.BannerEvent -> when (event) {
            is AdEvent.OnAdPaid -> return null
            AdEvent.OnAdClicked -> "banner_clicked" to mapOf()
            AdEvent.OnAdImpression -> "banner_impression" to mapOf()
            AdEvent.OnAdLoaded -> "banner_loaded" to mapOf()
        }
        is UserEvent.InterstitialEvent -> {
            // Every interstitial payload starts with the placement name, e.g. type START gives
            // {type=START}.
            val payload = mapOf<String, Any>("type" to type.name)
            // Only the failure events add code and message. A load failure keeps the Int code. A
            // show failure turns its nullable code into a string, so a null code arrives as
            // "null", and a null message arrives as "null" in both cases.
            when (val e = event) {
                is InterstitialEvent.OnAdPaid -> return null
                is InterstitialEvent.Init -> "inter_init" to payload
                is InterstitialEvent.IsReloading -> "inter_reloading" to payload
                is InterstitialEvent.OnAdLoadLoaded -> "inter_loaded" to payload
                is InterstitialEvent.OnAdLoadFailedToLoad ->
                    "inter_load_failed" to payload + mapOf("code" to e.code, "message" to "${e.message}")
                is InterstitialEvent.OnAdFailedToShowFullScreenContent ->
                    "inter_show_failed" to payload + mapOf("code" to "${e.code}", "message" to "${e.message}")
                is InterstitialEvent.OnAdShowedFullScreenContent -> "inter_showed" to payload
                is InterstitialEvent.OnAdClicked -> "inter_clicked" to payload
                is InterstitialEvent.OnAdImpression -> "inter_impression" to payload
                is InterstitialEvent.OnAdDismissedFullScreenContent -> "inter_dismissed" to payload
            }
        }
        is UserEvent.AdvOpenEvent -> when (val e = event) {
            is AppOpenEvent.Init -> "app_open_init" to mapOf()
            is AppOpenEvent.IsReloading -> "app_open_reloading" to mapOf()
            is AppOpenEvent.OnAdLoaded -> "app_open_loaded" to mapOf()
            is AppOpenEvent.OnAdFailedToLoad ->
                "app_open_load_failed" to mapOf("code" to "${e.error?.code}", "message" to "${e.error?.message}")
            is AppOpenEvent.OnAdFailedToShow ->
                "app_open_show_failed" to mapOf("code" to e.error.code, "message" to "${e.error.message}")
            is AppOpenEvent.OnAdShowed -> "app_open_showed" to mapOf()
            is AppOpenEvent.TryToShow -> "app_open_try_to_show" to mapOf()
            is AppOpenEvent.OnAdDismissed -> "app_open_dismissed" to mapOf()
            is AppOpenEvent.FirstSession -> "app_open_first_session" to mapOf()
        }
        is UserEvent.NotifPermissionGranted -> "notif_permission_granted" to mapOf("show" to show)
        is UserEvent.RemoteConfigName -> "remote_config_name" to mapOf("name" to name)
        is UserEvent.WidgetClicked -> "widget_clicked" to mapOf()
        is UserEvent.NotifClicked -> "notif_clicked" to mapOf()
        is UserEvent.OnStartScanFinish -> "start_scan_finish" to mapOf()
        is UserEvent.SessionStart -> "session_start" to mapOf("count" to count)
    }
    // first_start is added last, so it replaces any payload key of that name; e.g. SessionStart(3)
    // after the first start gives session_start with {count=3, first_start=false}.
    return AnalyticInternalEvent(mapped.first, mapped.second + ("first_start" to firstStart))
}

/**
 * The "ad_type" value the Facebook wrapper sends.
 */
fun AdType.toAnalytic(): String = name.lowercase()
