/*
 * A text view that, when its width is not fixed, shrinks to its widest laid-out line instead of
 * the full width that wrapped text would claim. onMeasure first measures normally. It then adds
 * compound padding to the widest line width and measures again with an AT_MOST spec when that
 * result is narrower.
 */
package com.branotor.branotor.Common

import android.content.Context
import android.text.Layout
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

import kotlin.math.ceil

class TightTextView : AppCompatTextView {
    constructor(context: Context) : super(context) {}
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {}
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {}

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var widthMeasureSpec = widthMeasureSpec
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
            val textViewLayout = layout
            if (textViewLayout != null) {
                val width =
                    compoundPaddingLeft + ceil(getMaxLineWidth(textViewLayout)).toInt() + compoundPaddingRight
                if (width < measuredWidth) {
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST)
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec)
                }
            }
        }
    }

    private fun getMaxLineWidth(textViewLayout: Layout): Float {
        var maxWidth = 0f
        val lines = textViewLayout.lineCount
        // Returns the largest width among all lines of the layout.
        for (index in 0 until lines) {
            if (textViewLayout.getLineWidth(index) > maxWidth) {
                maxWidth = textViewLayout.getLineWidth(index)
            }
        }
        return maxWidth
    }
}
