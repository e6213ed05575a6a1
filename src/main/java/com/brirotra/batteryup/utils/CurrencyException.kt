/*
 * Wraps a failed currency-code conversion, putting the code and the cause's message into the text.
 */
package com.brirotra.batteryup.utils

class CurrencyException(currencyCode: String?, cause: Throwable) : Exception("Failed to convert $currencyCode (${cause.message})", cause)
