package com.brirotra.batteryup.rc

/**
 * How AlarmReceiverClean picks the next clean notification.
 */
enum class NotificationsRotation { ONE_BY_ONE, VALUABLE, VALUABLE_AND_RANDOM }
