/*
 * Outcomes of a permission check; GRANTED_FAKE marks a non-granted state overridden by the
 * settings-shown flag.
 */
package com.brirotra.batteryup.permissions

enum class PermissionState {
    GRANTED,
    GRANTED_FAKE,
    NOT_GRANTED,
    BLOCKED
}
