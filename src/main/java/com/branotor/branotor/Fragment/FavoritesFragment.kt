/*
 * Shows the user's favorite phrases from DB in a RecyclerView, with an empty-state placeholder
 * when there are none. It also keeps a "learn words" button that opens CardsActivity for the
 * favorites dictionary. On every scroll event, the listener feeds checkLearnWordButton, which
 * shows or hides that button after enough scrolling in one direction. The same listener binds the
 * current section header into the separate headerView overlay, then pins it at the top or pushes
 * it up against the next header while setting the mask hole height to match. A long tap stores the
 * tapped adapter position, and the context menu reads that position later. onResume registers a DB
 * callback that reloads the list, and onDestroyView removes it again if no other callback has
 * replaced it.
 */
package com.branotor.branotor.Fragment

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.branotor.branotor.Activity.CardsActivity
import com.branotor.branotor.Activity.MainActivity
import com.branotor.branotor.Adapter.PhrasesAdapter
import com.branotor.branotor.Common.MaskedOverscrollBouncyRecyclerView
import com.branotor.branotor.Common.localized
import com.branotor.branotor.DataBase.DB
import com.branotor.branotor.Interface.DictFragment
import com.branotor.branotor.Manager.CardsDataManager
import com.branotor.branotor.Manager.CardsDataManager.DictType
import com.branotor.branotor.Models.Phrase
import com.branotor.branotor.Models.PhraseMenuItem
import com.branotor.branotor.Models.Requests.AddWordRequest
import com.branotor.branotor.Models.Responses.AddWordResponse
import com.branotor.branotor.R
import com.branotor.branotor.TextSpeaker
import com.branotor.branotor.Utils.Networking.API
import com.branotor.branotor.Utils.Utils
import com.branotor.branotor.View.PhraseMenuDialog
import com.branotor.branotor.View.PhraseView

