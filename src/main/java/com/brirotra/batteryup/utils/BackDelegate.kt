/*
 * Lets a screen report whether it handled back; when it returns false, the caller is left to
 * handle the press.
 */
package com.brirotra.batteryup.utils

/**
 * A screen that handles back itself. onBack returns true when it consumed the press.
 */
interface BackDelegate {
    fun onBack(): Boolean
}
