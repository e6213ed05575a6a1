/*
 * Widget cleaning targets; WidgetUiManager maps each one to an icon and a file type.
 */
package com.brirotra.batteryup.widget

enum class Action {
    ALL,
    IMG,
    IMG_DUPL,
    VID,
    VID_DUPL,
    APK,
    DOWNLOADS
}
