/*
 * Binds each string of titles to one page's TextView, so the page count is the list's size; every
 * page is inflated from item_onboarding_page with the inflater made once from the given context.
 */
package com.branotor.branotor.Adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.branotor.branotor.R

/**
 * One page per onboarding text, for the paywall's horizontal pager.
 */
class OnboardingAdapter(
    context: Context,
    private val titles: ArrayList<String>
) : RecyclerView.Adapter<OnboardingAdapter.ViewHolder>() {

    private val inflater = LayoutInflater.from(context)

    /**
     * attachToRoot is false because RecyclerView attaches the page itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(inflater.inflate(R.layout.item_onboarding_page, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.text.text = titles[position]
    }

    override fun getItemCount() = titles.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val text: TextView = view.findViewById(R.id.text)
    }
}
