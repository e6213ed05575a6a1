/*
 * Persists one consent flag in the private "local" shared preferences, and writes it synchronously
 * with commit.
 */
package com.brirotra.batteryup.gdpr

import android.content.Context

class GDPRAccepted(val context: Context) {

    companion object {

        private const val KEY_GDPR_ACCEPTED = "gdpr_accepted"

    }

    private val prefs = context.getSharedPreferences("local", Context.MODE_PRIVATE)

    fun get(): Boolean {
        // This returns false until set has been called at least once.
        val accepted = prefs.getBoolean(KEY_GDPR_ACCEPTED, false)
        return accepted
    }

    fun set(accepted: Boolean) {
        val edit = prefs.edit()
        edit.putBoolean(KEY_GDPR_ACCEPTED, accepted);
        edit.commit()
    }

}
