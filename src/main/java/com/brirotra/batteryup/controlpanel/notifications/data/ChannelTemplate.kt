/*
 * Serializable holder of a channel id, name and optional priority.
 */
package com.brirotra.batteryup.controlpanel.notifications.data

import java.io.Serializable

class ChannelTemplate(val id: String, val name: String, val priority: Int? = null) : Serializable
