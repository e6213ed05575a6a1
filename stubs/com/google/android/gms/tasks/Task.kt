// Stand-in for Google Play services' Task (play-services-tasks comes with the Firebase packages that
// are not served here): a finished task; addOnCompleteListener calls the listener on the main
// thread, as the real one does.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

class Task<TResult> internal constructor(val isSuccessful: Boolean, val result: TResult?) {

    fun addOnCompleteListener(listener: OnCompleteListener<TResult>): Task<TResult> {
        Handler(Looper.getMainLooper()).post { listener.onComplete(this) }
        return this
    }
}
