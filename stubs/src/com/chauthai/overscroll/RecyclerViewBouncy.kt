// Stand-in for the overscroll library's RecyclerViewBouncy: a RecyclerView that wraps the adapter
// it is given with one spacer row before the data and one after it. The spacers are empty; a drag
// past either end of the list opens a gap there, and the gap springs shut when the finger lifts.
package com.chauthai.overscroll

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

open class RecyclerViewBouncy : RecyclerView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    private var realContentSize = 0
    private var topGap = 0
    private var bottomGap = 0
    private var lastY = 0f
    private var topSpacer: View? = null
    private var bottomSpacer: View? = null
    private var springBack: ValueAnimator? = null
    private var gapsMoved = false
    private val scrollListeners = mutableListOf<OnScrollListener>()

    /** The height of the real rows: a list shorter than the view bounces at its top only. */
    fun setRealContentSize(size: Int) {
        realContentSize = size
    }

    @Suppress("UNCHECKED_CAST")
    override fun setAdapter(adapter: Adapter<*>?) {
        super.setAdapter(adapter?.let { SpacerAdapter(it as Adapter<ViewHolder>) })
    }

    /** The paywall passes page indexes of its own adapter: each page stands one below the top spacer. */
    override fun smoothScrollToPosition(position: Int) = super.smoothScrollToPosition(position + 1)

    override fun addOnScrollListener(listener: OnScrollListener) {
        super.addOnScrollListener(listener)
        scrollListeners.add(listener)
    }

    override fun removeOnScrollListener(listener: OnScrollListener) {
        super.removeOnScrollListener(listener)
        scrollListeners.remove(listener)
    }

    /** A gap moves the rows without a scroll: the scroll listeners hear of it once the rows are laid out. */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        if (gapsMoved) {
            gapsMoved = false
            scrollListeners.toList().forEach { it.onScrolled(this, 0, 0) }
        }
    }

    private val isVertical: Boolean
        get() = (layoutManager as? LinearLayoutManager)?.orientation != LinearLayoutManager.HORIZONTAL

    /** A row may take the finger first: the finger is followed from its touch until the list takes over. */
    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        if (e.actionMasked == MotionEvent.ACTION_DOWN) springBack?.cancel()
        if (e.actionMasked == MotionEvent.ACTION_DOWN || e.actionMasked == MotionEvent.ACTION_MOVE) lastY = e.y
        return super.onInterceptTouchEvent(e)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // A horizontal list (the paywall's pages) keeps its spacers empty.
        if (!isVertical) return super.onTouchEvent(e)
        when (e.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                val dy = e.y - lastY
                lastY = e.y
                if (topGap > 0 || (dy > 0 && atTop())) {
                    // The shut spacer may be left out of the layout: the list starts from it again.
                    if (findViewHolderForAdapterPosition(0) == null) super.scrollToPosition(0)
                    setGaps((topGap + dy / 2).toInt().coerceAtLeast(0), 0)
                    return true
                }
                if (realContentSize >= height && (bottomGap > 0 || (dy < 0 && !canScrollVertically(1)))) {
                    val before = bottomGap
                    setGaps(0, (bottomGap - dy / 2).toInt().coerceAtLeast(0))
                    scrollBy(0, bottomGap - before)
                    return true
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (topGap > 0 || bottomGap > 0) {
                val top = topGap
                val bottom = bottomGap
                springBack = ValueAnimator.ofFloat(1f, 0f).apply {
                    duration = 300
                    interpolator = DecelerateInterpolator()
                    addUpdateListener {
                        val left = it.animatedValue as Float
                        setGaps((top * left).toInt(), (bottom * left).toInt())
                    }
                    start()
                }
            }
        }
        return super.onTouchEvent(e)
    }

    /** The shut top spacer has no height and never counts as shown: the top is where the first row starts. */
    private fun atTop() = !canScrollVertically(-1) || (findViewHolderForAdapterPosition(1)?.itemView?.top ?: -1) >= 0

    private fun setGaps(top: Int, bottom: Int) {
        topGap = top
        bottomGap = bottom
        topSpacer?.let { sizeSpacer(it, topGap) }
        bottomSpacer?.let { sizeSpacer(it, bottomGap) }
    }

    /** Sizes the spacer in its own layout params, which hold the link to its view holder. */
    private fun sizeSpacer(spacer: View, gap: Int) {
        val width = if (isVertical) LayoutParams.MATCH_PARENT else 0
        val height = if (isVertical) gap else LayoutParams.MATCH_PARENT
        val params = spacer.layoutParams ?: LayoutParams(width, height).also { spacer.layoutParams = it }
        if (params.height != height || params.width != width) {
            params.width = width
            params.height = height
            gapsMoved = true
            spacer.requestLayout()
        }
    }

    private class SpacerHolder(view: View) : ViewHolder(view)

    private inner class SpacerAdapter(val inner: Adapter<ViewHolder>) : Adapter<ViewHolder>() {
        init {
            setHasStableIds(inner.hasStableIds())
            inner.registerAdapterDataObserver(object : AdapterDataObserver() {
                override fun onChanged() = notifyDataSetChanged()
                override fun onItemRangeChanged(start: Int, count: Int) = notifyItemRangeChanged(start + 1, count)
                override fun onItemRangeChanged(start: Int, count: Int, payload: Any?) =
                    notifyItemRangeChanged(start + 1, count, payload)
                override fun onItemRangeInserted(start: Int, count: Int) = notifyItemRangeInserted(start + 1, count)
                override fun onItemRangeRemoved(start: Int, count: Int) = notifyItemRangeRemoved(start + 1, count)
                override fun onItemRangeMoved(from: Int, to: Int, count: Int) {
                    for (i in 0 until count) notifyItemMoved(from + 1 + i, to + 1 + i)
                }
            })
        }

        override fun getItemCount() = inner.itemCount + 2

        override fun getItemViewType(position: Int) = when (position) {
            0 -> TOP_SPACER
            itemCount - 1 -> BOTTOM_SPACER
            else -> inner.getItemViewType(position - 1)
        }

        override fun getItemId(position: Int) =
            if (position == 0 || position == itemCount - 1) -1L - position else inner.getItemId(position - 1)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = when (viewType) {
            TOP_SPACER -> SpacerHolder(View(parent.context)).also { topSpacer = it.itemView }
            BOTTOM_SPACER -> SpacerHolder(View(parent.context)).also { bottomSpacer = it.itemView }
            else -> inner.onCreateViewHolder(parent, viewType)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            if (holder is SpacerHolder) {
                sizeSpacer(holder.itemView, if (holder.itemView === topSpacer) topGap else bottomGap)
            } else {
                inner.onBindViewHolder(holder, position - 1)
            }
        }

        override fun onViewAttachedToWindow(holder: ViewHolder) {
            if (holder !is SpacerHolder) inner.onViewAttachedToWindow(holder)
        }

        override fun onViewDetachedFromWindow(holder: ViewHolder) {
            if (holder !is SpacerHolder) inner.onViewDetachedFromWindow(holder)
        }

        override fun onViewRecycled(holder: ViewHolder) {
            if (holder !is SpacerHolder) inner.onViewRecycled(holder)
        }

        override fun onAttachedToRecyclerView(recyclerView: RecyclerView) = inner.onAttachedToRecyclerView(recyclerView)

        override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) = inner.onDetachedFromRecyclerView(recyclerView)
    }

    private companion object {
        const val TOP_SPACER = Int.MIN_VALUE
        const val BOTTOM_SPACER = Int.MIN_VALUE + 1
    }
}
