/*
 * Maps the operation keys defined in AlarmReceiverClean's companion to widget Action values; any
 * other string gives null.
 */
@file:JvmName("AlarmReceiverCleanKt")

package com.brirotra.batteryup.scheduler.clean

import com.brirotra.batteryup.widget.Action

fun String.toAction(): Action? {
    return when (this) {
            AlarmReceiverClean.IMG -> Action.IMG
            AlarmReceiverClean.IMG_DUPL -> Action.IMG_DUPL
            AlarmReceiverClean.VID -> Action.VID
            AlarmReceiverClean.VID_DUPL -> Action.VID_DUPL
            AlarmReceiverClean.APK -> Action.APK
            AlarmReceiverClean.DOWNLOADS -> Action.DOWNLOADS
            else -> null
        }
}
