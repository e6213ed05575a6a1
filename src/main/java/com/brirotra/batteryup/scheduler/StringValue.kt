/*
 * Keeps one String under a given key in the private "local" preferences file; an unset key reads
 * as null, and set commits synchronously.
 */
package com.brirotra.batteryup.scheduler

import android.content.Context
import android.content.SharedPreferences

open class StringValue(context: Context, private val keyName: String) {

    private val prefs: SharedPreferences = context.getSharedPreferences("local", Context.MODE_PRIVATE)

    fun get(): String? {
        return prefs.getString(keyName, null)
    }

    fun set(value: String) {
        prefs.edit().apply {
            putString(keyName, value)
            commit()
        }
    }
}
