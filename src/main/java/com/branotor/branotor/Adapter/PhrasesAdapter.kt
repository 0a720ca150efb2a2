/*
 * Turns phrase records and section headers into PhraseView rows for a sticky-header list, and
 * links tapping a row to TextSpeaker playback with highlighting of the spoken word range. Row
 * content is bound in onBindViewHolder and bound again in onViewAttachedToWindow, which also wires
 * the touch, click and long-click listeners and sets the fade state for items shown for the first
 * time. Playback state lives in currentPlayingIndex, lastRangeStart/lastRangeEnd and the one
 * finished callback registered with TextSpeaker at construction. The floating header hides the
 * list row it duplicates through headerViewMovedOrPlaced and makes it visible again through
 * headerViewHided. Entry animations add to totalItemsHeight and report it to the RecyclerView, so
 * they need that view to be a RecyclerViewBouncy.
 */
package com.branotor.branotor.Adapter

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator

import androidx.recyclerview.widget.RecyclerView

import com.chauthai.overscroll.RecyclerViewBouncy
import com.saber.stickyheader.stickyData.HeaderData
import com.saber.stickyheader.stickyView.StickHeaderRecyclerView
import com.branotor.branotor.Common.localized
import com.branotor.branotor.Models.ISimplePhrase
import com.branotor.branotor.Models.Phrase
import com.branotor.branotor.TextSpeaker
import com.branotor.branotor.Utils.Analytics.AnalyticUtils
import com.branotor.branotor.View.PhraseView

/**
 * List items are Phrase records and headers are HeaderDataImpl; highLightColor is copied onto
 * every PhraseView this adapter creates.
 */
