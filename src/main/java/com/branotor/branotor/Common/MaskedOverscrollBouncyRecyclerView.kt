/*
 * A bouncy-overscroll RecyclerView that clips all child drawing to a rectangle starting
 * headerHeight pixels down, which hides content scrolling under a header.
 */
package com.branotor.branotor.Common

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet

import com.chauthai.overscroll.RecyclerViewBouncy

class MaskedOverscrollBouncyRecyclerView : RecyclerViewBouncy {
    constructor(context: Context) : super(context) {}
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {}
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {}

    val path: Path = Path()

    /**
     * set mask hole height
     */
    fun setMaskHoleHeight(headerHeight: Float) {
        path.reset()
        // Uses the current width and height, so the rectangle is only meaningful after layout and
        // needs another call if the size changes.
        path.addRect(RectF(0f, headerHeight, width.toFloat(), (height + headerHeight)), Path.Direction.CW)
    }

    override fun dispatchDraw(canvas: Canvas?) {
        canvas?.clipPath(path)
        super.dispatchDraw(canvas)
    }
}
