/*
 * The three steps that the progress is divided into.
 */
package com.brirotra.batteryup.screens

/**
 * The optimisation steps the progress is counted in.
 */
enum class ProcessType {
    CACHE,
    SOCIAL,
    RAM
}
