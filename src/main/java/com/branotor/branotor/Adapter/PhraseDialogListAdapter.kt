/*
 * Binds PhraseMenuItem entries to recycled rows of item_phrase_menu, showing each item's icon and
 * text in its tint color. A row is inflated once, gets a ViewHolder stored in its tag, and is
 * wired with click and press-animation listeners; reused rows are only rebound. A click reports
 * the row's current position through itemClickListener.
 */
package com.branotor.branotor.Adapter

import android.content.Context
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import com.branotor.branotor.Models.PhraseMenuItem
import com.branotor.branotor.R

class PhraseDialogListAdapter(
    context: Context,
    items: MutableList<PhraseMenuItem>,
) : ArrayAdapter<PhraseMenuItem>(context, 0, items) {

    private val layoutInflater: LayoutInflater =
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    /**
     * Receives the adapter position of a tapped row; while it is null, taps do nothing.
     */
    var itemClickListener: ((position: Int) -> Unit)? = null

    override fun hasStableIds(): Boolean {
        return true
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val holder: ViewHolder
        val item = getItem(position)!!
        val rowView: View
        if (convertView == null) {
            rowView = layoutInflater.inflate(R.layout.item_phrase_menu, null)
            holder = ViewHolder(rowView)
            holder.rootLt.setOnClickListener {
                // The position is read from the tag when the click happens, not captured here,
                // because this listener stays attached after the row is recycled for another
                // position.
                itemClickListener?.invoke(it.tag as Int)
            }

            holder.rootLt.setOnTouchListener { _, event ->
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        holder.rootLt.clearAnimation()
                        holder.rootLt.animate().scaleX(.95f).scaleY(.95f)
                            .setDuration(200)
                            .setInterpolator(DecelerateInterpolator())
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        holder.rootLt.clearAnimation()
                        holder.rootLt.animate().scaleX(1f).scaleY(1f)
                            .setDuration(200)
                            .setInterpolator(DecelerateInterpolator())
                    }
                }
                // Returning false leaves the event unconsumed, so the click listener still fires.
                false
            }

            rowView.tag = holder;
        } else {
            rowView = convertView
            holder = rowView.tag as ViewHolder
        }

        // Reset on every bind so a recycled row reports its new position to the click listener.
        holder.rootLt.tag = position

        holder.icon.setImageResource(item.imageResourceId)
        holder.text.text = item.text

        // Selecting the text view lets it run marquee scrolling if its layout sets that up.
        holder.text.isSelected = true
        holder.text.setTextColor(item.tintColor)
        holder.icon.setColorFilter(item.tintColor, PorterDuff.Mode.SRC_IN)

        return rowView
    }

    inner class ViewHolder(root: View) {
        var text: TextView = root.findViewById(R.id.text)
        var icon: ImageView = root.findViewById(R.id.icon)
        var rootLt: View = root.findViewById(R.id.root_lt)
    }
}
