/*
 * Stores and reads a nullable Long in a Bundle, treating an absent key as null.
 */
package com.brirotra.batteryup.utils

import android.os.Bundle

fun Bundle.putNullableLong(key: String, value: Long?) {
    if (value != null) putLong(key, value)
}

fun Bundle.getNullableLong(key: String): Long? {
    return if (containsKey(key)) getLong(key) else null
}
