/*
 * Hooks onGlobalLayout on the window's decor view between start and close. Each layout pass
 * compares the visible display frame with the decor view's height. keyboardHeight keeps the last
 * reported value, so the observer hears only changes.
 */
package com.cupixel.canvas.Utils.Common

import android.app.Activity
import android.graphics.Rect
import android.view.ViewTreeObserver

/**
 * Measures the soft keyboard from the part of the window that it leaves visible, and tells the
 * observer each time the height changes.
 */
class KeyboardHeightProvider(private val activity: Activity) : ViewTreeObserver.OnGlobalLayoutListener {
    private var observer: KeyboardHeightObserver? = null
    private var keyboardHeight = 0

    private val rootView get() = activity.window.decorView

    fun start() {
        rootView.viewTreeObserver.addOnGlobalLayoutListener(this)
    }

    fun close() {
        // close must follow start on the same activity, and it also drops the observer.
        observer = null
        rootView.viewTreeObserver.removeOnGlobalLayoutListener(this)
    }

    fun setKeyboardHeightObserver(observer: KeyboardHeightObserver?) {
        this.observer = observer
    }

    override fun onGlobalLayout() {
        val visibleFrame = Rect()
        rootView.getWindowVisibleDisplayFrame(visibleFrame)
        val screenHeight = rootView.height
        // What the frame loses at the bottom; a sliver that small is the navigation bar, not a
        // keyboard.
        val covered = screenHeight - visibleFrame.bottom
        // Example: a height of 2000 with a frame bottom of 1200 gives 800, which is more than 2000
        // / 8 = 250, so 800 is reported; a bottom of 1900 gives 100, which counts as 0.
        val height = if (covered > screenHeight / 8) covered else 0
        if (height != keyboardHeight) {
            keyboardHeight = height
            observer?.onKeyboardHeightChanged(height, activity.resources.configuration.orientation)
        }
    }
}
