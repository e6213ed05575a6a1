/*
 * Keeps one Long under a given key in the private "local" preferences file; the contains check
 * makes an absent key read as null, so the -1 default is never returned.
 */
package com.brirotra.batteryup.scheduler

import android.content.Context
import android.content.SharedPreferences

open class LongValue(context: Context, private val keyName: String) {

    private val prefs: SharedPreferences = context.getSharedPreferences("local", Context.MODE_PRIVATE)

    fun get(): Long? {
        return when (prefs.contains(keyName)) {
            true -> prefs.getLong(keyName, -1)
            else -> null
        }
    }

    fun set(time: Long) {
        prefs.edit().apply {
            putLong(keyName, time)
            commit()
        }
    }
}
