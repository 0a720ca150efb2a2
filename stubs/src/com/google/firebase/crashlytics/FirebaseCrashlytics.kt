// Stand-in for Firebase Crashlytics: what the app reports goes to the log. No network.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {
    fun recordException(e: Throwable) {
        Log.w(TAG, "recorded exception", e)
    }

    fun setUserId(id: String) {
        Log.i(TAG, "user id: $id")
    }

    companion object {
        private const val TAG = "Crashlytics"
        private val instance = FirebaseCrashlytics()
        @JvmStatic fun getInstance() = instance
    }
}
