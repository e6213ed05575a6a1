/*
 * Persists one Boolean under keyName in the private "local" SharedPreferences file. get returns
 * null until the key is first written, and set writes synchronously with commit.
 */
package com.brirotra.batteryup.values

import android.annotation.SuppressLint
import android.content.Context

@SuppressLint("ApplySharedPref")
class BoolValue(context: Context, private val keyName: String) {

    private val prefs = context.getSharedPreferences("local", Context.MODE_PRIVATE)

    fun get(): Boolean? = if (prefs.contains(keyName)) {
        // The false default is never used, because absence is checked first.
        prefs.getBoolean(keyName, false)
    } else null

    fun set(value: Boolean) {
        prefs.edit().apply {
            putBoolean(keyName, value)
            commit()
        }
    }

}
