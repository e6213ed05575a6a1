/*
 * Reads the placement from its intent, sets the locale before inflating the layout, and leaves the
 * actual display to that placement's InterHelper.
 */
package com.brirotra.batteryup.screens

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.brirotra.batteryup.App
import com.brirotra.batteryup.LocaleHelper
import com.brirotra.batteryup.R
import com.brirotra.batteryup.ad.base.AdvIntersticial

/**
 * Opened by InterHelper.show: shows the loading screen, puts the loaded interstitial of the given
 * type over it and closes, so the ad's dismissal returns to the screen that asked for it.
 */
class LoadingActivity : AppCompatActivity() {

    /**
     * Lazy, so the extra is read only once onCreate runs; a missing extra fails the cast and
     * throws.
     */
    private val type by lazy { intent.getSerializableExtra(ARG_TYPE) as AdvIntersticial }
    private val localeHelper by lazy { LocaleHelper(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The locale is set before setContentView, so the layout's strings use the chosen
        // language.
        localeHelper.setLocale()
        setContentView(R.layout.activity_loading)
        App.instance.advModule.getAdvInterHelper2(type).showAdv(this)
        // Finishing right after showAdv takes this screen off the back stack while the ad stays on
        // top.
        finish()
    }

    companion object {
        private const val ARG_TYPE = "adv_type"

        fun intent(context: Context, type: AdvIntersticial): Intent {
            return Intent(context, LoadingActivity::class.java).putExtra(ARG_TYPE, type)
        }
    }
}
