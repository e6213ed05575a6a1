/*
 * Contract to begin or end periodic service updates from one flag.
 */
package com.brirotra.batteryup.controlpanel

interface ServiceHelper {
     fun startUpdates(start: Boolean)
}
