/*
 * Looks up the start screen's views under the given root when each one is first read, so the root
 * must already hold the inflated layout.
 */
package com.brirotra.batteryup.screens

import android.view.View
import android.widget.Button
import android.widget.TextView
import com.brirotra.batteryup.R

class StartActivityUi(private val root: View) {

    val btn_start by lazy { root.findViewById<Button>(R.id.btn_start) }
    val txt_link by lazy { root.findViewById<TextView>(R.id.txt_link) }
    val txt_main_title by lazy { root.findViewById<TextView>(R.id.txt_main_title) }

    fun setup() {
    }
}
