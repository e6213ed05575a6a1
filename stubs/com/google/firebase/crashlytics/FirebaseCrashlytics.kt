// Stand-in for Firebase Crashlytics (firebase-crashlytics is served, but its getInstance needs a
// FirebaseApp made from a Firebase project's values): crash reports are not sent; each recorded
// exception is logged to Logcat and goes no further.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {

    fun recordException(throwable: Throwable) {
        Log.e(TAG, "recordException $throwable", throwable)
    }

    companion object {
        private const val TAG = "FirebaseCrashlytics"

        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