class PhrasesAdapter(
    var activity: Activity,
    val highLightColor: PhraseView.HighLightColor
) : StickHeaderRecyclerView<Phrase, PhrasesAdapter.HeaderDataImpl>() {

    //region --Variables--

    var currentPlayingIndex = -1
    /**
     * Must be assigned before currentPlayingIndex becomes -2, because reading it before then
     * throws UninitializedPropertyAccessException.
     */
    lateinit var headerView: PhraseView
    /**
     * Set on attach and cleared on detach; while it is null, lookups through it give null, so
     * highlighting, resetting and header hiding do nothing.
     */
    private var currentRecyclerView: RecyclerView? = null
    /**
     * Set only by playPhraseAt and consumed once by the finished callback.
     */
    private var currentEndCallBack: (() -> Unit)? = null
    /**
     * Position of the list row now hidden behind the sticky header; it stays -1 until
     * headerViewMovedOrPlaced first runs.
     */
    var lastHeaderPos = -1
    /**
     * Pixel total passed to setRealContentSize; calculateItemsHeight recomputes it from zero and
     * animate adds to it.
     */
    var totalItemsHeight = 0
    /**
     * When not empty, it replaces the localized tutorial title in small headers and replaces any
     * non-null dayText of an attached row.
     */
    var smallHeaderCustomText: String = ""
    var longTapListener: ((position: Int) -> Unit)? = null
    /**
     * Turned off inside playText so that range events arriving while playback switches rows are
     * dropped.
     */
    var isHighlightEnabled = true

    /**
     * Last spoken range, painted again onto the playing row when it is re-attached after
     * scrolling.
     */
    private var lastRangeStart = 0
    private var lastRangeEnd = 0


    init {
        initTextSpeakerListener()
    }

    val currentPlayingView: PhraseView?
        get() {
            // -2 marks the sticky header view as the playing one
            return if (currentPlayingIndex == -2) {
                headerView
            } else {
                // Only rows that are laid out can be found, so a playing row scrolled off screen
                // gives null and is neither highlighted nor reset.
                currentRecyclerView?.layoutManager?.findViewByPosition(currentPlayingIndex) as PhraseView?
            }
        }

    /**
     * TextSpeaker may call this off the main thread, so the state and view updates are posted to
     * the UI thread, and the enabled flag is read when that post runs.
     */
    var rangeCallback: ((startPosition: Int, endPosition: Int) -> Unit) = { start, end ->
        activity.runOnUiThread {
            if (isHighlightEnabled) {
                lastRangeStart = start
                lastRangeEnd = end
                currentPlayingView?.highLightRange(start, end)
            }
        }
    }

    fun initTextSpeakerListener() {
        // TextSpeaker holds one finished callback, so the most recently constructed adapter
        // receives it. An end callback fires once, after the playback it was given with.
        TextSpeaker.setCurrentFinishedCallBack {
            currentPlayingView?.resetColor()
            currentPlayingIndex = -1
            // Cleared before invoking, so an end callback that starts the next phrase through
            // playPhraseAt can store its own callback without it being wiped.
            val endCallBack = currentEndCallBack
            currentEndCallBack = null
            endCallBack?.invoke()
        }
    }

    /**
     * Binds the floating header; positions of item view type leave it unchanged.
     */
    override fun bindHeaderData(header: View?, headerPosition: Int) {
        when (getItemViewType(headerPosition)) {
            HeaderDataImpl.HEADER_TYPE_FULL -> bindFullHeader(
                header as PhraseView,
                headerPosition
            )
            HeaderDataImpl.HEADER_TYPE_SMALL -> bindSmallHeader(
                header as PhraseView,
                headerPosition
            )
        }
    }

    /**
     * Example: the header moves from 3 to 7; row 3 is shown again if its content layout is
     * visible, then row 7 is hidden so the sticky copy does not draw over it. Small headers, whose
     * rootLt is GONE, are left as they are.
     */
    fun headerViewMovedOrPlaced(headerPos: Int) {
        if (lastHeaderPos != headerPos) {
            try {
                (currentRecyclerView?.layoutManager?.findViewByPosition(lastHeaderPos) as PhraseView?)?.also { holder ->
                    if (holder.rootLt != null && holder.rootLt.visibility == View.VISIBLE) {
                        holder.visibility = View.VISIBLE
                    }
                }
            } catch (e: Exception) {
            }
        }
        // Recorded even when no row is found, so headerViewHided and the next move know which row
        // to restore.
        lastHeaderPos = headerPos
        try {
            (currentRecyclerView?.layoutManager?.findViewByPosition(headerPos) as PhraseView?)?.also { holder ->
                if (holder.rootLt != null && holder.rootLt.visibility == View.VISIBLE) {
                    holder.visibility = View.INVISIBLE
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Makes the last header row visible without checking rootLt, so small header rows are restored
     * too.
     */
    fun headerViewHided() {
        try {
            (currentRecyclerView?.layoutManager?.findViewByPosition(lastHeaderPos) as PhraseView?)?.also { holder ->
                holder.visibility = View.VISIBLE
            }
        } catch (e: Exception) {
        }
    }

    //endregion

    //region --RecyclerView events--

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // viewType is ignored: every row is a PhraseView, and the binding methods choose the
        // layout for each type.
        val view = PhraseView(activity)
        view.highLightColor = highLightColor
        return ViewHolder(view)
    }

    fun updatePhraseFirstTimeShowingAt(position: Int, isFirstTime: Boolean) {
        try {
            // Bad positions and other failures are ignored without notice.
            getDataInPosition(position).isFirstTimeShowing = isFirstTime
        } catch (e: Exception) {
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val pv = (holder.itemView as PhraseView)
        when (getItemViewType(position)) {
            HeaderDataImpl.HEADER_TYPE_FULL -> bindFullHeader(
                holder.itemView as PhraseView,
                position
            )
            HeaderDataImpl.HEADER_TYPE_SMALL -> bindSmallHeader(
                holder.itemView as PhraseView,
                position
            )
            else -> {
                // Reset because a recycled view may have been a small header whose rootLt was
                // GONE.
                pv.rootLt.visibility = View.VISIBLE
                // Same elevation that animate restores when its slide finishes.
                holder.itemView.z = 10F
                getDataInPosition(position).also {
                    pv.voiceLang = (it.phraseVoiceLang)
                    pv.setText(
                        it.learningText,
                        it.translatedText,
                        it.headerText
                    )
                }

            }
        }
        // A recycled view may still be INVISIBLE from headerViewMovedOrPlaced.
        pv.visibility = View.VISIBLE

    }

    fun bindFullHeader(pv: PhraseView, headerPosition: Int) {
        pv.rootLt.visibility = View.VISIBLE
        pv.additionalBg.visibility = View.VISIBLE
        getHeaderDataInPosition(headerPosition).also { headerData ->
            pv.voiceLang = headerData.phraseVoiceLang
            pv.setText(
                headerData.originalText,
                headerData.translateText,
                headerData.dayText ?: ""
            )
        }
    }

    fun bindSmallHeader(pv: PhraseView, headerPosition: Int) {
        pv.rootLt.visibility = View.GONE
        pv.additionalBg.visibility = View.GONE
        // The empty string means no custom text was set.
        pv.headerTextView.text = if (smallHeaderCustomText != "")
            smallHeaderCustomText
        else
            "PhrasesSection_Title_Tutorial".localized()
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        currentRecyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        currentRecyclerView = null
    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)

        val adapterPosition = holder.adapterPosition

        // RecyclerViewBouncy adapter positions are offset by one from the data positions
        val itemPosition =
            if (currentRecyclerView is RecyclerViewBouncy) {
                // Example: adapter position 5 maps to data position 4.
                adapterPosition - 1
            } else {
                adapterPosition
            }

        val viewType = getItemViewType(itemPosition)
        val phraseView = holder.itemView as PhraseView

        // Paired with removeTouchListener in onViewDetachedFromWindow.
        phraseView.addTouchListener()
        // Item data is cast to ISimplePhrase as well, so Phrase must implement it or a
        // ClassCastException is thrown.
        val item = when (viewType) {
            HeaderDataImpl.HEADER_TYPE_SMALL, HeaderDataImpl.HEADER_TYPE_FULL -> {
                getHeaderDataInPosition(itemPosition)
            }
            else -> getDataInPosition(itemPosition)
        } as ISimplePhrase
        item.also {
            // First-time rows stay transparent until animate fades them in; HeaderDataImpl always
            // returns false, so headers appear at once.
            if(it.getIsFirstTime()) {
                phraseView.alpha = 0F
            }else {
                phraseView.alpha = 1F
                phraseView.translationY = 0F
                phraseView.z = 10F
            }

            try {
                // The extra bottom gap shows only above a header; a lookup past the last position
                // may throw, and that is treated as no header below.
                val nextViewType = getItemViewType(itemPosition + 1)
                if (nextViewType == HeaderDataImpl.HEADER_TYPE_SMALL || nextViewType == HeaderDataImpl.HEADER_TYPE_FULL) {
                    phraseView.additionalBottomSpace.visibility = View.VISIBLE
                } else {
                    phraseView.additionalBottomSpace.visibility = View.GONE
                }
            } catch (e: Exception) {
                phraseView.additionalBottomSpace.visibility = View.GONE
            }

            val headerText = if (it.dayText != null
                && smallHeaderCustomText != ""
            ) {
                smallHeaderCustomText
            } else {
                it.dayText
            }
            phraseView
                .setText(
                    it.originalText,
                    it.translateText,
                    headerText
                )

            phraseView.voiceLang = (it.phraseVoiceLang)
        }

        // The tag holds the adapter position, not the data position; playText copies it into
        // currentPlayingIndex, and long taps report it.
        phraseView.tag = adapterPosition

        // Compared with the adapter position, as the tag is, so a playing row that scrolls back
        // into view gets its highlight again.
        if (currentPlayingIndex == adapterPosition) {
            phraseView.highLightRange(lastRangeStart, lastRangeEnd)
        }


        phraseView.setIsActive(currentPlayingIndex == adapterPosition)


        phraseView.setOnClickListener {
            val pv = (it as PhraseView)
            playText(pv)

            AnalyticUtils.setUserPropertiesAmplitude(hashMapOf("tap_cell" to 1))

        }
        phraseView.setOnLongClickListener {
            // Long taps on small headers, whose rootLt is GONE, are consumed without calling the
            // listener.
            if (((it as PhraseView).rootLt).visibility == View.VISIBLE) {
                longTapListener?.invoke(
                    phraseView.tag as Int
                )
            }
            true
        }

        // Stops any entry animation left on a recycled view.
        holder.itemView.clearAnimation()
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        if (holder.itemView is PhraseView) {
            (holder.itemView as PhraseView).removeTouchListener()
        }

        holder.itemView.clearAnimation()

    }

    /**
     * Plays text in PhraseView
     */
    private fun playText(phraseView: PhraseView) {
        // The range callback and highlighting are off while the old row is reset and the index
        // changes, so late range events cannot paint onto either row.
        TextSpeaker.setCurrentRangeCallBack(null)
        isHighlightEnabled = false
        currentPlayingView?.resetColor()
        phraseView.playText()
        currentPlayingIndex = phraseView.tag as Int
        isHighlightEnabled = true
        TextSpeaker.setCurrentRangeCallBack(rangeCallback)
    }

    /**
     * Looks up the adapter position one past the given position. If that row is not laid out,
     * nothing plays, and endCallBack is neither stored nor called.
     */
    fun playPhraseAt(position: Int, endCallBack: () -> Unit) {
        (currentRecyclerView?.layoutManager?.findViewByPosition(position + 1) as PhraseView?)?.let {
            currentEndCallBack = endCallBack
            playText(it)
        }
    }

    /**
     * Clears only the highlight and the index; currentEndCallBack is kept.
     */
    fun onPause() {
        currentPlayingView?.resetColor()
        currentPlayingIndex = -1
    }

    //endregion


    //region --Auto animations--
    fun animateRange(startAt: Int, count: Int) {
        // i is an adapter position. For RecyclerViewBouncy the data index is i - 1, but the holder
        // is looked up at i. Example: startAt 1 and count 3 cover adapter positions 1 to 3 and
        // data 0 to 2. An attached RecyclerView is required.
        for (i in startAt until startAt + count) {
            getDataInPosition(
                if (currentRecyclerView is RecyclerViewBouncy) i - 1 else i

            ).isFirstTimeShowing = false
            animate(currentRecyclerView!!.findViewHolderForAdapterPosition(i) as ViewHolder?)
        }
    }

    fun calculateItemsHeight() {
        totalItemsHeight = 0
        // Walks adapter positions 1 through itemCount inclusive; only holders that are laid out
        // add their height, so rows off screen are not counted.
        for (i in 1..itemCount) {
            val holder = currentRecyclerView?.findViewHolderForAdapterPosition(i) as ViewHolder?
            holder?.also {
                totalItemsHeight += holder.itemView.height
            }
        }

        (currentRecyclerView as RecyclerViewBouncy).setRealContentSize(totalItemsHeight)
    }

    /**
     * Prepare attached item to show it with animation and then draws it
     */
    fun animate(viewHolder: ViewHolder?) {
        if (viewHolder !is ViewHolder) return

        // Each call adds the row height, so animating the same holder twice counts it twice.
        totalItemsHeight += viewHolder.itemView.height

        (currentRecyclerView as RecyclerViewBouncy).setRealContentSize(totalItemsHeight)
        Log.v("items_height", totalItemsHeight.toString())

        // The row starts one row height above its slot at elevation 0, slides under its neighbours
        // for 300 ms, then returns to elevation 10.
        viewHolder.itemView.translationY = -viewHolder.itemView.height.toFloat()
        viewHolder.itemView.z = 0.0F

        viewHolder.itemView.animate()
            .translationY(0F)
            .alpha(1F)
            .setDuration(300)
            .setInterpolator(DecelerateInterpolator())
            .withEndAction {
                viewHolder.itemView.z = 10.0F
            }
            .start()
    }

    /**
     * Ids are just positions, so they change when items move.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    //endregion

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Header data that also serves as an ISimplePhrase, so onViewAttachedToWindow can bind headers
     * and items the same way; missing texts read as empty strings.
     */
    class HeaderDataImpl(

        //For adapter
        private val context: Context,
        private val headerTypeValue: Int,
        private val layoutResourceValue: Int,

        private val view: PhraseView,
        private val dayNumber: Int,

        private val originalTextValue: String? = null,
        private val translateTextValue: String? = null,

        val dayId: String? = null,

        private val voiceLangValue: String = ""


    ) : HeaderData, ISimplePhrase {


        override val phraseVoiceLang: String
            get() = voiceLangValue
        override val originalText: String
            get() = originalTextValue ?: ""
        override val translateText: String
            get() = translateTextValue ?: ""


        /**
         * Example: dayNumber 5 gives the day-number title formatted with "5"; 0 gives the demo
         * title and -1 the tutorial title.
         */
        override val dayText: String
            get() {
                return when (dayNumber) {
                    0 -> "PhrasesSection_Title_DemoDay".localized()
                    -1 -> "PhrasesSection_Title_Tutorial".localized()
                    else -> "PhrasesSection_Title_DayNumber".localized(
                        dayNumber.toString()
                    )
                }
            }

        /**
         * Headers never fade in, so they are shown at full opacity when attached.
         */
        override fun getIsFirstTime(): Boolean = false

        override fun getHeaderLayout(): Int = layoutResourceValue

        override fun getHeaderType(): Int = headerTypeValue

        override fun getHeaderView(): View = view

        /**
         * The binding methods compare these values with getItemViewType, so header positions must
         * report them as their view type.
         */
        companion object {
            const val HEADER_TYPE_FULL = 111
            const val HEADER_TYPE_SMALL = 222
        }
    }


    companion object {
        var TAG = "PhraseAdapter"
            private set
    }

}
