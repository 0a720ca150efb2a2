// Stand-in for the sticky-header library's adapter base: data rows grouped under header rows.
// The owner pins the header itself (bindHeaderData on its own header view).
package com.saber.stickyheader.stickyView

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.saber.stickyheader.stickyData.HeaderData
import com.saber.stickyheader.stickyData.StickyMainData

abstract class StickHeaderRecyclerView<D : StickyMainData, H : HeaderData> :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val rows = ArrayList<Any>()

    /** Appends [header] (when given) and then its [items]. */
    fun setHeaderAndData(items: List<D>, header: H?) {
        val start = rows.size
        header?.let { rows.add(it) }
        rows.addAll(items)
        notifyItemRangeInserted(start, rows.size - start)
    }

    fun clear() {
        rows.clear()
        notifyDataSetChanged()
    }

    @Suppress("UNCHECKED_CAST")
    fun getDataInPosition(position: Int): D = rows[position] as D

    @Suppress("UNCHECKED_CAST")
    fun getHeaderDataInPosition(position: Int): H = rows[position] as H

    fun isHeader(position: Int) = rows.getOrNull(position) is HeaderData

    /** The header row at or above [itemPosition], or 0 when none is. */
    fun getHeaderPositionForItem(itemPosition: Int): Int {
        var position = itemPosition
        while (position >= 0) {
            if (isHeader(position)) return position
            position--
        }
        return 0
    }

    override fun getItemViewType(position: Int): Int =
        (rows[position] as? HeaderData)?.getHeaderType() ?: DATA_TYPE

    override fun getItemCount() = rows.size

    abstract fun bindHeaderData(header: View?, headerPosition: Int)

    companion object {
        const val DATA_TYPE = 0
    }
}
