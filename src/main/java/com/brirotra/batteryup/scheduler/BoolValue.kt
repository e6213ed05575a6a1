/*
 * Keeps one Boolean under a given key in the private "local" preferences file; get returns null
 * until set has been called, so unset stays distinct from false, and set commits synchronously.
 */
package com.brirotra.batteryup.scheduler

import android.content.Context
import android.content.SharedPreferences

class BoolValue(context: Context, private val keyName: String) {

    private val prefs: SharedPreferences = context.getSharedPreferences("local", Context.MODE_PRIVATE)

    fun get(): Boolean? {
        return when (prefs.contains(keyName)) {
            true -> prefs.getBoolean(keyName, false)
            else -> null
        }
    }

    fun set(value: Boolean) {
        prefs.edit().apply {
            putBoolean(keyName, value)
            commit()
        }
    }
}
