/*
 * Renders settings rows for a dialog list, keeping each inflated row's ViewHolder in its tag so
 * reused rows skip the view lookups. Each row's clickable layout is tagged with its position on
 * every bind, which lets the one itemClickListener report which row was tapped. Touches fade the
 * layout to half opacity and back without consuming the event. Rows for settings with values also
 * show the selected value, and null entries are drawn as separator lines.
 */
package com.branotor.branotor.Adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.ArrayAdapter
import android.widget.TextView
import com.branotor.branotor.Models.SettingsButton
import com.branotor.branotor.Models.SettingsButtonWithValues
import com.branotor.branotor.R

class MoreSettingsDialogListAdapter(context: Context, var items: List<SettingsButton>) :
    ArrayAdapter<SettingsButton>(context, 0, items) {

    private val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    var itemClickListener: ((Int) -> Unit)? = null

    @SuppressLint("ClickableViewAccessibility")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = getItem(position)
        val holder: ViewHolder
        val view: View
        if (convertView == null) {
            view = layoutInflater.inflate(R.layout.item_settings_button, null)
            holder = ViewHolder(view)
            // Listeners are attached once per inflated row and kept when the row is reused, so
            // they must not capture a position.
            holder.rootLt.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // The row's tag holds its position
                    if (itemClickListener != null) itemClickListener!!(view!!.tag as Int)
                }
            })
            holder.rootLt.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(view: View?, event: MotionEvent?): Boolean {
                    when (event?.action) {
                        MotionEvent.ACTION_DOWN -> {
                            holder.rootLt.clearAnimation()
                            holder.rootLt.animate().alpha(0.5f).setDuration(200)
                                .setInterpolator(DecelerateInterpolator())
                        }
                        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                            holder.rootLt.clearAnimation()
                            holder.rootLt.animate().alpha(1f).setDuration(200)
                                .setInterpolator(DecelerateInterpolator())
                        }
                    }
                    // Returning false leaves the gesture unconsumed, so the click listener above
                    // still fires.
                    return false
                }

            })
            view.tag = holder
        } else {
            view = convertView
            // A reused row brings back the holder stored at inflation.
            holder = view.tag as ViewHolder
        }
        if (item != null) {
            holder.text.text = item.text
            if (item is SettingsButtonWithValues) {
                // selectedValue indexes values, e.g. values of two entries with selectedValue 1
                // shows the second.
                holder.valueText.text = item.values[item.selectedValue]
                holder.valueText.visibility = View.VISIBLE
            } else {
                holder.valueText.visibility = View.GONE
            }
            // Both visibilities are set on every bind because a reused row may last have been a
            // separator.
            holder.rootLt.visibility = View.VISIBLE
            holder.dashLine.visibility = View.GONE
        } else {
            // A null item is shown as a separator line
            holder.rootLt.visibility = View.GONE
            holder.dashLine.visibility = View.VISIBLE
        }
        // Rewritten for reused rows too, so a click reports this row's current position, not the
        // one it was inflated for.
        holder.rootLt.tag = position
        return view
    }

    override fun hasStableIds() = true

    inner class ViewHolder(root: View) {
        var text = root.findViewById(R.id.text) as TextView
        var dashLine = root.findViewById<View>(R.id.dash_line)
        var valueText = root.findViewById(R.id.value_text) as TextView
        var rootLt = root.findViewById<View>(R.id.root_lt)
    }
}
