package com.brirotra.batteryup.rc

import android.util.Range

/**
 * The config RemoteConfig builds from FrcConfigJson, or its default. appOpen set to true disables
 * the app-open ad (RemoteFeature.AppOpen).
 */
class FrcConfig(
    val serverKey: String,
    val configName: String,
    val appOpen: Boolean = false,
    val disableAppOpenOnFirstStart: Boolean,
    val disableStartInter: Boolean = false,
    val enableSparseInter: Boolean = false,
    val enableBottomBanner: Boolean = false,
    val enableAllLanguages: Boolean = false,
    val enableFilePermissions11: Boolean,
    val automaticWidget: WidgetType,
    val suggestWidget: Boolean,
    val notifPermRequestStart: Long?,
    val notifPermRequestPeriod: Long?,
    val extendedNotificationEnabled: Boolean,
    val firstScanType: FirstScanType,
    val requestNotifPermAfterClean: Boolean,
    val enableEUPolicy: Boolean,
    val disableBackForScan: Boolean,
    /**
     * Minutes of the day, e.g. Range(720, 840) is 12:00 to 14:00.
     */
    val notificationsPeriods: List<Range<Int>>,
    val notificationsRotation: NotificationsRotation,
    val animateResult: Boolean,
    val newResultUI: Boolean,
    val showNextSteps: Int,
    val showContinueButton: Boolean
)
