package com.brirotra.batteryup.rc

/**
 * The Gson model of the remote config JSON; every field is optional.
 */
class FrcConfigJson(
    val serverKey: String?,
    val configName: String?,
    val appOpen: Boolean?,
    val disableAppOpenOnFirstStart: Boolean?,
    val disableStartInter: Boolean?,
    val enableSparseInter: Boolean?,
    val enableBottomBanner: Boolean?,
    val enableAllLanguages: Boolean?,
    val enableFilePermissions11: Boolean?,
    val automaticWidget: Int?,
    val suggestWidget: Boolean?,
    val notifPermRequestStart: Long?,
    val notifPermRequestPeriod: Long?,
    val extendedNotificationEnabled: Boolean?,
    val firstScanType: String?,
    val requestNotifPermAfterClean: Boolean?,
    val euPolicy: Boolean?,
    val disableBackForScan: Boolean?,
    val notificationsPeriods: List<Period>?,
    val notificationsRotation: String?,
    val animateResult: Boolean?,
    val newResultUI: Boolean?,
    val showNextSteps: Int?,
    val showContinueButton: Boolean?
) {
    /**
     * Minutes of the day.
     */
    class Period(val start: Long, val end: Long)
}
