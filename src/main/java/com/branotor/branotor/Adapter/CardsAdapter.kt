/*
 * Feeds a swipe deck from a list that the caller owns and this adapter reads live, so index 0 is
 * always the card in play. Each bound card shows one face by visibility and prints its place in
 * the round. With AppConfig.cardsAutoPlay on, the top card is spoken once through TextSpeaker. The
 * counter assumes that dealt cards leave from the front of the list. Call setInitialItemsCount at
 * the start of each round so that the counter's total and the spoken-once guard match the new
 * deck.
 */
package com.branotor.branotor.Adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.branotor.branotor.AppConfig
import com.branotor.branotor.R
import com.branotor.branotor.TextSpeaker

/**
 * The flash-card deck of the swipe view; position 0 is the card on top. mainText holds the
 * learning side and mainTextSec the translation; isInverted decides which one faces up.
 */
class CardsAdapter(
    private val activity: Activity,
    private val items: ArrayList<CardItem>
) : BaseAdapter() {

    /**
     * Read at every bind, so a flip shows only when getView runs again for the cards.
     */
    var isInverted = false
    /**
     * Starts as the list's size at construction; later list changes never update it, only
     * setInitialItemsCount does.
     */
    private var initialItemsCount = items.size
    /**
     * Compared by identity, so one card object is spoken once however often getView binds it,
     * while an equal but distinct CardItem is spoken again.
     */
    private var spokenItem: CardItem? = null

    data class CardItem(
        val learningText: String,
        val translatedText: String,
        val learningVoiceLang: String,
        val translationLang: String
    )

    /**
     * The size of the round's deck, which the card counter counts against; a new round may speak
     * its first card again.
     */
    fun setInitialItemsCount(count: Int) {
        initialItemsCount = count
        spokenItem = null
    }

    override fun getCount() = items.size

    override fun getItem(position: Int) = items[position]

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(activity).inflate(R.layout.item_card, parent, false)
        val holder = ViewHolder(view)
        val item = items[position]
        holder.mainText.text = item.learningText
        holder.mainTextSec.text = item.translatedText
        // INVISIBLE rather than GONE keeps the hidden face's space in the layout.
        holder.mainText.visibility = if (isInverted) View.INVISIBLE else View.VISIBLE
        holder.mainTextSec.visibility = if (isInverted) View.VISIBLE else View.INVISIBLE
        // A recycled convertView starts with its overlay cleared.
        holder.backgroundOverlay.alpha = 0f
        // Example: an initial count of 5 with 3 cards left gives 5 - 3 + 0 + 1 = 3 at position 0,
        // shown as 3 / 5; position 1 of the same deck shows 4 / 5.
        view.findViewById<TextView>(R.id.card_counter).text =
            "${initialItemsCount - items.size + position + 1} / $initialItemsCount"

        // Only the top card speaks, in the language of the face that is showing.
        if (position == 0 && AppConfig.cardsAutoPlay && spokenItem !== item) {
            spokenItem = item
            if (isInverted) {
                TextSpeaker.speak(item.translatedText, item.translationLang)
            } else {
                TextSpeaker.speak(item.learningText, item.learningVoiceLang)
            }
        }
        return view
    }

    class ViewHolder(view: View) {
        val rootView: View = view
        val rootContainer: View = view.findViewById(R.id.card_root_container)
        val background: View = view.findViewById(R.id.card_background)
        val backgroundOverlay: View = view.findViewById(R.id.card_background_overlay)
        val mainText: TextView = view.findViewById(R.id.card_main_text)
        val mainTextSec: TextView = view.findViewById(R.id.card_main_text_sec)
    }
}
