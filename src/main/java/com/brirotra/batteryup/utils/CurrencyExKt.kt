/*
 * Converts a nullable currency code to Currency; a null or unknown code makes getInstance throw,
 * which is reported to Crashlytics as a CurrencyException and turned into null.
 */
package com.brirotra.batteryup.utils

import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.util.Currency

fun String?.toCurrency(): Currency? {
    return try {
        Currency.getInstance(this)
    } catch (t: Throwable) {
        FirebaseCrashlytics.getInstance().recordException(CurrencyException(this, t))
        null
    }
}
