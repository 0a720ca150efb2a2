/*
 * Shows the saved phrases as a list grouped by day, with a floating header view that stays pinned
 * at the top and shows the header of the group under the list's top edge. Every scroll runs
 * onRecyclerScroll, which repositions the pull-down top hint and the bottom hint, redraws the
 * pinned header and shows or hides the learn-words button. loadDataFromDB rebuilds the adapter
 * from DB when the view is created and on each DB update once the tutorial is complete. During the
 * tutorial, runNextStep appends rows one at a time instead. List positions run one ahead of
 * adapter data indexes, so most lookups add or subtract 1.
 */
package com.branotor.branotor.Fragment

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.format.DateUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.branotor.branotor.Activity.CardsActivity
import com.branotor.branotor.Adapter.PhrasesAdapter
import com.branotor.branotor.AppConfig
import com.branotor.branotor.Common.MaskedOverscrollBouncyRecyclerView
import com.branotor.branotor.Common.localized
import com.branotor.branotor.DataBase.DB
import com.branotor.branotor.Interface.DictFragment
import com.branotor.branotor.Manager.AuthSettingsManager
import com.branotor.branotor.Manager.CardsDataManager
import com.branotor.branotor.Manager.NetworkManager
import com.branotor.branotor.Manager.TutorialManager
import com.branotor.branotor.Models.Phrase
import com.branotor.branotor.Models.PhraseMenuItem
import com.branotor.branotor.R
import com.branotor.branotor.TextSpeaker
import com.branotor.branotor.Utils.Analytics.AnalyticUtils
import com.branotor.branotor.Utils.Utils
import com.branotor.branotor.View.PhraseMenuDialog
import com.branotor.branotor.View.PhraseView
import com.branotor.branotor.BranoTor

import kotlin.math.abs
import kotlin.math.roundToInt

class DictionaryFragment : Fragment(), DictFragment {

    lateinit var rootView: View
    lateinit var recyclerView: MaskedOverscrollBouncyRecyclerView
    lateinit var headerView: PhraseView
    lateinit var adapter: PhrasesAdapter
    lateinit var linearLayoutManager: androidx.recyclerview.widget.LinearLayoutManager
    lateinit var topHint: View
    lateinit var bottomHint: View
    lateinit var topHintText: TextView
    lateinit var bottomHintText: TextView
    lateinit var topHintBg: View
    lateinit var bottomHintBg: View
    lateinit var btnLearnWords: View
    lateinit var btnLearnWordsText: TextView

    val handler = Handler()
    /**
     * Measured height of headerView, written by fixLayoutSize and read by getChildInContact to
     * widen the contact test for shorter in-list headers.
     */
    var mStickyHeaderHeight: Int = 0
    /**
     * List position (header data index + 1) of the header shown in headerView; a long click on
     * headerView copies it into lastClickedItem.
     */
    var lastHeaderViewAdapterPosition = -1
    /**
     * The first onRecyclerScroll call skips checkCenterView and only sets this flag.
     */
    var wasScrollCalled = false
    var wasLastTutorialStepShowed = false
    /**
     * Next push time in seconds, because checkNextPushTime compares it with
     * System.currentTimeMillis() / 1000; it is 0 until AppConfig.nextPushTimeListener delivers a
     * value.
     */
    var nextPushTime: Int = 0
    /**
     * A list position, not a data index; showPhraseMenuDialog subtracts 1 before it asks the
     * adapter.
     */
    var lastClickedItem = -1

    /**
     * Full widths of the hint backgrounds, which the width animations grow towards from
     * hintHeight. Both stay 0 until the delayed measurements in onCreateView run.
     */
    var destTopHintWidth = 0
    var destBottomHintWidth = 0

    /**
     * prevDy and totalScrollDistance let checkLearnWordButton add up consecutive scroll steps in
     * one direction.
     */
    var prevDy = 0
    var totalScrollDistance = 0
    var totalScrollDistanceMax = Utils.dpToPx(50) // if exceeded, show/hide the learn words button
    /**
     * isLearnWordsShowing and isLearnWordsHiding are true only while the matching animation runs,
     * not while the button stays visible or hidden.
     */
    var shouldShowBtnLearnWords: Boolean = false
    var isLearnWordsShowing: Boolean = false
    var isLearnWordsHiding: Boolean = false

    /**
     * Wrappers that keep a reference to this fragment; rangeCallback is handed to TextSpeaker when
     * headerView is played.
     */
    var rangeCallback: (Int, Int) -> Unit = RangeCallback(this)
    var phraseEndCallback: () -> Unit = PhraseEndCallback(this)

    /**
     * checkCenterView sets both: centerY is half the recycler height and lastViewIdAtCenter is the
     * list position found at that height.
     */
    var centerY = 0
    var lastViewIdAtCenter = -1

