// Stand-in for Play Core 1.x tasks: a finished result whose listeners are called at once.
package com.google.android.play.core.tasks

interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

class Task<T>(val result: T) {
    /**
     * Never false here, though a real Play Core task can fail.
     */
    val isSuccessful: Boolean get() = true

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
        listener.onComplete(this)
        return this
    }
}
