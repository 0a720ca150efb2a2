/*
 * UI helpers shared across screens: dp-to-pixel conversion, fade feedback on touch, showing and
 * hiding the soft keyboard, and looking up resource ids by name. The keyboard methods share one
 * handler. showKeyboard posts a delayed show, and closeKeyboard first cancels every pending post,
 * so a close right after a show is not undone.
 */
package com.branotor.branotor.Utils

import android.content.Context
import android.content.res.Resources
import android.os.Handler
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import kotlin.math.roundToInt

object Utils {
    /**
     * The no-argument Handler binds to the Looper of the thread that first accesses Utils.
     */
    var handler = Handler()

    fun dpToPx(dp: Int): Int {
        // Uses the system display density rather than a context's. Example: a density of 2.75 with
        // dp 16 gives 44.
        val displayMetrics = Resources.getSystem().displayMetrics
        val px = (dp * displayMetrics.density).roundToInt()
        return px
    }

    fun setTouchAlphaAnimation(view: View) {
        view.setOnTouchListener { touchedView, event ->
            when (event?.action) {
                MotionEvent.ACTION_DOWN -> {
                    touchedView.clearAnimation()
                    touchedView.animate().alpha(0.6f).setDuration(200).interpolator = DecelerateInterpolator()
                }
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL -> {
                    touchedView.clearAnimation()
                    touchedView.animate().alpha(1f).setDuration(200).interpolator = DecelerateInterpolator()
                }
                else -> {
                }
            }
            // Returning false leaves the event unconsumed, so click listeners on the view still
            // fire.
            false
        }
    }

    fun closeKeyboard(context: Context, view: View) {
        // Clears every pending post on the shared handler, including a show queued by
        // showKeyboard.
        handler.removeCallbacksAndMessages(null)
        val inputMethodManager: InputMethodManager? = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        inputMethodManager?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun showKeyboard(context: Context, view: View) {
        view.requestFocus()
        // The 200 ms delay gives the focus request time to take effect before the keyboard is
        // asked for.
        handler.postDelayed({
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            imm?.showSoftInput(view, 0)
        },200)
    }

    /**
     * Reads the static int field named resName from class c. A null name or a missing field prints
     * the stack trace and returns -1.
     */
    fun getResId(resName: String?, c: Class<*>): Int {
        return try {
            val idField =
                c.getDeclaredField(resName!!)
            idField.getInt(idField)
        } catch (e: Exception) {
            e.printStackTrace()
            -1
        }
    }
}
