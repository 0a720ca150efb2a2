package com.branotor.branotor.Adapter

import android.app.Activity
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import androidx.recyclerview.widget.RecyclerView
import com.chauthai.overscroll.RecyclerViewBouncy
import com.branotor.branotor.Models.Phrase
import com.branotor.branotor.TextSpeaker
import com.branotor.branotor.Utils.Utils
import com.branotor.branotor.View.PhraseView

/**
 * Cette classe sert à faire l'adapteur de nos phrases d'examples
 */
class ExamplePhrasesAdapter(
    var activity: Activity,
    var items: ArrayList<Phrase>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        val TAG: String = "PhraseAdapter"
    }

    private var lastRangeStart = 0
    private var lastRangeEnd = 0
    var totalItemsHeight = 0

    private var currentRecyclerView :RecyclerView? = null

    private var currentEndCallBack: (() -> Unit)? = null

    private var currentPlayingIndex = -1

    /** Cette variable sert à savoir si la lecture est active (pour updater la view) */
    var isHighlightEnabled = true

    /**
     * Grab the curent playing view
     */
    fun getCurrentPlayingView(): PhraseView?{
        // Null when nothing is playing (index -1) or when the playing row is off-screen and has no
        // laid-out view.
        return currentRecyclerView?.layoutManager?.findViewByPosition(currentPlayingIndex) as PhraseView?
    }

    /**
     * Ce callback permet de savoir quand le texte vient de se lire pour la phrase
     */
    var rangeCallback: (Int, Int) -> Unit = {
            start, end ->  activity.runOnUiThread {
        // Checked when the posted block runs on the UI thread, not when TextSpeaker reports the
        // range.
        if (isHighlightEnabled) {
            // Kept so a row that scrolls back into view while its phrase is still playing can
            // repaint the highlight.
            this.lastRangeEnd = end
            this.lastRangeStart = start
            getCurrentPlayingView()?.highLightRange(start, end)
        }
    }
    }

    init {
        TextSpeaker.setCurrentFinishedCallBack {
            // The colour must be reset before the index is cleared, because getCurrentPlayingView
            // looks the view up by currentPlayingIndex.
            getCurrentPlayingView()?.resetColor()
            currentPlayingIndex = -1
            currentEndCallBack?.invoke()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val cardView = PhraseView(activity)
        return ViewHolder(cardView)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder.itemView.z = 10f
        val view = holder.itemView as PhraseView
        val item = items[position]
        view.setText(item.learningText, item.translatedText, item.headerText)
    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        var position = holder.adapterPosition

        // Pour fix un probleme avec le BounceRecyclerView
        if (currentRecyclerView is RecyclerViewBouncy){
            // Only the items lookup uses the shifted position. The tag and the playing-index
            // comparisons below keep the raw adapterPosition, which matches what
            // findViewByPosition expects.
            position -= 1
        }

        super.onViewAttachedToWindow(holder)
        val view = holder.itemView as PhraseView

        view.addTouchListener()
        val item = items[position]

        if (item.isFirstTimeShowing) {
            // The row stays hidden until animate() fades it in. animateRange clears the flag, so
            // later attaches show the row at once.
            view.alpha = 0f
        } else {
            view.alpha = 1f
        }

        view.setText(item.learningText, item.translatedText, item.headerText)
        // playText reads this tag as the new currentPlayingIndex, so it must be the raw adapter
        // position.
        view.tag = holder.adapterPosition

        if (currentPlayingIndex == holder.adapterPosition) {
            view.highLightRange(lastRangeStart, lastRangeEnd)
        }

        view.setIsActive(currentPlayingIndex == holder.adapterPosition)

        view.setOnClickListener { playText(it as PhraseView) }

        holder.itemView.clearAnimation()
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        super.onViewDetachedFromWindow(holder)

        if (holder.itemView is PhraseView) {
            val view = holder.itemView as PhraseView

            view.removeTouchListener()
        }

        holder.itemView.clearAnimation()
    }

    /**
     * Play la phrase qui est actuellement sur quelle user est appuyer
     * @param  view est le PhraseView qui content le texte a play
     */
    private fun playText(view: PhraseView) {
        // Range updates are detached and highlighting is disabled while the previous row is reset,
        // so no highlight is painted during the switch.
        TextSpeaker.setCurrentRangeCallBack(null)
        isHighlightEnabled = false

        getCurrentPlayingView()?.resetColor()

        view.playText()
        // This is set after view.playText(), so it must happen before the range callback is
        // reattached.
        currentPlayingIndex = view.tag as Int
        isHighlightEnabled = true
        TextSpeaker.setCurrentRangeCallBack(rangeCallback)
    }

    // === PUBLIC FUNCTIONS ============================================================================

    /**
     * Play la phrase a la position [position]
     * @param position est la position de la phrase que l'on veut play.
     * @param endCallBack est une function qui est appele quand le text c'est fini de se read
     */
    fun playPhraseAt(position: Int, endCallBack: (() -> Unit)?){
        Log.v(TAG, "try to play at position: " + position)
        val playingView = currentRecyclerView?.layoutManager?.findViewByPosition(position) as PhraseView?

        if (playingView != null){
            this.currentEndCallBack = endCallBack
            playText(playingView)
        }
    }

    fun onPause(){
        getCurrentPlayingView()?.resetColor()
        currentPlayingIndex = -1
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        currentRecyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        currentRecyclerView = null
    }

    fun animateRange(start: Int, count: Int) {

        val end = start + count

        (start until end).forEach {
            var i = it

            // Pour fix un probleme avec le BounceRecyclerView
            if (currentRecyclerView is RecyclerViewBouncy){
                i -= 1
            }

            items[i].isFirstTimeShowing = false
            animate(currentRecyclerView!!
                    .findViewHolderForAdapterPosition(it) as ExamplePhrasesAdapter.ViewHolder?)}
        }

    /**
     * Recalcule la hauteur totale des items affichés
     */
    fun calculateItemsHeight(){
        totalItemsHeight = 0
        // The rows' positions are queried, one past the spacer on a bouncy list. Rows with no
        // bound view holder (off-screen) add nothing to the total.
        val first = if (currentRecyclerView is RecyclerViewBouncy) 1 else 0
        for (i in first until items.size + first){
            val viewHolder  =
                currentRecyclerView?.findViewHolderForAdapterPosition(i) as ExamplePhrasesAdapter.ViewHolder?
                    ?: continue

            // Each visible row adds its height plus Utils.dpToPx(8), the same amount animate()
            // adds.
            totalItemsHeight += (viewHolder.itemView.height + Utils.dpToPx(8))
        }
    }

    /**
     * Fais l'animation pour montre la phrase a l'user.
     * @param viewHolder is un ExamplePhrasesAdapter.ViewHolder qui vont etres animer
     */
    fun animate(viewHolder: ViewHolder?) {
        if (viewHolder !is ViewHolder) {
            return
        }

        // This accumulates onto the current total. A row that is animated twice is counted twice
        // until calculateItemsHeight resets it.
        totalItemsHeight += viewHolder.itemView.height + Utils.dpToPx(8)
        Log.v("items_height", totalItemsHeight.toString())
        //Le but de cette animation est de montrer selon ou dans l'autre.
        //Par example si la phrase 6 est présentement animer alors cette phrase devrais provenir d'un axe Y
        //Par rapport a la phrase 5.

        viewHolder.itemView.translationY = -viewHolder.itemView.height.toFloat()
        // z is dropped below the resting 10f so the sliding row passes under rows already shown,
        // then restored when the animation ends.
        viewHolder.itemView.z = 0f
        viewHolder.itemView.animate()
                .translationY(0f)
                .alpha(1f)
                .setDuration(300)
                .setInterpolator(DecelerateInterpolator())
                .withEndAction { viewHolder.itemView.z = 10f }
                .start()
    }

}
