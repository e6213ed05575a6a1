/*
 * Two-step display per placement: show goes through a loading screen, and that screen then calls
 * showAdv.
 */
package com.brirotra.batteryup.ad.base

import android.app.Activity

interface InterHelper {
    /**
     * Opens LoadingActivity, which calls showAdv.
     */
    fun show(activity: Activity)

    /**
     * Shows the loaded ad over activity, if one is loaded.
     */
    fun showAdv(activity: Activity)
}
