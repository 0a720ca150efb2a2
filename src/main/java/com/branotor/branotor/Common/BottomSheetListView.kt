/*
 * Both touch callbacks check scrollability before the ListView handles the event, so on every
 * event of a gesture the parent chain is asked not to take the touch while rows lie above the top.
 */
package com.branotor.branotor.Common

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ListView

/**
 * A list inside a bottom sheet: while the list can still scroll, it keeps the touch, so the sheet is
 * dragged only once the list is at its top.
 */
class BottomSheetListView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ListView(context, attrs, defStyleAttr) {

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        keepTouchWhileScrollable()
        return super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        keepTouchWhileScrollable()
        return super.onTouchEvent(ev)
    }

    private fun keepTouchWhileScrollable() {
        // True while rows are hidden above; at the very top it is false and the sheet may
        // intercept the drag.
        if (canScrollVertically(-1)) {
            parent?.requestDisallowInterceptTouchEvent(true)
        }
    }
}