    /**
     * Pixel thresholds for both hints, each measured from hintStartPosition. With a density of 1,
     * the hint background grows from 48 px to its full width while scaledViewY runs from 62 to
     * 101, the text fades in from 98 to 110, and from 110 on the hint is fully out at y = 56 - 48
     * = 8.
     */
    val widthChangeEndPosition = Utils.dpToPx(81)
    val widthChangeStartPosition = Utils.dpToPx(42)
    val alphaChangeEndPosition = Utils.dpToPx(90)
    val alphaChangeStartPosition = Utils.dpToPx(78)
    val hintDestPosition = Utils.dpToPx(56)
    val hintHeight = Utils.dpToPx(48)
    val hintStartPosition = Utils.dpToPx(20)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_dictionary, container, false)
        // Lookups for every lateinit view; these must run before any scroll callback or hint
        // method touches the fields.
        recyclerView = rootView.findViewById(R.id.recycler_view)
        headerView = rootView.findViewById(R.id.header_view)
        topHint = rootView.findViewById(R.id.top_hint)
        bottomHint = rootView.findViewById(R.id.bottom_hint)
        topHintText = rootView.findViewById(R.id.top_hint_text)
        bottomHintText = rootView.findViewById(R.id.bottom_hint_text)
        topHintBg = rootView.findViewById(R.id.top_hint_bg)
        bottomHintBg = rootView.findViewById(R.id.bottom_hint_bg)
        btnLearnWords = rootView.findViewById(R.id.btn_learn_words)
        btnLearnWordsText = rootView.findViewById(R.id.btn_learn_words_text)

        //localization setup
        bottomHintText.text = localized("Phrases_AnotherWay")
        btnLearnWordsText.text = localized("Phrases_LearnWords")

        // The pinned header plays with a green highlight while list rows use yellow, so the two
        // playback sources can be told apart.
        headerView.highLightColor = PhraseView.HighLightColor.green
        adapter = PhrasesAdapter(requireActivity(), PhraseView.HighLightColor.yellow)

        // Opens the cards screen for the regular dictionary.
        btnLearnWords.setOnClickListener {
            val intent = Intent(requireContext(), CardsActivity::class.java)
            intent.putExtra(CardsActivity.DICT_TYPE, CardsDataManager.DictType.Regular.name)
            startActivity(intent)
        }
        // The button starts in the hidden state that hideLearnWordsButton animates to: not
        // clickable, 25dp lower and transparent. checkLearnWordsButtonAvailability then animates
        // it in only if cards exist.
        btnLearnWords.isClickable = false
        btnLearnWords.translationY = Utils.dpToPx(25).toFloat()
        btnLearnWords.alpha = 0f
        checkLearnWordsButtonAvailability()

        // The touch listener only scales the button for press feedback and returns false, so the
        // click listener still gets the tap.
        btnLearnWords.setOnTouchListener { view, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    btnLearnWords.clearAnimation()
                    btnLearnWords.animate()
                            .scaleX(0.95F)
                            .scaleY(0.95F)
                            .setDuration(200)
                            .setInterpolator(DecelerateInterpolator())
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    btnLearnWords.clearAnimation()
                    btnLearnWords.animate()
                            .scaleX(1F)
                            .scaleY(1F)
                            .setDuration(200)
                            .setInterpolator(DecelerateInterpolator())
                }
                else -> {

                }
            }
            false
        }

        // loadDataFromDB fills the adapter before the adapter is attached to the RecyclerView. Its
        // result only decides whether item heights are measured.
        val phrases = loadDataFromDB()

        adapter.setHasStableIds(true)
        linearLayoutManager = androidx.recyclerview.widget.LinearLayoutManager(requireContext(), androidx.recyclerview.widget.LinearLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = linearLayoutManager
        recyclerView.adapter = adapter
        if(phrases.size > 0) {
            // measure item heights once the initial layout is done
            recyclerView.postDelayed({adapter.calculateItemsHeight()}, 300)
        }

        // Turns off item change animations for this list.
        recyclerView.itemAnimator = null
        // Each scroll hands its vertical delta to onRecyclerScroll. onScrollStateChanged adds
        // nothing beyond the superclass.
        recyclerView.addOnScrollListener(object : androidx.recyclerview.widget.RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: androidx.recyclerview.widget.RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                onRecyclerScroll(dy)
            }
            override fun onScrollStateChanged(recyclerView: androidx.recyclerview.widget.RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
            }
        })

        recyclerView.post {
            // scrollToTop uses position 0 instead, so it also reveals the row above this start
            // position.
            recyclerView.scrollToPosition(1) // start with the first list item at the top
        }

        // The top hint starts 54dp above the view and invisible; setCorrectTopHintPosition makes
        // it visible once the list is pulled far enough.
        topHint.y = (-Utils.dpToPx(54)).toFloat()
        topHint.visibility = View.INVISIBLE

        // The width is read 300 ms later. Until then destTopHintWidth is 0, so the width animation
        // would shrink towards 0 instead of growing.
        topHint.postDelayed({
            destTopHintWidth = topHint.width
        }, 300)

        bottomHint.visibility = View.INVISIBLE
        // After the same delay, the bottom hint is parked at the recycler's height, just under the
        // visible area, where checkBottomHint also puts it when the last row is not visible.
        bottomHint.postDelayed({
            destBottomHintWidth = bottomHint.width
            bottomHint.y = recyclerView.height.toFloat()
        }, 300)

        // Only stores the value; checkNextPushTime reads it on the next scroll or resume.
        AppConfig.nextPushTimeListener = {
            nextPushTime = it
        }

        // The adapter receives the pinned header view so it can bind data into it and track what
        // it plays.
        adapter.headerView = headerView
        headerView.addTouchListener()

        // Hidden until checkStickyHeader finds a header under the top edge.
        headerView.visibility = View.GONE
        // Tapping the pinned header clears TextSpeaker's range callback while the previously
        // playing row is reset and the header starts speaking, then sets it again.
        // currentPlayingIndex is set to -2, which no list row uses.
        headerView.setOnClickListener {
            AnalyticUtils.setUserPropertiesAmplitude(hashMapOf(Pair("tap_cell", 1)))
            TextSpeaker.setCurrentRangeCallBack(null)
            adapter.currentPlayingView?.resetColor()
            headerView.playText()
            adapter.currentPlayingIndex = -2
            TextSpeaker.setCurrentRangeCallBack(rangeCallback)
        }

        // Both long-press paths store a list position in lastClickedItem, so showPhraseMenuDialog
        // handles the header and rows alike.
        headerView.setOnLongClickListener {
            lastClickedItem = lastHeaderViewAdapterPosition
            showPhraseMenuDialog()
            true
        }

        adapter.longTapListener = {
            lastClickedItem = it
            showPhraseMenuDialog()
        }

        return rootView
    }

    /**
     * Builds a four-entry menu (copy, favorite toggle, add to word list, listen) for the
     * long-pressed item and passes the resolved phrase to PhraseMenuAction.
     */
    fun showPhraseMenuDialog() {
        // list positions are shifted by one against the adapter positions
        val itemViewType = adapter.getItemViewType(lastClickedItem - 1)
        // HEADER_TYPE_FULL is the view type given to day headers in loadDataFromDB,
        // HEADER_TYPE_SMALL the one given to the trailing header with day id -1. Only the latter
        // yields a null phrase.
        val phrase: Phrase? = if (itemViewType == PhrasesAdapter.HeaderDataImpl.HEADER_TYPE_FULL) {
            // A full day header is turned into a Phrase whose phraseID is the header's day id and
            // whose language pair is the current one, so header text can be copied, played or
            // saved like a phrase.
            val header = adapter.getHeaderDataInPosition(lastClickedItem - 1)
            Phrase(
                    phraseID = header.dayId,
                    learningText = header.originalText,
                    translatedText = header.translateText,
                    languagePair = AppConfig.currentLanguagePair
            )
        } else if (itemViewType != PhrasesAdapter.HeaderDataImpl.HEADER_TYPE_SMALL) {
            adapter.getDataInPosition(lastClickedItem - 1)
        } else {
            null
        }

        // Without a phrase the menu always offers adding to favorites. The same isInFavorite value
        // chooses the label and goes to the click handler, so the two agree.
        val isInFavorite = if (phrase != null) DB.isPhraseFavorite(phrase) else false

        val dialog = PhraseMenuDialog.newInstance()
        dialog.addItems(arrayListOf(
                PhraseMenuItem(
                        localized("ContextMenu_B_Copy"), R.drawable.menu_icon_copy
                ),
                PhraseMenuItem(
                        if (isInFavorite) localized("ContextMenu_B_FromFavorites") else localized("ContextMenu_B_ToFavorites"),
                        if (isInFavorite) R.drawable.menu_icon_unlike else R.drawable.menu_icon_favorites
                ),
                PhraseMenuItem(
                        localized("ContextMenu_B_ToMyWordlist"), R.drawable.menu_icon_push_list
                ),
                PhraseMenuItem(
                        localized("ContextMenu_B_Listen"), R.drawable.menu_icon_play_sound
                )
        ))
        dialog.setClickListener(PhraseMenuAction(this, phrase, isInFavorite))
        dialog.show(requireActivity().supportFragmentManager, PhraseMenuDialog.TAG)
    }

    /**
     * Rebuilds the adapter contents from DB and returns the loaded phrases. When the fragment has
     * no activity it returns an empty list and leaves the adapter untouched.
     */
    fun loadDataFromDB(): java.util.ArrayList<Phrase> {
        val curActivity = activity
        if (curActivity != null) {
            // The adapter is cleared first, so each call rebuilds every group from scratch.
            adapter.clear()
            val daysToLoad = DB.getAllDays()
            val phrasesToLoad = getPhrases()

            for (item in phrasesToLoad) {
                item.isFirstTimeShowing = false
            }
            // With no phrases the adapter stays empty and no refresh runnable is posted.
            if (phrasesToLoad.size == 0) {
                return phrasesToLoad
            }

            var phrasesForCurrentDay: ArrayList<Phrase> = ArrayList()
            // Grouping starts with the day of the first phrase.
            var currentDayId = if (phrasesToLoad.size > 0) phrasesToLoad[0].dayId else 0

            if (daysToLoad.keys.isNotEmpty()) {
                // The first key of the days map counts as the newest day. If the first phrase
                // belongs to another day, a lone Phrase that carries headerText is added as a data
                // row without header data, so that day still gets a title.
                val topDayId = daysToLoad.keys.first()

                if (currentDayId != topDayId) {
                    // в начале списка добавляем заголовок, с макс.датой
                    val maxDate = daysToLoad.values.first()
                    // A day number of 0 gets the demo-day title instead of a numbered one.
                    val dayText = if (maxDate.number != 0) {
                        localized("PhrasesSection_Title_DayNumber", maxDate.number.toString())
                    } else {
                        localized("PhrasesSection_Title_DemoDay")
                    }
                    val phrase = maxDate.dayID.toString()
                    val phraseOriginal = maxDate.learningWord
                    val phraseTranslate = maxDate.translatedWord
                    val languagePair = maxDate.languagePair
                    val phraseHeaderItem = Phrase(phraseID = phrase, learningText = phraseOriginal, translatedText = phraseTranslate,
                            languagePair = languagePair, headerText = dayText)
                    adapter.setHeaderAndData(arrayListOf(phraseHeaderItem), null)
                }
            }

            // Phrases are walked in order, and each day change flushes the collected group under a
            // full header for the day that just ended. Phrases are inserted at index 0, so each
            // group is reversed. Example: days [5, 5, 4] give group [p2, p1] with the day 5
            // header, then [p3] flushed after the loop with the small header.
            for (i in phrasesToLoad.indices) {
                phrasesToLoad[i].isFirstTimeShowing = false
                if (phrasesToLoad[i].dayId != currentDayId) {
                    val day = daysToLoad[currentDayId]
                    // A day id missing from the map yields a header with null texts and an empty
                    // id.
                    adapter.setHeaderAndData(phrasesForCurrentDay, PhrasesAdapter.HeaderDataImpl(curActivity,
                            PhrasesAdapter.HeaderDataImpl.HEADER_TYPE_FULL, R.layout.item_phrase, PhraseView(curActivity),
                            currentDayId, day?.learningWord, day?.translatedWord, day?.dayID?.toString() ?: ""))

                    // очищаем массив
                    currentDayId = phrasesToLoad[i].dayId
                    phrasesForCurrentDay = ArrayList()
                }
                phrasesForCurrentDay.add(0, phrasesToLoad[i])
            }

            // The last group always gets the small header with id -1, whatever its day.
            if (phrasesForCurrentDay.isNotEmpty()) {
                // The last group gets view type HEADER_TYPE_SMALL and day id -1 instead of a day's
                // data, so showPhraseMenuDialog builds no phrase for this header.
                adapter.setHeaderAndData(phrasesForCurrentDay, PhrasesAdapter.HeaderDataImpl(curActivity,
                        PhrasesAdapter.HeaderDataImpl.HEADER_TYPE_SMALL, R.layout.item_phrase, PhraseView(curActivity),
                        -1))

            }

            // Posted to the UI thread after the adapter data is in place; the fragment is passed
            // in.
            activity?.runOnUiThread(LoadDataFromDbRunnable(this))

            return phrasesToLoad
        }
        return ArrayList()
    }

    /**
     * Every phrase stored in DB, in the order used for grouping.
     */
    fun getPhrases() = DB.getAllPhrases()

    /**
     * Does nothing when no cards are available or a show animation is already running. It cancels
     * a running hide by clearing its flag and makes the button clickable at once, before the
     * fade-in ends.
     */
    fun showLearnWordsButton() {
        if(!shouldShowBtnLearnWords) return
        if(isLearnWordsShowing) return
        isLearnWordsHiding = false
        isLearnWordsShowing = true
        btnLearnWords.clearAnimation()
        btnLearnWords.isClickable = true
        btnLearnWords.animate()
                .alpha(1f)
                .translationY(0f)
                .setInterpolator(DecelerateInterpolator())
                .setDuration(200)
                .withEndAction {
                    isLearnWordsShowing = false
                }
    }

    /**
     * Unlike showing, hiding ignores shouldShowBtnLearnWords. The button stays clickable until the
     * fade-out ends, and a show started in between clears isLearnWordsShowing only.
     */
    fun hideLearnWordsButton() {
        if (isLearnWordsHiding) return
        isLearnWordsShowing = false
        isLearnWordsHiding = true
        btnLearnWords.clearAnimation()
        btnLearnWords.animate()
                .alpha(0f)
                .translationY(Utils.dpToPx(25).toFloat())
                .setInterpolator(DecelerateInterpolator())
                .setDuration(200)
                .withEndAction {
                    isLearnWordsHiding = false
                    btnLearnWords.isClickable = false
                }
    }

    fun checkLearnWordsButtonAvailability() {
        // Asks CardsDataManager whether regular-dictionary cards exist and animates the button to
        // match.
        shouldShowBtnLearnWords = CardsDataManager.isCardsAvailable(CardsDataManager.DictType.Regular)
        if(shouldShowBtnLearnWords) {
            showLearnWordsButton()
        } else {
            hideLearnWordsButton()
        }
    }

    /**
     * Only two steps in a row in the same direction count. Positive dy hides the button once the
     * first row (position 1) is gone or above the top, and negative dy shows it while the view at
     * adapter.itemCount + 1 is not laid out. With dy = 20 and a 50 px limit: call 1 resets to 0,
     * calls 2 to 4 give 20, 40 and 60, and call 5 hides. A change of direction or a zero dy resets
     * the sum.
     */
    fun checkLearnWordButton(dy: Int) {
        Log.v("learn_words_tag", "dy: $dy, prevDy: $prevDy, totalscrollDistance: $totalScrollDistance")
        if (prevDy > 0 && dy > 0) {
            val headerView = linearLayoutManager.findViewByPosition(1)
            if (headerView == null || headerView.y < 0) {
                // The sum is not reset after hiding, so further steps in the same direction keep
                // calling hideLearnWordsButton, whose flag makes them no-ops while the animation
                // runs.
                if (abs(totalScrollDistance) >= totalScrollDistanceMax) {
                    hideLearnWordsButton()
                } else {
                    totalScrollDistance += dy
                }
            }
        } else if (prevDy < 0 && dy < 0) {
            val bottomView = linearLayoutManager.findViewByPosition(adapter.itemCount + 1)
            if (bottomView == null) {
                if (abs(totalScrollDistance) >= totalScrollDistanceMax) {
                    showLearnWordsButton()
                } else {
                    totalScrollDistance += dy
                }
            }
        } else {
            totalScrollDistance = 0
        }

        prevDy = dy
    }

    /**
     * The default dy of 0 resets the learn-words scroll sum, because neither same-direction branch
     * matches.
     */
    fun onRecyclerScroll(dy: Int = 0) {
        checkTopHint(linearLayoutManager.findViewByPosition(1))
        checkBottomHint()
        checkStickyHeader()
        checkLearnWordButton(dy)

        if (wasScrollCalled){
            checkCenterView()
        } else {
            wasScrollCalled = true
        }
    }

    /**
     * Chooses what headerView shows from the first child whose bottom is below the top padding. It
     * hides headerView when there is no such data row, when that row's top is still below the
     * padding, or when its group has no header.
     */
    fun checkStickyHeader(){
        if (adapter.itemCount == 0) {
            hideHeaderView()
            return
        }

        var topChild: View? = recyclerView.getChildAt(0)
        // List position 0 is not a data row, and a child that has scrolled fully above the padding
        // no longer counts as the top one.
        if (recyclerView.getChildAdapterPosition(topChild) == 0 || topChild!!.bottom <= recyclerView.paddingTop) {
            topChild = recyclerView.getChildAt(1)
        }

        if (topChild == null) {
            Log.v("draw_recycler_tag", "top child null")
            hideHeaderView()
            return
        }

        // Converts to a data index. Position 0 gives -1 and RecyclerView.NO_POSITION (-1) gives
        // -2, and both hide the header.
        val topChildPosition = recyclerView.getChildAdapterPosition(topChild) - 1
        if (topChildPosition == -1 || topChildPosition < 0) {
            Log.v("draw_recycler_tag", "no position")
            hideHeaderView()
            return
        }

        Log.v("draw_recycler_tag", "top child position = $topChildPosition")

        if (topChild.top > recyclerView.paddingTop) {
            hideHeaderView()
            return
        }

        val headerPosition = adapter.getHeaderPositionForItem(topChildPosition)
        if (!adapter.isHeader(headerPosition)) {
            hideHeaderView()
            return
        }

        //get header bind data here
        val headerItem = adapter.getHeaderDataInPosition(headerPosition)

        // Binding comes before measuring so the height matches the new text. The recycler's mask
        // hole is then set to that height plus extra padding.
        adapter.bindHeaderData(headerView, headerPosition)
        fixLayoutSize(recyclerView, headerView)
        // The trailing small header gets no extra mask padding. Others get 10dp below the header.
        val extraPadding = if (headerItem.getHeaderType() == PhrasesAdapter.HeaderDataImpl.HEADER_TYPE_SMALL) 0 else Utils.dpToPx(10)
        recyclerView.setMaskHoleHeight(headerView.headerHeight + extraPadding.toFloat())

        // With the header laid out at 0, its bottom is its height, so the contact point is the
        // header's bottom edge in recycler coordinates.
        val childInContact = getChildInContact(recyclerView, headerView.bottom + recyclerView.paddingTop, headerPosition)
        if (childInContact != null) {
            // When the next header reaches the pinned one, the pinned one is pushed up so it seems
            // to be shoved off. Once it is fully above the padding, the mask hole is closed.
            if (adapter.isHeader(recyclerView.getChildAdapterPosition(childInContact) - 1)) {
                moveHeader(headerItem, headerView, childInContact, headerPosition + 1)
                adapter.headerViewMovedOrPlaced(headerPosition + 1)
                if (headerView.y - recyclerView.paddingTop + headerView.headerHeight < 0) {
                    recyclerView.setMaskHoleHeight(0F)
                }
                return
            }
        }

        //drawing plashka
        drawHeader(headerItem, headerPosition + 1)
        // The adapter always gets the list position (data index + 1) of the header now pinned.
        adapter.headerViewMovedOrPlaced(headerPosition + 1)
    }

    /**
     * Tells the adapter, removes the mask hole and takes the header out of layout with GONE.
     */
    fun hideHeaderView() {
        adapter.headerViewHided()
        recyclerView.setMaskHoleHeight(0F)
        headerView.visibility = View.GONE
    }

    /**
     * Pins the header at the recycler's top padding and records its list position for long clicks.
     */
    fun drawHeader(headerItem: PhrasesAdapter.HeaderDataImpl, position: Int) {
        headerView.setText(headerItem.originalText, headerItem.translateText, headerItem.dayText)
        headerView.y = recyclerView.paddingTop.toFloat()
        headerView.visibility = View.VISIBLE
        lastHeaderViewAdapterPosition = position
    }

    /**
     * Places the header so that its bottom touches nextHeader's top. With nextHeader.top = 30 and
     * a height of 120, y = -90 and only the lower 30 px show.
     */
    fun moveHeader(headerItem: PhrasesAdapter.HeaderDataImpl, currentHeader: View, nextHeader: View,
                   position: Int) {
        headerView.setText(headerItem.originalText, headerItem.translateText, headerItem.dayText)
        headerView.y = (nextHeader.top - currentHeader.height).toFloat()
        headerView.visibility = View.VISIBLE
        lastHeaderViewAdapterPosition = position
    }

    /**
     * Measures the view at the recycler's width minus horizontal padding, with unbounded height,
     * following its layout params. It then lays it out at (0, 0) so its height and bottom can be
     * read right after binding, before the parent's next layout pass.
     */
    private fun fixLayoutSize(parent: ViewGroup, view: View) {

        // Specs for parent (RecyclerView)
        val widthSpec = View.MeasureSpec.makeMeasureSpec(parent.width, View.MeasureSpec.EXACTLY)
        val heightSpec = View.MeasureSpec.makeMeasureSpec(parent.height, View.MeasureSpec.UNSPECIFIED)

        // Specs for children (headers)
        val childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec, parent.paddingLeft + parent.paddingRight, view.layoutParams.width)
        val childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec, parent.paddingTop + parent.paddingBottom, view.layoutParams.height)

        view.measure(childWidthSpec, childHeightSpec)

        mStickyHeaderHeight = view.measuredHeight
        view.layout(0, 0, view.measuredWidth, mStickyHeaderHeight)
    }

    /**
     * Returns the first child, scanning top to bottom, whose top is at or above contactPoint and
     * whose bottom is below it, or null if none covers that line.
     */
    private fun getChildInContact(parent: androidx.recyclerview.widget.RecyclerView, contactPoint: Int,
                                  currentHeaderPos: Int): View? {
        var childInContact: View? = null
        for (i in 0 until parent.childCount) {
            var heightTolerance = 0
            val child = parent.getChildAt(i)
            //measure height tolerance with child if child is another header
            if (currentHeaderPos != i) {
                val isChildHeader = adapter.isHeader(parent.getChildAdapterPosition(child) - 1)
                if (isChildHeader) {
                    // A header row shorter than the pinned header counts as touching earlier by
                    // the height difference, but only while its top is below 0.
                    heightTolerance = mStickyHeaderHeight - child.height
                }
            }

            //add heightTolerance if child top be in display area
            val childBottomPosition: Int
            if (child.top > 0) {
                childBottomPosition = child.bottom + heightTolerance
            } else {
                childBottomPosition = child.bottom
            }

            if (childBottomPosition > contactPoint) {
                if (child.top <= contactPoint) {
                    // This child overlaps the contactPoint
                    childInContact = child
                    break
                }
            }
        }

        return childInContact
    }

    /**
     * Synchronized on the fragment; it only posts the runnable to the UI thread and does nothing
     * without an activity.
     */
    @Synchronized
    fun showLastTutorialStep() {
        activity?.runOnUiThread(ShowLastTutorialStepRunnable(this))
    }

    /**
     * Moves the tutorial on one step and adds the first DB phrase to the list. It also adds it
     * when the DB and adapter counts are equal, because the check is >= 0.
     */
    fun runNextStep() {
        TutorialManager.nextStep(AppConfig.currentTutorialStep)
        Log.v("run_next_step", "current step: ${AppConfig.currentTutorialStep?.name}")

        val dbPhrases = DB.getAllPhrases()
        val itemsToDownloadCount = dbPhrases.size - adapter.itemCount
        if (itemsToDownloadCount >= 0) {
            if (adapter.itemCount == 0) {
                val headerData = PhrasesAdapter.HeaderDataImpl(
                        requireContext(),
                        PhrasesAdapter.HeaderDataImpl.HEADER_TYPE_SMALL,
                        R.layout.item_phrase,
                        PhraseView(requireContext()),
                        -1
                )
                // On an empty list the first phrase comes with the trailing small header. Later
                // phrases are appended without a header, and the previous row's first-time flag is
                // cleared.
                adapter.setHeaderAndData(arrayListOf(dbPhrases.first()), headerData)
            } else {
                adapter.setHeaderAndData(arrayListOf(dbPhrases.first()), null)
                adapter.updatePhraseFirstTimeShowingAt(adapter.itemCount - 2, false)
            }
            Log.v("tutorial_tag", "adding new element to list")
            activity?.runOnUiThread(RunNextStepRunnable(this))
        }
    }

    /**
     * Strict comparisons mean a row edge lying exactly on the center line matches no row, and the
     * result is then -1. Only the stored value changes here; nothing else reacts.
     */
    fun checkCenterView() {
        centerY = recyclerView.height / 2

        var viewId = -1
        for (i in linearLayoutManager.findFirstVisibleItemPosition()..linearLayoutManager.findLastVisibleItemPosition()) {
            val view = linearLayoutManager.findViewByPosition(i)
            if (view != null && view.y < centerY && view.y + view.height > centerY) {
                viewId = i
                break
            }
        }
        if (viewId != lastViewIdAtCenter) {
            lastViewIdAtCenter = viewId
        }
    }


    /**
     * Sets the top hint text for the user's status and then re-measures the hint width after
     * layout, so the width animation targets the new text. The hint is placed again from the first
     * row's current position.
     */
    fun checkNextPushTime() {
        Log.v("nextPushTime", "checking")
        val currentUserStatus = AppConfig.currentUserStatus!!
        if (!(currentUserStatus.is_premium || currentUserStatus.demo_day_active)){
            //free user
            topHintText.text = localized("Phrases_PressThisButton")
            topHintText.post {
                destTopHintWidth = topHintText.width
                val view = linearLayoutManager.findViewByPosition(1)
                if (view != null) {
                    setCorrectTopHintPosition(view.y * 0.8f)
                }
            }
        } else {
            //premium or demo day user
            val currentTimeMillis = System.currentTimeMillis()
            // nextPushTime is in seconds, so the wall clock is divided by 1000. A time already
            // passed asks AuthSettingsManager for a new one and shows a placeholder meanwhile.
            val timeLeft = nextPushTime - currentTimeMillis / 1000
            if (timeLeft <= 0) {
                AuthSettingsManager.getNextPushTime()
                topHintText.text = localized("Phrases_NextPushIn", "...")
                topHintText.post {
                    destTopHintWidth = topHintText.width
                    val view = linearLayoutManager.findViewByPosition(1)
                    if (view != null) {
                        setCorrectTopHintPosition(view.y * 0.8f)
                    }
                }
            } else {
                // One minute is added before the relative span is formatted at minute resolution,
                // and the result is lowercased to fit inside the localized sentence.
                val pushTimeInMillis = nextPushTime * 1000L + 60000L
                val timeString = DateUtils.getRelativeTimeSpanString(pushTimeInMillis, currentTimeMillis, DateUtils.MINUTE_IN_MILLIS)
                topHintText.text = localized("Phrases_NextPushIn", timeString.toString().toLowerCase())
                topHintText.post {
                    destTopHintWidth = topHintText.width
                    val view = linearLayoutManager.findViewByPosition(1)
                    if (view != null) {
                        setCorrectTopHintPosition(view.y * 0.8f)
                    }
                }
            }
        }
    }

    /**
     * Runs only after the tutorial or at its pullDown or swipeRight step. The hint follows the
     * first row at 0.8 of its offset, so it trails the pull, and below 20dp it is parked one hint
     * height above the view.
     */
    fun checkTopHint(view: View?) {
        if (!(AppConfig.isTutorialComplete || (AppConfig.currentTutorialStep == TutorialManager.TutorialStep.pullDown ||
                 AppConfig.currentTutorialStep == TutorialManager.TutorialStep.swipeRight))) return

        if (view == null) {
            topHint.y = (-hintHeight).toFloat()
            return
        }
        val scaledViewY = view.y * 0.8f
        Log.v("scroll_top_hint", "scaledViewY: $scaledViewY")
        if (scaledViewY > hintStartPosition) {
            Log.v("scroll_top_hint", "scaledViewY more then hintStartPosition")
            // The text and width are refreshed on every scroll step while the hint is out.
            checkNextPushTime()
            setCorrectTopHintPosition(scaledViewY)
        } else {
            topHint.y = (-hintHeight).toFloat()
        }
    }

    /**
     * Places the top hint and scales its width and text alpha along the pull, with density 1: at
     * scaledViewY = 50, y = 50 - 48 - 20 = -18, the width is 48 and alpha is 0. At 81, y is capped
     * at 8 and the width is 48 + (W - 48) * 19 / 39. Only the partial branch sets the hint to
     * VISIBLE.
     */
    fun setCorrectTopHintPosition(scaledViewY: Float) {
        val layoutParams = topHintBg.layoutParams
        val maximumOffset = maxOf(widthChangeEndPosition, alphaChangeEndPosition)
        if (scaledViewY >= hintStartPosition + maximumOffset) {
            topHintText.alpha = 1f
            layoutParams.width = destTopHintWidth
            topHint.y = (hintDestPosition - hintHeight).toFloat()
        } else {
            Log.v("scroll_top_hint", "scaledViewY less then maximumOffset + hintStartPosition")
            if (scaledViewY < hintStartPosition + hintDestPosition) {
                topHint.y = scaledViewY - hintHeight - hintStartPosition
            } else {
                topHint.y = (hintDestPosition - hintHeight).toFloat()
            }
            if (scaledViewY > hintStartPosition + widthChangeStartPosition && scaledViewY < hintStartPosition + widthChangeEndPosition) {
                layoutParams.width = (hintHeight + (destTopHintWidth - hintHeight) * ((scaledViewY - hintStartPosition - widthChangeStartPosition) / (widthChangeEndPosition - widthChangeStartPosition))).roundToInt()
            }
            if (scaledViewY <= hintStartPosition + widthChangeStartPosition) {
                layoutParams.width = hintHeight
            }
            if (scaledViewY >= hintStartPosition + widthChangeEndPosition) {
                layoutParams.width = destTopHintWidth
            }
            if (scaledViewY > hintStartPosition + alphaChangeStartPosition && scaledViewY < hintStartPosition + alphaChangeEndPosition) {
                topHintText.alpha = (scaledViewY - hintStartPosition - alphaChangeStartPosition) / (alphaChangeEndPosition - alphaChangeStartPosition)
            }
            if (scaledViewY <= hintStartPosition + alphaChangeStartPosition) {
                topHintText.alpha = 0f
            }
            if (scaledViewY >= hintStartPosition + alphaChangeEndPosition) {
                topHintText.alpha = 1f
            }
            topHint.visibility = View.VISIBLE
        }
        topHintBg.layoutParams = layoutParams
        // Alpha passes 0.8 at scaledViewY above 98 + 0.8 * 12 = 107.6 dp at density 1. That starts
        // the last tutorial step unless wasLastTutorialStepShowed is already set.
        if (topHintText.alpha > 0.8f && !AppConfig.isTutorialComplete && !wasLastTutorialStepShowed) {
            showLastTutorialStep()
        }
    }

    /**
     * Runs only after the tutorial or at its pullDown step. It mirrors the top hint, measuring
     * thresholds up from the recycler's bottom edge and following the view at adapter.itemCount +
     * 1.
     */
    fun checkBottomHint() {
        if (!(AppConfig.isTutorialComplete || AppConfig.currentTutorialStep == TutorialManager.TutorialStep.pullDown)) return

        val recyclerHeight = recyclerView.height

        //recycler padding
        val recyclerPaddingBottom = if (recyclerHeight > adapter.totalItemsHeight) recyclerHeight - adapter.totalItemsHeight else 0

        val bottomView = linearLayoutManager.findViewByPosition(adapter.itemCount + 1)
        if (bottomView != null) {
            // Scaled by 1.05; the hint starts appearing once this value is more than 20dp above
            // the bottom.
            val scaledViewY = (bottomView.y + recyclerPaddingBottom) * 1.05f

            if (scaledViewY < recyclerHeight - hintStartPosition) {
                val layoutParams = bottomHintBg.layoutParams
                val maximumOffset = maxOf(widthChangeEndPosition, alphaChangeEndPosition)
                if (scaledViewY > recyclerHeight - (maximumOffset + hintStartPosition)) {
                    if (scaledViewY > recyclerHeight - (hintDestPosition + hintStartPosition)) {
                        // Near the bottom the hint sits 20dp below scaledViewY; further up it
                        // stops at the recycler's height minus 56dp.
                        bottomHint.y = hintStartPosition + scaledViewY
                    } else {
                        bottomHint.y = (recyclerHeight - hintDestPosition).toFloat()
                    }
                    if (scaledViewY < recyclerHeight - (hintStartPosition + widthChangeStartPosition) &&
                            scaledViewY > recyclerHeight - (hintStartPosition + widthChangeEndPosition)) {
                        // With d = recyclerHeight - scaledViewY in dp, the width grows as 48 + (W
                        // - 48) * (d - 62) / 39 for d between 62 and 101, which matches the top
                        // hint.
                        layoutParams.width = (hintHeight + (destBottomHintWidth - hintHeight) *
                                ((recyclerHeight - scaledViewY - hintStartPosition - widthChangeStartPosition) /
                                        (widthChangeEndPosition - widthChangeStartPosition))).roundToInt()
                    }
                    if (scaledViewY >= recyclerHeight - (hintStartPosition + widthChangeStartPosition)) {
                        layoutParams.width = hintHeight
                    }
                    if (scaledViewY <= recyclerHeight - (hintStartPosition + widthChangeEndPosition)) {
                        layoutParams.width = destBottomHintWidth
                    }

                    if (scaledViewY < recyclerHeight - (hintStartPosition + alphaChangeStartPosition) &&
                            scaledViewY > recyclerHeight - (hintStartPosition + alphaChangeEndPosition)) {
                        bottomHintText.alpha = (recyclerHeight - scaledViewY - hintStartPosition - alphaChangeStartPosition) / (alphaChangeEndPosition - alphaChangeStartPosition)
                    }
                    if (scaledViewY >= recyclerHeight - (hintStartPosition + alphaChangeStartPosition)) {
                        bottomHintText.alpha = 0f
                    }
                    if (scaledViewY <= recyclerHeight - (hintStartPosition + alphaChangeEndPosition)) {
                        bottomHintText.alpha = 1f
                    }

                    bottomHint.visibility = View.VISIBLE
                } else {
                    // Past the animated range only the text alpha and width are set; the y
                    // position and visibility keep their last values.
                    bottomHintText.alpha = 1f
                    layoutParams.width = destBottomHintWidth
                }
                bottomHintBg.layoutParams = layoutParams
            } else {
                bottomHint.y = recyclerHeight.toFloat()
            }
        } else {
            bottomHint.y = recyclerHeight.toFloat()
        }
    }

    override fun onPause() {
        // The adapter is told first, then any speech in progress is stopped.
        adapter.onPause()
        TextSpeaker.stop()
        super.onPause()
    }

    /**
     * Holds the exact lambda this fragment installed, so onDestroyView clears DB.updateCallBack
     * only if nothing has replaced it since.
     */
    private var dbUpdateCallBack: (() -> Unit)? = null

    override fun onDestroyView() {
        super.onDestroyView()
        // A DB change must not reach this fragment once its view is gone.
        if (DB.updateCallBack === dbUpdateCallBack) DB.updateCallBack = null
    }

    override fun onResume() {
        super.onResume()

        // During the tutorial, DB updates do not reload the list. Rows are added by runNextStep
        // instead. onDestroyView takes the callback back.
        DB.updateCallBack = {
            if (AppConfig.isTutorialComplete) {
                loadDataFromDB()
            }
        }
        dbUpdateCallBack = DB.updateCallBack

        // The adapter registers its TextSpeaker listener again on each resume.
        adapter.initTextSpeakerListener()

        if (AppConfig.isTutorialComplete) {
            // During the tutorial the top hint text is not filled in here; checkTopHint sets it
            // once the hint is pulled out.
            checkNextPushTime()
        }

        // Requests the phrase history from the network on every resume.
        NetworkManager.getPhrasesHistory(BranoTor.context)

        if (isVisible) {
            // Only when the fragment is visible does phraseEndCallback run, 500 ms after resume.
            Handler().postDelayed({ phraseEndCallback() }, 500)
        }
    }

    override fun scrollToTop() {
        recyclerView.scrollToPosition(0)
    }

    /**
     * newInstance builds the fragment with no arguments; TAG is a plain name string.
     */
    companion object { val TAG = "DictionaryFragment"
        fun newInstance() = DictionaryFragment()
    }
}
