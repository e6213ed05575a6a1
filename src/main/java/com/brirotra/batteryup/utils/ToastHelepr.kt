/*
 * ToastHelepr shows text as a long-duration toast through the context it was built with.
 */
package com.brirotra.batteryup.utils

import android.content.Context
import android.widget.Toast

class ToastHelepr(private val context: Context) {

    fun show(text: String) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show()
    }


}
