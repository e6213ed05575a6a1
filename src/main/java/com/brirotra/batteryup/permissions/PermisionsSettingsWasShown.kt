/*
 * Keeps one boolean in the private "local" shared preferences, and get returns false when it was
 * never written. set writes with commit, which is synchronous, so a get right after it sees the
 * new value.
 */
package com.brirotra.batteryup.permissions

import android.content.Context

class PermisionsSettingsWasShown(
    val context: Context,
) {
    private val prefs = context.getSharedPreferences("local", Context.MODE_PRIVATE)

    fun get(): Boolean {
        return prefs.getBoolean(KEY_PERMISIONS_SETTINGS_WAS_SHOWN, false)
    }

    fun set(shown: Boolean) {
        prefs.edit().apply {
            putBoolean(KEY_PERMISIONS_SETTINGS_WAS_SHOWN, shown)
        }.commit()
    }

    companion object {
        private const val KEY_PERMISIONS_SETTINGS_WAS_SHOWN = "permisions_settings_was_shown3"
    }
}
