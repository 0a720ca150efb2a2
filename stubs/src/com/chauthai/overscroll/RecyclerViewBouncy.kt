// Stand-in for the overscroll library's RecyclerViewBouncy: a RecyclerView that wraps the adapter
// it is given with one spacer row before the data and one after it, so the list can be pulled past
// its ends, and springs back to its content when the drag ends.
package com.chauthai.overscroll

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

open class RecyclerViewBouncy : RecyclerView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    private var realContentSize = 0

    /** The height of the real rows, so that a short list springs back to its top. */
    fun setRealContentSize(size: Int) {
        realContentSize = size
    }

    @Suppress("UNCHECKED_CAST")
    override fun setAdapter(adapter: Adapter<*>?) {
        super.setAdapter(adapter?.let { SpacerAdapter(it as Adapter<ViewHolder>) })
    }

    override fun onScrollStateChanged(state: Int) {
        super.onScrollStateChanged(state)
        if (state != SCROLL_STATE_IDLE) return
        val count = adapter?.itemCount ?: return
        val top = findViewHolderForAdapterPosition(0)?.itemView
        val bottom = findViewHolderForAdapterPosition(count - 1)?.itemView
        if (top != null && (top.bottom > paddingTop || realContentSize < height)) {
            smoothScrollBy(0, top.bottom - paddingTop)
        } else if (bottom != null && bottom.top < height - paddingBottom) {
            smoothScrollBy(0, bottom.top - (height - paddingBottom))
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

        private fun isSpacer(position: Int) = position == 0 || position == itemCount - 1

        override fun getItemCount() = inner.itemCount + 2

        override fun getItemViewType(position: Int) =
            if (isSpacer(position)) SPACER_TYPE else inner.getItemViewType(position - 1)

        override fun getItemId(position: Int) =
            if (isSpacer(position)) -1L - position else inner.getItemId(position - 1)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            if (viewType == SPACER_TYPE) SpacerHolder(View(parent.context)) else inner.onCreateViewHolder(parent, viewType)

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            if (holder is SpacerHolder) {
                // Each spacer is as tall as the list, the room that a pull past an end may take.
                val spacerHeight = height.coerceAtLeast(1)
                if (holder.itemView.layoutParams?.height != spacerHeight) {
                    holder.itemView.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, spacerHeight)
                }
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
        const val SPACER_TYPE = Int.MIN_VALUE
    }
}