import kotlin.math.abs

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FavoritesFragment : Fragment(), DictFragment {

    companion object {
        var TAG = "FavoritesFragment"
            private set

        fun newInstance(): FavoritesFragment {
            return FavoritesFragment()
        }
    }

    lateinit var rootView: View
    lateinit var recyclerView: MaskedOverscrollBouncyRecyclerView
    lateinit var adapter: PhrasesAdapter
    lateinit var linearLayoutManager: LinearLayoutManager
    lateinit var headerView: PhraseView
    lateinit var placeHolderContainer: View
    lateinit var listContainer: View
    lateinit var favEmptyTitle: TextView
    lateinit var favEmptyDesc: TextView
    lateinit var btnLearnWords: View
    lateinit var btnLearnWordsText: TextView
    var shouldShowBtnLearnWords: Boolean = false
    /**
     * Adapter position from the last long tap, or -1 before any. Menu actions subtract one to get
     * the data index, the same offset the scroll listener uses.
     */
    var lastClickedItem: Int = -1
    var curPhrases = ArrayList<Phrase>()
    /**
     * Signed sum of consecutive scroll deltas in one direction. checkLearnWordButton resets it to
     * 0 whenever the direction changes and compares its absolute value with
     * totalScrollDistanceMax.
     */
    var totalScrollDistance = 0
    var totalScrollDistanceMax: Int = Utils.dpToPx(50)
    /**
     * The previous onScrolled dy. Two deltas of the same sign in a row are needed before scrolling
     * counts toward the threshold.
     */
    var prevDy: Int = 0
    /**
     * Measured height of the overlay header, written by fixLayoutSize and read by
     * getChildInContact to compute height tolerance.
     */
    var mStickyHeaderHeight = 0
    /**
     * Set while the matching animation runs, so repeated scroll callbacks don't restart it. Each
     * show or hide call clears the opposite flag.
     */
    var isLearnWordsShowing = false
    var isLearnWordsHiding = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        rootView = inflater.inflate(R.layout.fragment_favorites, container, false)

        recyclerView = rootView.findViewById(R.id.recycler_view)
        headerView = rootView.findViewById(R.id.header_view)
        placeHolderContainer = rootView.findViewById(R.id.placeholder_container)
        listContainer = rootView.findViewById(R.id.favorites_list_container)
        favEmptyTitle = rootView.findViewById(R.id.fav_empty_title)
        favEmptyDesc = rootView.findViewById(R.id.fav_empty_desc)
        btnLearnWords = rootView.findViewById(R.id.btn_learn_words)
        btnLearnWordsText = rootView.findViewById(R.id.btn_learn_words_text)

        btnLearnWordsText.text = "Phrases_LearnWords".localized()
        favEmptyTitle.text = "Favorites_Empty_Title".localized()
        favEmptyDesc.text = "Favorites_Empty_Description".localized()

        headerView.highLightColor = PhraseView.HighLightColor.red

        // Stays invisible until updateState picks the list or the placeholder.
        listContainer.visibility = View.INVISIBLE

        adapter = PhrasesAdapter(requireActivity(), PhraseView.HighLightColor.red)
        adapter.smallHeaderCustomText = "PhrasesSection_Title_Favorites".localized()
        adapter.setHasStableIds(true)

        linearLayoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = linearLayoutManager
        recyclerView.adapter = adapter

        // With no item animator, replacing the whole data set in updateState runs no item
        // animations.
        recyclerView.itemAnimator = null

        // These three values match the end state of hideLearnWordsButton, so the first show
        // animates up from 25dp below and from full transparency.
        btnLearnWords.isClickable = false
        btnLearnWords.translationY = Utils.dpToPx(25).toFloat()
        btnLearnWords.alpha = 0.0f
        checkLearnWordsButtonAvailability()

        btnLearnWords.setOnClickListener {
            val intent = Intent(requireContext(), CardsActivity::class.java)
            intent.putExtra(CardsActivity.DICT_TYPE, DictType.Favorites.name)
            startActivity(intent)
        }

        // Returning false leaves the event unconsumed, so the click listener still fires. The 0.95
        // scale only gives press feedback.
        btnLearnWords.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    btnLearnWords.clearAnimation()
                    btnLearnWords.animate()
                        .scaleX(0.95f)
                        .scaleY(0.95f)
                        .setDuration(200)
                        .setInterpolator(DecelerateInterpolator())
                }
                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                    btnLearnWords.clearAnimation()
                    btnLearnWords.animate()
                        .scaleX(1f)
                        .scaleY(1f)
                        .setDuration(200)
                        .setInterpolator(DecelerateInterpolator())
                }
            }
            false
        }

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(scrollableView: RecyclerView, xDelta: Int, yDelta: Int) {
                super.onScrolled(scrollableView, xDelta, yDelta)

                // Placed before any early return, so every scroll delta reaches the learn-words
                // logic, even when the header is hidden.
                checkLearnWordButton(yDelta)

                if (adapter.getItemCount() == 0) {
                    hideHeaderView()
                    return
                }

                // Picks the row that the header should describe. If the first child is adapter
                // position 0, the next child is used instead. Otherwise the next child is used
                // when the first child is already scrolled fully above the top padding.
                var topChild: View? = scrollableView.getChildAt(0)
                if (scrollableView.getChildAdapterPosition(topChild) == 0) {
                    topChild = scrollableView.getChildAt(1)
                } else {
                    if (topChild!!.bottom <= scrollableView.paddingTop) {
                        topChild = scrollableView.getChildAt(1)
                    }
                }
                if (topChild == null) {
                    Log.v("draw_recycler_tag", "top child null")
                    hideHeaderView()
                    return
                }

                val topChildPosition = scrollableView.getChildAdapterPosition(topChild)

                // Converts the adapter position to a data index. A child with NO_POSITION (-1)
                // becomes -2 and is rejected by the next check, just like position 0.
                val phrasePosition = topChildPosition - 1

                if (phrasePosition == -1 || phrasePosition < 0) {
                    Log.v("draw_recycler_tag", "no position")
                    hideHeaderView()
                    return
                }

                Log.v("draw_recycler_tag", "top child position = " + phrasePosition);

                // If that row still starts below the top padding, nothing is scrolled under the
                // header area, so no sticky header is drawn.
                if (topChild.top > scrollableView.paddingTop) {
                    hideHeaderView()
                    return
                }

                val currentHeader: Int = adapter.getHeaderPositionForItem(phrasePosition)

                if (!adapter.isHeader(currentHeader)) {
                    hideHeaderView()
                    return
                }

                val headerData = adapter.getHeaderDataInPosition(currentHeader)

                // The overlay isn't a RecyclerView child, so after binding it must be measured and
                // laid out by hand before its height can size the mask hole.
                adapter.bindHeaderData(headerView, currentHeader)

                fixLayoutSize(scrollableView, headerView)

                recyclerView.setMaskHoleHeight(headerView.headerHeight.toFloat())

                // The line below which the next header pushes the overlay up. For example, with a
                // header bottom of 120 and a paddingTop of 40, the contact point is 160.
                val contactPoint: Int = headerView.bottom + scrollableView.paddingTop

                val childInContact: View? = getChildInContact(scrollableView, contactPoint, currentHeader)

                // When the row touching that line is itself a header, the overlay is pushed up.
                // The mask hole is cleared once the overlay is completely above the padding: with
                // y 10, paddingTop 40 and headerHeight 25, 10 - 40 + 25 = -5, so the hole becomes
                // 0.
                if (childInContact != null && adapter.isHeader(scrollableView.getChildAdapterPosition(childInContact) - 1)) {
                    moveHeader(headerData, headerView, childInContact)
                    // Adding one turns the header's data index back into the adapter position.
                    adapter.headerViewMovedOrPlaced(currentHeader + 1)
                    if (headerView.y - scrollableView.paddingTop + headerView.headerHeight < 0) {
                        recyclerView.setMaskHoleHeight(0f)
                    }
                    return
                }

                drawHeader(headerData)
                adapter.headerViewMovedOrPlaced(currentHeader + 1)
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
            }
        })

        // Stays hidden until the adapter binds header data into it on a later scroll.
        headerView.rootLt.visibility = View.GONE

        adapter.longTapListener = {
            lastClickedItem = it
            showPhraseMenuDialog()
        }

        // Replaced by the bound header's height on the first scroll that draws the header.
        recyclerView.setMaskHoleHeight(headerView.height.toFloat())

        placeHolderContainer.visibility = View.GONE

        // Posted so the scroll happens after the current layout pass has run.
        recyclerView.post(object : Runnable {
            override fun run() {
                recyclerView.scrollToPosition(0)
            }
        })

        curPhrases = DB.getAllFavorites()

        updateState()

        return rootView
    }

    /**
     * Clears the mask hole as well, so no part of the list is masked while there is no overlay.
     */
    fun hideHeaderView() {
        adapter.headerViewHided()
        recyclerView.setMaskHoleHeight(0.0f)
        headerView.visibility = View.GONE
    }

    /**
     * Pins the overlay just below the list's top padding.
     */
    fun drawHeader(headerItem: PhrasesAdapter.HeaderDataImpl) {
        headerView.setText(headerItem.originalText, headerItem.translateText, "PhrasesSection_Title_Favorites".localized())
        headerView.y = recyclerView.paddingTop.toFloat()
        headerView.visibility = View.VISIBLE
    }

    /**
     * Places the overlay so that its bottom meets the top of the next header. For example, a next
     * header at top 70 and an overlay height of 50 give y = 20.
     */
    fun moveHeader(headerItem: PhrasesAdapter.HeaderDataImpl, currentHeader: View, nextHeader: View) {
        headerView.setText(headerItem.originalText, headerItem.translateText, "PhrasesSection_Title_Favorites".localized())
        val dy: Float = nextHeader.top.toFloat() - currentHeader.height
        headerView.y = dy
        headerView.visibility = View.VISIBLE
    }

    /**
     * Measures the overlay at the parent's exact width, minus padding, with unspecified height,
     * then lays it out at 0,0. The resulting height is stored in mStickyHeaderHeight.
     */
    private fun fixLayoutSize(parent: ViewGroup, view: View) {
        val widthSpec = View.MeasureSpec.makeMeasureSpec(parent.width, View.MeasureSpec.EXACTLY)
        val heightSpec = View.MeasureSpec.makeMeasureSpec(parent.height, View.MeasureSpec.UNSPECIFIED)
        val childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec, parent.paddingLeft + parent.paddingRight, view.layoutParams.width)
        val childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec, parent.paddingTop + parent.paddingBottom, view.layoutParams.height)
        view.measure(childWidthSpec, childHeightSpec)
        mStickyHeaderHeight = view.measuredHeight
        view.layout(0, 0, view.measuredWidth, mStickyHeaderHeight)
    }

    /**
     * Returns the first child whose vertical span crosses contactPoint (top at or above it, bottom
     * below it), or null if none does.
     */
    private fun getChildInContact(parent: RecyclerView, contactPoint: Int, currentHeaderPos: Int): View? {
        var childInContact: View? = null
        for (i in 0 until parent.childCount) {
            var heightTolerance = 0
            val child = parent.getChildAt(i)
            //measure height tolerance with child if child is another header
            if (currentHeaderPos != i) {
                // A header row that is shorter than the sticky overlay gets its bottom extended by
                // the difference. For example, an overlay of 60 and a child of 40 give a tolerance
                // of 20, but only when the child's top is above 0 in the list's coordinates.
                val isChildHeader = adapter.isHeader(parent.getChildAdapterPosition(child) - 1)
                if (isChildHeader) {
                    heightTolerance = mStickyHeaderHeight - child.height
                }
            }
            var childBottomPosition = 0
            childBottomPosition = if (child.top > 0) {
                child.bottom + heightTolerance
            } else {
                child.bottom
            }
            if (childBottomPosition > contactPoint) {
                if (child.top <= contactPoint) {
                    childInContact = child
                    break
                }
            }
        }
        return childInContact
    }

    /**
     * Runs its body on the UI thread so that it can be called from the DB update callback.
     * requireActivity throws if the fragment is not attached.
     */
    fun updateState() {
        requireActivity().runOnUiThread {
            if (curPhrases.isEmpty()) {
                listContainer.visibility = View.GONE
                placeHolderContainer.visibility = View.VISIBLE
            } else {
                listContainer.visibility = View.VISIBLE
                placeHolderContainer.visibility = View.GONE
                adapter.clear()
                // Each refresh clears the adapter and sets the phrases again under one small
                // header item.
                adapter.setHeaderAndData(
                    curPhrases, PhrasesAdapter.HeaderDataImpl(
                        requireActivity(),
                        PhrasesAdapter.HeaderDataImpl.HEADER_TYPE_SMALL,
                        R.layout.item_phrase,
                        PhraseView(requireActivity()),
                        -1
                    )
                )
                adapter.notifyDataSetChanged()
                checkLearnWordsButtonAvailability()
                // Row heights are computed 200ms later, once the new rows have had time to be laid
                // out.
                recyclerView.postDelayed( {
                    adapter.calculateItemsHeight()
                }, 200)
            }
        }
    }

    /**
     * The order of itemsMenu fixes the indexes handled in the click listener: 0 copy, 1 add to my
     * wordlist, 2 listen, 3 delete.
     */
    fun showPhraseMenuDialog() {
        val menuDialog = PhraseMenuDialog.newInstance()
        val itemsMenu = arrayListOf(
            PhraseMenuItem("ContextMenu_B_Copy".localized(), R.drawable.menu_icon_copy),
            PhraseMenuItem("ContextMenu_B_ToMyWordlist".localized(), R.drawable.menu_icon_push_list),
            PhraseMenuItem("ContextMenu_B_Listen".localized(), R.drawable.menu_icon_play_sound),
            PhraseMenuItem("ContextMenu_B_Delete".localized(), R.drawable.menu_icon_delete, Color.parseColor("#F63E28")),
        )

        menuDialog.addItems(itemsMenu)
        menuDialog.setClickListener {
            when (it) {
                0 -> {
                    // Copies the phrase's original text, or an empty string if it has none.
                    val clipboard = requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
                    val clip = ClipData.newPlainText("BranoTor", adapter.getDataInPosition(lastClickedItem - 1).originalText ?: "")
                    clipboard?.setPrimaryClip(clip)
                    (requireActivity() as MainActivity).showToast("Banner_Copied".localized(), R.drawable.toast_copy)
                }
                1 -> {
                    val phrase = adapter.getDataInPosition(lastClickedItem - 1)
                    // Sends the translated and learning text. Only a response with a body stores
                    // the phrase locally, along with the returned voice language and word id. A
                    // failed call changes nothing.
                    val request = AddWordRequest(phrase.translatedText, phrase.learningText)
                    API.instance().addWord(request).enqueue(object : Callback<AddWordResponse> {
                        override fun onFailure(call: Call<AddWordResponse>, t: Throwable) {
                        }

                        override fun onResponse(call: Call<AddWordResponse>, response: Response<AddWordResponse>) {
                            if (response.body() != null) {
                                val voiceLang = response.body()!!.voiceLang
                                val wordId = response.body()!!.word_id
                                DB.insertPersonalPhrase(phrase.learningText, phrase.translatedText, voiceLang, wordId)
                                // This is the tag FragmentPagerAdapter gives the page at index 0
                                // of the view_pager pager. If that fragment is not attached, the
                                // cast gives null and the refresh is skipped; so are the refresh
                                // and the toast once this fragment has left its activity.
                                val personalFragment = activity?.supportFragmentManager?.findFragmentByTag("android:switcher:${R.id.view_pager}:0") as PersonalDictFragment?
                                personalFragment?.updateList()
                                (activity as MainActivity?)?.showToast("Banner_AddedToMyWordlist".localized(), R.drawable.toast_push_list)
                            }
                        }
                    })

                }
                2-> {
                    // Plays the phrase with an empty completion block.
                    adapter.playPhraseAt(lastClickedItem - 1) {

                    }
                }
                3->{
                    // Only clears the favorite flag in DB. This branch does not reload the list.
                    if (lastClickedItem != -1) {
                        val item = adapter.getDataInPosition(lastClickedItem - 1)
                        DB.setPhraseIsFavorite(item, false)
                    }

                }
            }
        }
        menuDialog.show(requireActivity().supportFragmentManager, PhraseMenuDialog.TAG)
    }

    override fun onResume() {
        super.onResume()
        adapter.initTextSpeakerListener()
        // Set on each resume so database changes reload favorites while this fragment is visible;
        // onDestroyView takes it back.
        DB.updateCallBack = {
            updateList()
        }
        // Keeps the same lambda so that onDestroyView can compare by identity. That way it clears
        // only its own callback, not one that was registered later.
        dbUpdateCallBack = DB.updateCallBack
    }

    private var dbUpdateCallBack: (() -> Unit)? = null

    override fun onDestroyView() {
        super.onDestroyView()
        // A DB change must not reach this fragment once its view is gone.
        if (DB.updateCallBack === dbUpdateCallBack) DB.updateCallBack = null
    }

    fun updateList() {
        curPhrases = DB.getAllFavorites()
        updateState()
    }

    override fun onPause() {
        super.onPause()
        // Stops any speech when the fragment pauses, and lets the adapter react as well.
        TextSpeaker.stop()
        adapter.onPause()
    }

    /**
     * Implements DictFragment's scroll-to-top by jumping to the first adapter position without
     * animation.
     */
    override fun scrollToTop() {
        recyclerView.scrollToPosition(0)
    }

    /**
     * Does nothing when cards are unavailable or the show animation is already running. The button
     * becomes clickable as soon as showing starts.
     */
    fun showLearnWordsButton() {
        if (!shouldShowBtnLearnWords) {
            return
        }
        if (isLearnWordsShowing) {
            return
        }

        isLearnWordsHiding = false
        isLearnWordsShowing = true

        btnLearnWords.clearAnimation()
        btnLearnWords.isClickable = true
        btnLearnWords.animate()
            .alpha(1.0f)
            .translationY(0f)
            .setInterpolator(DecelerateInterpolator())
            .setDuration(200)
            .withEndAction {
                // Once the animation ends, a later call runs the show animation again toward the
                // same values.
                isLearnWordsShowing = false
            }
    }

    /**
     * Clickability is removed only after the fade-out completes, so the button can still be tapped
     * during the 200ms animation.
     */
    fun hideLearnWordsButton() {
        if (isLearnWordsHiding) {
            return
        }
        isLearnWordsShowing = false
        isLearnWordsHiding = true
        btnLearnWords.clearAnimation()
        btnLearnWords.animate()
            .alpha(0.0f)
            .translationY(Utils.dpToPx(25).toFloat())
            .setInterpolator(DecelerateInterpolator())
            .setDuration(200)
            .withEndAction {
                isLearnWordsHiding = false
                btnLearnWords.isClickable = false
            }
    }

    fun checkLearnWordsButtonAvailability() {
        // CardsDataManager decides availability for the favorites dictionary, and the result
        // drives both the guard in showLearnWordsButton and the animation chosen here.
        shouldShowBtnLearnWords = CardsDataManager.isCardsAvailable(DictType.Favorites)
        if (shouldShowBtnLearnWords) {
            showLearnWordsButton()
        } else {
            hideLearnWordsButton()
        }
    }

    /**
     * Scrolling down hides the button, but only while the row at position 1 is missing or above
     * the top edge. Scrolling up shows it. Each needs the threshold passed first. For example,
     * with a threshold of 100 px and dy of 30 per callback, the first call only records prevDy,
     * the sum then goes 30, 60, 90, 120, and the next call hides the button.
     */
    fun checkLearnWordButton(dy: Int) {
        Log.v("learn_words_tag", "dy: $dy, prevDy: $prevDy, totalscrollDistance: $totalScrollDistance")
        if (prevDy > 0 && dy > 0) {
            val headerContainer = linearLayoutManager.findViewByPosition(1)
            val isEmpty = headerContainer == null

            // While that row is still visible at or below the top edge, downward scrolling neither
            // adds to the sum nor resets it.
            if (isEmpty || headerContainer!!.y < 0) {
                if (abs(totalScrollDistance) >= totalScrollDistanceMax) {
                    hideLearnWordsButton()
                } else {
                    totalScrollDistance += dy
                }
            }
        } else if (prevDy < 0 && dy < 0) {
            if (abs(totalScrollDistance) >= totalScrollDistanceMax) {
                showLearnWordsButton()
            } else {
                totalScrollDistance += dy
            }
        } else {
            // A change of direction or a zero delta restarts the count.
            totalScrollDistance = 0
        }

        prevDy = dy
    }

}
