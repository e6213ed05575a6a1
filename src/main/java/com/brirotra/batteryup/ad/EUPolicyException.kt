/*
 * Carries a consent error code; the exception message includes both the code and the text.
 */
package com.brirotra.batteryup.ad

class EUPolicyException(val code: Int, message: String) : Exception("EU policy error $code, $message")
