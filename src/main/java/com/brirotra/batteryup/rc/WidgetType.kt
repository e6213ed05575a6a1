/*
 * Widget modes that RemoteConfig picks from its automaticWidget integer codes.
 */
package com.brirotra.batteryup.rc

enum class WidgetType{ SIX_STATES, ONE_STATE, DISABLED }
