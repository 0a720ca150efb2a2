/*
 * Fades a separate background view while a view is pressed: a press animates its alpha to 0.25
 * over 200 ms, and a release or cancel animates it back to 0.145, both on a decelerating curve.
 */
package com.branotor.branotor.Fragment

import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator

class ButtonTouchAlphaListener(
    private val bgView: View
): View.OnTouchListener {

    override fun onTouch(view: View?, me: MotionEvent?): Boolean {
        when(me?.action) {
            MotionEvent.ACTION_DOWN -> {
                bgView.clearAnimation()
                bgView.animate()
                    .alpha(0.25f)
                    .setDuration(200)
                    .setInterpolator(DecelerateInterpolator())
            }
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                bgView.clearAnimation()
                bgView.animate()
                    .alpha(0.145f)
                    .setDuration(200)
                    .setInterpolator(DecelerateInterpolator())
            }
        }
        // Returning false leaves the event unconsumed, so the touched view's own click handling
        // still runs.
        return false
    }
}
