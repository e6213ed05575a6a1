/*
 * Forces the default locale and the activity's resource configuration to English, unless the
 * remote feature set contains EnableAllLanguages.
 */
package com.brirotra.batteryup

import android.app.Activity
import java.util.Locale

class LocaleHelper(private val activity: Activity) {
    /**
     * Read once per helper instance, so later remote config changes are not seen by it.
     */
    private val enableAllLanguages by lazy {
        App.instance.rc.getRemoteFeatures().contains(RemoteFeature.EnableAllLanguages)
    }

    fun setLocale() {
        if (enableAllLanguages) return
        //set Locale manually.
        val locale = Locale.ENGLISH
        Locale.setDefault(locale)
        val resources = activity.resources
        val config = resources.configuration
        config.setLocale(locale)
        resources.updateConfiguration(config, resources.displayMetrics)
    }
}
