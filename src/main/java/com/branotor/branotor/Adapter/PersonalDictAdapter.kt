/*
 * Binds phrases and their day headers into a sticky-header RecyclerView and ties each row to
 * spoken playback through TextSpeaker. A tap or playPhraseAt goes through playText, which stores
 * the row's adapter position in currentPlayingIndex and registers rangeCallback. Spoken ranges
 * then land on the row that getCurrentPlayingView finds, and the finish callback set in init
 * resets that row. Rows are looked up in the RecyclerView saved by onAttachedToRecyclerView. Under
 * RecyclerViewBouncy, data indices run one behind adapter positions, and animateRange and animate
 * slide first-time rows in while reporting the content height.
 */
package com.branotor.branotor.Adapter

import android.app.Activity
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import androidx.recyclerview.widget.RecyclerView
import com.chauthai.overscroll.RecyclerViewBouncy
import com.saber.stickyheader.stickyView.StickHeaderRecyclerView
import com.branotor.branotor.Common.localized
import com.branotor.branotor.Models.ISimplePhrase
import com.branotor.branotor.Models.Phrase
import com.branotor.branotor.TextSpeaker
import com.branotor.branotor.Utils.Analytics.AnalyticUtils
import com.branotor.branotor.View.PhraseView

class PersonalDictAdapter(
    var activity : Activity,
    val highLightColor: PhraseView.HighLightColor
) : StickHeaderRecyclerView<Phrase, PhrasesAdapter.HeaderDataImpl>() {

    companion object {
        fun getTAG() = TAG
        private var TAG = "PhraseAdapter"
    }

    /**
     * getCurrentPlayingView returns this when currentPlayingIndex is -2, so it must be assigned
     * before that index is set or the lateinit access throws.
     */
    lateinit var headerView : PhraseView
    var longTapListener: ((Int) -> Unit)? = null
    /**
     * Holds the adapter position of the row being spoken, or -1 when nothing plays. It is copied
     * from the row's tag, so it is an adapter position rather than a data index.
     */
    var currentPlayingIndex = -1
    private var currentRecyclerView: RecyclerView? = null
    var isHighlightEnabled = true
    /**
     * The last spoken range is kept so that a playing row which scrolls away and is reattached can
     * redraw its highlight in onViewAttachedToWindow.
     */
    private var lastRangeStart = 0
    private var lastRangeEnd = 0

    init {
        initTextSpeakerListener()
    }

    fun initTextSpeakerListener() {
        // The old view is reset before the index is cleared, because getCurrentPlayingView looks
        // the view up by that index. An end callback fires once, after the playback it was given
        // with.
        TextSpeaker.setCurrentFinishedCallBack {
            getCurrentPlayingView()?.resetColor()
            currentPlayingIndex = -1
            val endCallBack = currentEndCallBack
            currentEndCallBack = null
            endCallBack?.invoke()
        }
    }

    /**
     * The work is posted to the UI thread because Android views may only be changed there. Ranges
     * that arrive while isHighlightEnabled is false are dropped and not stored.
     */
    var rangeCallback : ((Int, Int) -> Unit) = { rangeStart, rangeEnd->
        activity.runOnUiThread {
            if (isHighlightEnabled){
                lastRangeEnd = rangeEnd
                lastRangeStart = rangeStart
                getCurrentPlayingView()?.highLightRange(rangeStart,rangeEnd)
            }
        }
    }

    fun getCurrentPlayingView(): PhraseView? {
        // -2 marks the header view as the one being played
        if (currentPlayingIndex == -2){
            return headerView
        }
        val layoutManager = currentRecyclerView?.layoutManager
        return if (currentRecyclerView != null && layoutManager != null)
            // findViewByPosition returns null for rows that are not laid out, so a playing row
            // that is off screen gets no highlight and no reset.
            layoutManager.findViewByPosition(currentPlayingIndex) as PhraseView?
        else
            null
    }

    /**
     * Results of getItemViewType are matched against these to choose full or small header binding.
     * Any other type is bound as a plain phrase.
     */
    private val VIEW_TYPE_FULL_HEADER = 111
    private val VIEW_TYPE_SMALL_HEADER = 222
    /**
     * Only playPhraseAt sets this.
     */
    private var currentEndCallBack: (() -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val phraseView = PhraseView(activity)
        phraseView.highLightColor = highLightColor
        return ViewHolder(phraseView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val phraseView = holder.itemView as PhraseView
        when(getItemViewType(position)){
            VIEW_TYPE_FULL_HEADER -> bindFullHeader(holder.itemView as PhraseView,position)
            VIEW_TYPE_SMALL_HEADER -> bindSmallHeader(holder.itemView as PhraseView,position)
            else -> {
                phraseView.rootLt.visibility = View.VISIBLE
                val data = getDataInPosition(position)
                // Rows rest at z 10, so a row that animate slides in at z 0 passes beneath them.
                holder.itemView.z = 10f
                phraseView.voiceLang = data.phraseVoiceLang
                phraseView.setText(data.learningText,data.translatedText,data.headerText)
            }
        }
        phraseView.visibility = View.VISIBLE
    }

    override fun bindHeaderData(header: View?, headerPosition: Int) {
        when(getItemViewType(headerPosition)){
            VIEW_TYPE_FULL_HEADER -> bindFullHeader(header as PhraseView,headerPosition)
            VIEW_TYPE_SMALL_HEADER -> bindSmallHeader(header as PhraseView,headerPosition)
        }
    }

    fun bindFullHeader(phraseView: PhraseView, headerPosition: Int) {
        phraseView.rootLt.visibility = View.VISIBLE
        phraseView.additionalBg.visibility = View.VISIBLE
        val data = getHeaderDataInPosition(headerPosition)
        // A header without a day text shows an empty header line.
        val headerText = data.dayText ?: ""
        phraseView.voiceLang = data.phraseVoiceLang
        phraseView.setText(data.originalText,data.translateText,headerText)
    }

    var smallHeaderCustomText = ""

    /**
     * Hides the phrase body so only the header text shows. An empty smallHeaderCustomText falls
     * back to the localized tutorial title.
     */
    fun bindSmallHeader(phraseView: PhraseView, headerPosition: Int) {
        phraseView.rootLt.visibility = View.GONE
        phraseView.additionalBg.visibility = View.GONE
        phraseView.headerTextView.text = if (smallHeaderCustomText != ""){
            smallHeaderCustomText
        }else{
            "PhrasesSection_Title_Tutorial".localized()
        }

    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        var position = holder.adapterPosition
        if (currentRecyclerView is RecyclerViewBouncy){
            // Under RecyclerViewBouncy the adapter position is one ahead of the data index. For
            // example, adapter position 3 reads data index 2.
            position--
        }

        val viewType = getItemViewType(position)
        val phraseView = holder.itemView as PhraseView
        phraseView.addTouchListener()
        val data = (if (viewType == VIEW_TYPE_SMALL_HEADER || viewType ==VIEW_TYPE_FULL_HEADER){
            getHeaderDataInPosition(position)
        }else{
            getDataInPosition(position)
        }) as ISimplePhrase
        // Rows not yet shown start invisible and wait for animate to fade them in. Other rows are
        // placed at rest.
        if (data.getIsFirstTime()){
            phraseView.alpha = 0f
        }else{
            phraseView.alpha = 1f
            phraseView.translationY = 0f
            phraseView.z = 10f
        }
        // Extra bottom space is shown when the next row is a header. Past the last item the lookup
        // may throw, and that case counts as no header.
        try {
            val nextViewType =  getItemViewType(position+1)
            if (nextViewType == VIEW_TYPE_SMALL_HEADER || nextViewType == VIEW_TYPE_FULL_HEADER){
                phraseView.additionalBottomSpace.visibility = View.VISIBLE
            }else{
                phraseView.additionalBottomSpace.visibility = View.GONE
            }
        }catch (e:Exception){
            phraseView.additionalBottomSpace.visibility = View.GONE
        }

        // The custom text replaces the day text only for rows that have one, and only when the
        // custom text is not empty.
        val headerText = if (data.dayText != null && smallHeaderCustomText != ""){
            smallHeaderCustomText
        }else{
            data.dayText
        }

        phraseView.voiceLang = data.phraseVoiceLang
        phraseView.setText(data.originalText,data.translateText, headerText)
        // The tag keeps the unshifted adapter position. playText and the long-tap listener read
        // it, and it is compared with currentPlayingIndex.
        phraseView.tag = holder.adapterPosition
        val rawPosition = holder.adapterPosition

        if (currentPlayingIndex == rawPosition){
            phraseView.highLightRange(lastRangeStart,lastRangeEnd)
        }
        phraseView.setIsActive(currentPlayingIndex == rawPosition)

        phraseView.setOnClickListener {

            playText(it as PhraseView)

            AnalyticUtils.setUserPropertiesAmplitude(hashMapOf("tap_cell" to 1))

        }
        phraseView.setOnLongClickListener {
            // Only rows with a visible body report long taps, so small headers do not. Returning
            // true consumes the event.
            if ((it as PhraseView).rootLt.visibility == View.VISIBLE){
                if (longTapListener != null){
                    longTapListener?.invoke(phraseView.tag as Int)
                }
            }
            return@setOnLongClickListener true
        }
        holder.itemView.clearAnimation()
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        if (holder.itemView is PhraseView){
            (holder.itemView as PhraseView).removeTouchListener()
        }
        holder.itemView.clearAnimation()
    }

    private fun playText(phraseView: PhraseView) {
        // The range callback is removed while the old row is reset and the new one starts. It is
        // registered again only after currentPlayingIndex points at the new row, so range updates
        // go to that row.
        TextSpeaker.setCurrentRangeCallBack(null)
        isHighlightEnabled = false
        getCurrentPlayingView()?.resetColor()
        phraseView.playText()
        currentPlayingIndex = phraseView.tag as Int
        isHighlightEnabled = true
        TextSpeaker.setCurrentRangeCallBack(rangeCallback)
    }


    /**
     * Takes a data position and adds one to reach the adapter position. If that row is not laid
     * out, nothing plays and endCallBack is neither stored nor called.
     */
    fun playPhraseAt(position: Int, endCallBack: () -> Unit) {
        val layoutManager = currentRecyclerView?.layoutManager
        val phraseView =  (if (currentRecyclerView != null && layoutManager != null)
            layoutManager.findViewByPosition(position+1) as PhraseView?
        else
            null )
        if (phraseView != null){
            currentEndCallBack = endCallBack
            playText(phraseView)
        }
    }

    /**
     * Clears the highlight and the playing index without calling TextSpeaker.
     */
    fun onPause(){
        getCurrentPlayingView()?.resetColor()
        currentPlayingIndex = -1
    }
    override fun getItemId(position: Int): Long {
        // Ids equal positions, so an item's id changes whenever its position changes.
        return position.toLong()
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        currentRecyclerView = recyclerView
    }
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        currentRecyclerView = null
    }

    var lastHeaderPos = -1


    /**
     * Loop indices are adapter positions, shifted back one for the data index under
     * RecyclerViewBouncy. For example, startIndex 1 with size 2 marks data 0 and 1 and animates
     * adapter rows 1 and 2. Marking each row as shown first makes a later attach place it at rest.
     */
    fun animateRange(startIndex: Int, size: Int) {

        for (i in startIndex until startIndex + size){
            val index = if (currentRecyclerView is RecyclerViewBouncy) i - 1 else i
            getDataInPosition(index).isFirstTimeShowing = false
            val holder = currentRecyclerView!!.findViewHolderForAdapterPosition(i) as ViewHolder?
            animate(holder)
        }
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    var totalItemsHeight = 0


    /**
     * Adds up the heights of rows laid out at adapter positions 1 through itemCount, skipping
     * positions with no holder, and passes the total to RecyclerViewBouncy. The attached view must
     * be a RecyclerViewBouncy or the cast throws.
     */
    fun calculateItemsHeight() {
        totalItemsHeight = 0

        for (index in 1..itemCount){
            val holder = currentRecyclerView?.findViewHolderForAdapterPosition(index) as ViewHolder?
            if (holder is ViewHolder) {
                totalItemsHeight += holder.itemView.height
            }
        }

        (currentRecyclerView as RecyclerViewBouncy).setRealContentSize(totalItemsHeight)
    }

    /**
     * Adds this row's height to the running total left by calculateItemsHeight and earlier calls.
     * The row then starts one of its own heights above its place at z 0, slides down while fading
     * in over 300 ms, and returns to z 10 at the end.
     */
    fun  animate(viewHolder: ViewHolder?){
        if (viewHolder !is ViewHolder) return
        totalItemsHeight += viewHolder.itemView.height
        (currentRecyclerView as RecyclerViewBouncy).setRealContentSize(totalItemsHeight)
        Log.v("items_height", totalItemsHeight.toString())
        viewHolder.itemView.translationY = -viewHolder.itemView.height.toFloat()
        viewHolder.itemView.z = 0f
        viewHolder.itemView.animate()
            .translationY(0f)
            .setDuration(300)
            .alpha(1f)
            .setInterpolator(DecelerateInterpolator())
            .withEndAction {
                viewHolder.itemView.z = 10f
            }.start()
    }

}
