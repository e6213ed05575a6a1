/*
 * Serializable app entry whose identity is its id alone.
 */
package com.brirotra.batteryup.scheduler.appsmonitor

import java.io.Serializable

data class AppInfo(val name: String?, val id: String) : Serializable {

    /**
     * The name is ignored, so an entry with a changed name still matches in set subtraction.
     */
    override fun equals(other: Any?): Boolean {
        return when (other) {
            is AppInfo -> other.id == id
            else -> false
        }
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    override fun toString(): String {
        return "$name($id)"
    }
}
