/*
 * Holds a default string and an ordered list of further strings.
 */
package com.brirotra.batteryup.scheduler.clean

class NotificationOrder(val default: String, val next: List<String>)
