/*
 * A timer signal: a Long progress update or the single Done object.
 */
package com.brirotra.batteryup.screens

sealed class TimerEvent {
    class Progress(
        val progress: Long
    ) : TimerEvent()

    object Done : TimerEvent()
}
