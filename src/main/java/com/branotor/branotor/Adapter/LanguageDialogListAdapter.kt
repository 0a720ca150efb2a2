/*
 * Renders each Language as a list row with its flag emoji and name, and shows a check icon when
 * the ListView marks that position checked. getView inflates a row only when no reusable view is
 * given. It then wires a click listener that reports the row's position through itemClickListener
 * and a touch listener that shrinks the row while pressed, and it caches the holder in the view's
 * tag for reuse.
 */
package com.branotor.branotor.Adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import com.branotor.branotor.Models.Language
import com.branotor.branotor.R

/**
 * Cette classe sert a faire l'adapeteur pour la list  dans le Diald
 */
class LanguageDialogListAdapter(context: Context, items: List<Language>) :
    ArrayAdapter<Language>(context, 0, items) {
    private val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    var itemClickListener: ((Int) -> Unit)? = null

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val data = getItem(position)
        var mView = convertView
        val holder: ViewHolder

        if (mView == null) {
            mView = layoutInflater.inflate(R.layout.item_languages_list, null)

            holder = ViewHolder(mView!!)

            // The position is read from rootLt's tag, which is rewritten on every bind, so a
            // recycled row reports its current position and not the one it was inflated for.
            holder.rootLt.setOnClickListener { itemClickListener?.invoke(it.tag as Int) }
            holder.rootLt.setOnTouchListener { _, event ->
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        holder.rootLt.clearAnimation()
                        holder.rootLt.animate().scaleX(0.95f).scaleY(0.95f).setDuration(200).setInterpolator(DecelerateInterpolator())
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        holder.rootLt.clearAnimation()
                        holder.rootLt.animate().scaleX(1f).scaleY(1f).setDuration(200).setInterpolator(DecelerateInterpolator())
                    }
                }
                // Returning false leaves the event unconsumed, so the click listener still fires
                // after the press animation.
                false
            }

            mView.tag = holder
        } else {
            // A reused row already carries its holder in its tag, so its child views are not
            // looked up again.
            holder = mView.tag as ViewHolder
        }

        holder.rootLt.tag = position
        holder.flagEmoji.text = data?.flagEmoji() ?: ""
        holder.text.text = data?.name ?: ""
        holder.text.isSelected = true

        // Checked state comes from the ListView's choice mode, not from the Language data, so
        // parent must be a ListView.
        if ((parent as ListView).isItemChecked(position)) {
            holder.selectedIcon.visibility = View.VISIBLE
        } else {
            holder.selectedIcon.visibility = View.INVISIBLE
        }

        return mView!!
    }

    override fun hasStableIds(): Boolean = true

    inner class ViewHolder(root: View) {

        var text: TextView = root.findViewById(R.id.text)
        var flagEmoji: TextView = root.findViewById(R.id.flag_emoji)
        var selectedIcon: View = root.findViewById(R.id.selected_icon)
        var rootLt: View = root.findViewById(R.id.root_lt)
    }
}
