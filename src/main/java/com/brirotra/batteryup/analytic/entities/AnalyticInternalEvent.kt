/*
 * An event id plus its parameter map, which AppMetrica reports and the LogCat wrapper prints.
 */
package com.brirotra.batteryup.analytic.entities

class AnalyticInternalEvent(
    val id: String,
    val fullPayload: Map<String, Any> = emptyMap()
)
