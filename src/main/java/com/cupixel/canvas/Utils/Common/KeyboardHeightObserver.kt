/*
 * Callback for KeyboardHeightProvider, which calls it only when the measured height changes.
 */
package com.cupixel.canvas.Utils.Common

interface KeyboardHeightObserver {
    /**
     * @param height the soft keyboard's height in pixels, 0 when it is hidden
     * @param orientation Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE
     */
    fun onKeyboardHeightChanged(height: Int, orientation: Int)
}
