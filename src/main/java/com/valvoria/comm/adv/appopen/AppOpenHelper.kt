/*
 * An app open ad source that can be started or disabled, stopped, shown and observed.
 */
package com.valvoria.comm.adv.appopen

import android.app.Activity

import io.reactivex.subjects.BehaviorSubject

interface AppOpenHelper {

    fun start(inDisabled: Boolean)

    fun stop()

    fun getAdEvents(): BehaviorSubject<AppOpenEvent>

    fun show(activity: Activity)

}
