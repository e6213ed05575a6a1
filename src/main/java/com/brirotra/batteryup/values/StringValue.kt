/*
 * Persists one String under keyName in the private "local" SharedPreferences file and writes
 * synchronously with commit.
 */
package com.brirotra.batteryup.values

import android.annotation.SuppressLint
import android.content.Context

@SuppressLint("ApplySharedPref")
open class StringValue(context: Context, private val keyName: String) {

    private val prefs = context.getSharedPreferences("local", Context.MODE_PRIVATE)

    /**
     * set only accepts non-null text, so null here means the key was never written.
     */
    fun get(): String? = prefs.getString(keyName, null)

    fun set(value: String) {
        prefs.edit().apply {
            putString(keyName, value)
            commit()
        }
    }

}
