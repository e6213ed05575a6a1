/*
 * A do-nothing AppOpenHelper: start, stop and show have no effect, so nothing loads or shows.
 */
package com.valvoria.comm.adv.appopen

import android.app.Activity

import io.reactivex.subjects.BehaviorSubject

class AdmobAppOpenHelperStub : AppOpenHelper {

    /**
     * Each call builds a new subject that holds only Init.
     */
    override fun getAdEvents(): BehaviorSubject<AppOpenEvent> {
        val adEvents = BehaviorSubject.create<AppOpenEvent>()
        adEvents.onNext(AppOpenEvent.Init())
        return adEvents
    }

    override fun show(activity: Activity) {}

    override fun start(inDisabled: Boolean) { }

    override fun stop() { }

}
