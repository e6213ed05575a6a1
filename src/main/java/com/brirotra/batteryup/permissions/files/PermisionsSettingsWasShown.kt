/*
 * Persists a boolean flag under its own key in the same "local" preferences file as GDPRAccepted.
 * get returns false until set is called, and set commits synchronously.
 */
package com.brirotra.batteryup.permissions.files

import android.content.Context

class PermisionsSettingsWasShown(val context: Context) {

    companion object {

        private const val KEY_PERMISIONS_SETTINGS_WAS_SHOWN = "permisions_settings_was_shown3"

    }

    private val prefs = context.getSharedPreferences("local", Context.MODE_PRIVATE)

    fun get(): Boolean {
        val shown = prefs.getBoolean(KEY_PERMISIONS_SETTINGS_WAS_SHOWN, false)
        return shown
    }

    fun set(shown: Boolean) {
        val edit = prefs.edit()
        edit.putBoolean(KEY_PERMISIONS_SETTINGS_WAS_SHOWN, shown);
        edit.commit()
    }

}
