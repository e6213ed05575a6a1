/*
 * Declares one top-level string constant, EMPTY_STRING, for this package.
 */
package com.brirotra.batteryup.utils

val EMPTY_STRING = ""
