/*
 * Callback pair reporting whether a load succeeded or failed.
 */
package com.brirotra.batteryup.ad.base

interface LoadHandler {
    fun onLoaded()

    fun onFailed()
}
