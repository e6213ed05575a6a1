/*
 * Wraps ad SDK events and app actions in one sealed type, so the when in toAnalytic covers each
 * case without an else branch.
 */
package com.brirotra.batteryup.analytic.entities

import com.brirotra.batteryup.ad.admob.AdEvent
import com.brirotra.batteryup.ad.base.AdvIntersticial
import com.valvoria.comm.adv.appopen.AppOpenEvent

/**
 * What the app reports to analytics; toAnalytic turns each into an id and payload.
 */
sealed class UserEvent {
    class BannerEvent(val event: AdEvent) : UserEvent()
    /**
     * type is the placement, START or OTHER, that the interstitial event belongs to; it goes into
     * the payload.
     */
    class InterstitialEvent(
        val event: com.qualavan.newc.adv.interstitial.InterstitialEvent,
        val type: AdvIntersticial
    ) : UserEvent()
    class AdvOpenEvent(val event: AppOpenEvent) : UserEvent()
    /**
     * show is how many times the request was reached before this one.
     */
    class NotifPermissionGranted(val show: Long) : UserEvent()
    class RemoteConfigName(val name: String) : UserEvent()
    /**
     * Events without data are classes rather than objects, so toAnalytic matches them with is.
     */
    class WidgetClicked : UserEvent()
    class NotifClicked : UserEvent()
    class OnStartScanFinish : UserEvent()
    /**
     * count is the number of this session, starting at 1.
     */
    class SessionStart(val count: Long) : UserEvent()
}
