// Stand-in for Play services' Task as Firebase returns it: an already finished result whose
// listeners are called on the main thread.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

/**
 * On failure result is null; Play services throws RuntimeExecutionException instead.
 */
class Task<T> private constructor(val result: T?, val exception: Exception?) {
    val isSuccessful: Boolean get() = exception == null

    fun addOnCompleteListener(listener: (Task<T>) -> Unit): Task<T> {
        Handler(Looper.getMainLooper()).post { listener(this) }
        return this
    }

    companion object {
        fun <T> complete(result: T): Task<T> = Task(result, null)
        fun <T> fail(e: Exception): Task<T> = Task(null, e)
    }
}
