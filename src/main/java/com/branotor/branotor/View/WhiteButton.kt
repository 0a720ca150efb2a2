/*
 * Builds a composite button by inflating a layout into this FrameLayout and keeping references to
 * its root, label and progress bar. The label comes from the buttonText XML attribute, and callers
 * swap label and spinner with showLoading and hideLoading. The lateinit views are set in init,
 * which the constructor runs, so every setter depends on it.
 */
package com.branotor.branotor.View

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.branotor.branotor.R
import com.branotor.branotor.Utils.Utils

class WhiteButton : FrameLayout {
    lateinit var rootLt: FrameLayout
    lateinit var textView: TextView
    lateinit var progressBar: ProgressBar

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0): super(context, attrs, defStyleAttr) {
        init(context, attrs, defStyleAttr)
    }

    fun init(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        inflate(context, R.layout.view_white_button, this)
        rootLt = findViewById(R.id.root_lt)
        textView = findViewById(R.id.text_view)
        progressBar = findViewById(R.id.progress_bar)
        // INVISIBLE rather than GONE keeps the spinner measured in layout, so swapping it with the
        // label need not resize the button.
        progressBar.visibility = View.INVISIBLE

        val typedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.WhiteButton, 0, 0)
        try {
            textView.text = typedArray.getString(R.styleable.WhiteButton_buttonText)
        } finally {
            // Recycling in finally returns the TypedArray even if reading the attribute throws.
            typedArray.recycle()
        }

        Utils.setTouchAlphaAnimation(rootLt)
    }

    public fun setText(text: String) {
        textView.text = text
    }

    public fun setRootClickListener(listener:() -> Unit) {
        rootLt.setOnClickListener {
            listener()
        }
    }

    public fun setButtonColor(color: Int) {
        // mutate gives this view its own drawable state, so the tint does not reach other views
        // sharing the background resource.
        var bg = rootLt.background.mutate()
        // SRC_IN keeps the drawable's shape and alpha but paints it in the given color.
        bg.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
        rootLt.background = bg
    }

    public fun hideLoading() {
        progressBar.visibility = View.INVISIBLE
        textView.visibility = View.VISIBLE
    }

    public fun showLoading() {
        progressBar.visibility = View.VISIBLE
        textView.visibility = View.INVISIBLE
    }
}
