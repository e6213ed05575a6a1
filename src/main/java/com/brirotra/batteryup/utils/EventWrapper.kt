/*
 * Sealed states for an event value: Init, Empty carrying a test string, and New carrying the
 * event.
 */
package com.brirotra.batteryup.utils

sealed class EventWrapper<EVENT> {
    class Init<EVENT> : EventWrapper<EVENT>()
    class Empty<EVENT>(val test: String) : EventWrapper<EVENT>()
    class New<EVENT>(val event: EVENT) : EventWrapper<EVENT>()
}
