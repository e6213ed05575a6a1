/*
 * File access outcomes, where GRANTED_FAKE stands in for non-granted access once settings were
 * shown.
 */
package com.brirotra.batteryup.permissions.files

enum class PermissionState {

    GRANTED,

    GRANTED_FAKE,

    NOT_GRANTED,

    BLOCKED,

}
