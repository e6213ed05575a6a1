/*
 * Persists one Long under keyName in the private "local" SharedPreferences file, reading null
 * until first written and writing synchronously with commit.
 */
package com.brirotra.batteryup.values

import android.annotation.SuppressLint
import android.content.Context

@SuppressLint("ApplySharedPref")
open class LongValue(context: Context, private val keyName: String) {

    private val prefs = context.getSharedPreferences("local", Context.MODE_PRIVATE)

    fun get(): Long? = if (prefs.contains(keyName)) {
        // The -1 default is never used for an absent key; a stored -1 still reads back as -1.
        prefs.getLong(keyName, -1L)
    } else null

    fun set(value: Long) {
        prefs.edit().apply {
            putLong(keyName, value)
            commit()
        }
    }

}
