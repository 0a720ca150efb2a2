/*
 * Shows the user's personal phrase list under an editable header, with a placeholder when the list
 * is empty, a long-press menu for each phrase and an animated "learn words" button. onCreateView
 * wires the views, adapter and listeners, then calls updateList, which reads phrases from DB and
 * hands them to updateState to rebind the adapter. onResume installs DB.updateCallBack so that
 * later DB changes rerun the same reload, and onDestroyView removes that callback only if it is
 * still the one this fragment set. Scroll events feed checkLearnWordButton, which adds up
 * same-direction scrolling to decide when to show or hide the button. A global layout listener
 * keeps the list's top padding and mask hole matched to the header height.
 */
package com.branotor.branotor.Fragment

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.branotor.branotor.Activity.CardsActivity
import com.branotor.branotor.Activity.MainActivity
import com.branotor.branotor.Adapter.PersonalDictAdapter
import com.branotor.branotor.Adapter.PhrasesAdapter
import com.branotor.branotor.Common.MaskedOverscrollBouncyRecyclerView
import com.branotor.branotor.Common.localized
import com.branotor.branotor.DataBase.DB
import com.branotor.branotor.Interface.DictFragment
import com.branotor.branotor.Manager.CardsDataManager
import com.branotor.branotor.Models.Phrase
import com.branotor.branotor.Models.PhraseMenuItem
import com.branotor.branotor.R
import com.branotor.branotor.TextSpeaker
import com.branotor.branotor.Utils.Utils
import com.branotor.branotor.Utils.Networking.API
import com.branotor.branotor.View.PhraseMenuDialog
import com.branotor.branotor.View.PhraseView

import kotlin.math.abs
import kotlin.random.Random

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PersonalDictFragment: Fragment(), DictFragment {

    companion object {
        val TAG = "PersonalDictFragment"
        fun newInstance(): PersonalDictFragment {
            return PersonalDictFragment()
        }
    }

    lateinit var rootView: View
    lateinit var recyclerView: MaskedOverscrollBouncyRecyclerView
    lateinit var adapter: PersonalDictAdapter
    lateinit var headerView: PhraseView
    lateinit var btnLearnWords: View
    lateinit var btnLearnWordsText: TextView
    lateinit var wordListEmptyTitle: TextView
    lateinit var wordListEmptyDesc: TextView
    lateinit var personalDictListContainer: View
    lateinit var placeHolderContainer: View
    lateinit var linearLayoutManager: LinearLayoutManager

    /**
     * The dy from the previous onScrolled call; scrolling counts only when two consecutive events
     * have the same sign.
     */
    var prevDy: Int = 0

    /**
     * Makes the first updateHints call use placeholder 9; later calls pick one at random.
     */
    var isFirstUpdate = true

    /**
     * The adapter position from the last long tap; position 0 is the header row, so the phrase
     * index is lastClickedItem - 1.
     */
    var lastClickedItem = -1

    var curPhrases = ArrayList<Phrase>()

    /**
     * Exclusive upper bound for Random.nextInt(1, 12), so random hint indexes run from 1 to 11.
     */
    val placeHolderPhrasesCount = 12
    /**
     * Set from CardsDataManager; showLearnWordsButton does nothing while it is false.
     */
    var shouldShowBtnLearnWords = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_personal_dict, container, false)
        personalDictListContainer = rootView.findViewById(R.id.personal_dict_list_container)
        placeHolderContainer = rootView.findViewById(R.id.placeholder_container)
        recyclerView = rootView.findViewById(R.id.recycler_view)

        headerView = rootView.findViewById(R.id.header_view)
        btnLearnWords = rootView.findViewById(R.id.btn_learn_words)
        btnLearnWordsText = rootView.findViewById(R.id.btn_learn_words_text)
        btnLearnWordsText.text = localized("Phrases_LearnWords")
        // This listener only drives the learn-words button; the second scroll listener below
        // updates the mask.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                checkLearnWordButton(dy)
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
            }
        })

        // The button starts transparent, 25dp lower and not clickable, so
        // checkLearnWordsButtonAvailability can slide it into place.
        btnLearnWords.isClickable = false
        btnLearnWords.translationY = Utils.dpToPx(25).toFloat()
        btnLearnWords.alpha = 0f
        checkLearnWordsButtonAvailability()
        btnLearnWords.setOnClickListener {
            val intent = Intent(requireContext(), CardsActivity::class.java)
            intent.putExtra(CardsActivity.DICT_TYPE, CardsDataManager.DictType.MyPushList.name)
            startActivity(intent)
        }
        // Returning false leaves the event unconsumed, so the click listener above still fires
        // after the 0.95 press scale.
        btnLearnWords.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        btnLearnWords.clearAnimation()
                        btnLearnWords.animate().scaleX(0.95f).scaleY(0.95f).setDuration(200).setInterpolator(DecelerateInterpolator())
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        btnLearnWords.clearAnimation()
                        btnLearnWords.animate().scaleX(1.0f).scaleY(1.0f).setDuration(200).setInterpolator(DecelerateInterpolator())
                    }
                }

                return false
            }

        })


        wordListEmptyTitle = rootView.findViewById(R.id.wordlist_empty_title)
        wordListEmptyDesc = rootView.findViewById(R.id.wordlist_empty_desc)
        wordListEmptyTitle.text = localized("UserWords_Empty_Title")
        wordListEmptyDesc.text = localized("UserWords_Empty_Description")
        // Stays hidden until updateState finds at least one phrase.
        personalDictListContainer.visibility = View.GONE
        adapter = PersonalDictAdapter(
            requireActivity(),
            PhraseView.HighLightColor.green
        )

        adapter.smallHeaderCustomText = localized("PhrasesSection_Title_MyWords")

        // Stable ids let RecyclerView match existing views to items across the full
        // notifyDataSetChanged reloads.
        adapter.setHasStableIds(true)

        linearLayoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = linearLayoutManager
        recyclerView.adapter = adapter
        // No item animator, so full reloads redraw without change animations.
        recyclerView.itemAnimator = null

        // The listener object is a field shared across view re-creations; removing it first keeps
        // it from being registered twice, and any removal error is ignored.
        try {
            headerView.viewTreeObserver.removeOnGlobalLayoutListener(headerViewGlobalLayoutListener)
        } catch (e: Exception) {
        }
        headerView.viewTreeObserver.addOnGlobalLayoutListener(headerViewGlobalLayoutListener)
        // The header height can change while scrolling, so the mask hole is recomputed on every
        // scroll event as headerHeight + 10dp.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                this@PersonalDictFragment.recyclerView.setMaskHoleHeight(headerView.headerHeight + Utils.dpToPx(10).toFloat())
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
            }
        })
        updateList()

        // Stores the tapped position before opening the menu, because every menu action reads
        // lastClickedItem.
        adapter.longTapListener = {
            lastClickedItem = it
            showPhraseMenuDialog()
        }
        headerView.addTouchListener()
        headerView.setText("", "", localized("UserWords_InputHeader_Word"))
        headerView.setType(Phrase.PhraseType.editable)
        // Posted so the scroll to the top runs after the current layout pass rather than before
        // the list has items.
        Handler().post {
            recyclerView.scrollToPosition(0)
        }

        // Touching the list or the header stops MainContainerFragment's keyboard-showing handler;
        // returning false lets normal scrolling and editing continue.
        recyclerView.setOnTouchListener { v, event ->
            stopKeyboardShowingHandler()
            false
        }

        headerView.setOnTouchListener { v, event ->
            stopKeyboardShowingHandler()
            false
        }

        return rootView
    }

    /**
     * Rereads the whole personal phrase list from DB; updateState only redraws from curPhrases.
     */
    fun updateList() {
        curPhrases = DB.getAllPersonalPhrases()

        updateState()
    }

    /**
     * With no phrases, only the placeholder is shown; otherwise the adapter is cleared, refilled
     * with a small header row plus curPhrases, and notified.
     */
    fun updateState() {
        // check if list has element
        if (curPhrases.isEmpty()) {
            personalDictListContainer.visibility = View.GONE
            placeHolderContainer.visibility = View.VISIBLE

        } else {
            val headerData = PhrasesAdapter.HeaderDataImpl(
                requireActivity(), PhrasesAdapter.HeaderDataImpl.HEADER_TYPE_SMALL,
                R.layout.item_phrase, PhraseView(requireActivity()
                ), -1
            )
            // Every reloaded phrase is flagged as not first-time showing before it is bound.
            curPhrases.forEach {
                it.isFirstTimeShowing = false
            }

            personalDictListContainer.visibility = View.VISIBLE
            placeHolderContainer.visibility = View.GONE

            adapter.clear()
            adapter.setHeaderAndData(curPhrases, headerData)
            // With no attached activity, the notify, the button check and the height calculation
            // are all skipped.
            activity?.runOnUiThread {
                adapter.notifyDataSetChanged()
                checkLearnWordsButtonAvailability()
                // Item heights are calculated 200ms after notifying the adapter, not right away.
                recyclerView.postDelayed({
                    adapter.calculateItemsHeight()
                }, 200)
            }
        }
    }

    /**
     * Reads the favorite state once, when the menu opens; the order of the five items defines
     * click indexes 0 to 4. For example, a long tap on position 3 acts on phrase index 2.
     */
    fun showPhraseMenuDialog() {
        val isFavorite = DB.isPhraseFavorite(adapter.getDataInPosition(lastClickedItem - 1))
        PhraseMenuDialog.newInstance().run {
            addItems(arrayListOf(
                PhraseMenuItem(localized("ContextMenu_B_Copy"), R.drawable.menu_icon_copy),
                PhraseMenuItem(if (isFavorite) localized("ContextMenu_B_FromFavorites") else localized("ContextMenu_B_ToFavorites"), if (isFavorite) R.drawable.menu_icon_unlike else R.drawable.menu_icon_favorites),
                PhraseMenuItem(localized("ContextMenu_B_Listen"), R.drawable.menu_icon_play_sound),
                PhraseMenuItem(localized("ContextMenu_B_Edit"), R.drawable.menu_icon_edit),
                PhraseMenuItem(localized("ContextMenu_B_Delete"), R.drawable.menu_icon_delete, Color.parseColor("#F63E28"))
            ))
            setClickListener {
                when (it) {
                    // Copies the phrase's original text, using an empty string when it is null;
                    // nothing is copied if the clipboard service is null.
                    0 -> {
                        val clipboard =
                            this@PersonalDictFragment.requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
                        val clip = ClipData.newPlainText("BranoTor", adapter.getDataInPosition(lastClickedItem - 1).originalText ?: "")
                        clipboard?.primaryClip = clip
                        (this@PersonalDictFragment.requireActivity() as MainActivity).showToast(localized("Banner_Copied"),
                            R.drawable.toast_copy)
                    }
                    // The toast appears only when adding to favorites, then the flag is stored as
                    // the opposite of the state read when the menu opened.
                    1 -> {
                        if (!isFavorite) {
                            (this@PersonalDictFragment.requireActivity() as MainActivity).showToast(
                                localized(
                                    "Banner_AddedToFavorites"
                                ), R.drawable.toast_favorites
                            )
                        }
                        DB.setPhraseIsFavorite(adapter.getDataInPosition(lastClickedItem - 1), !isFavorite)
                        // Position 2 of the view pager is looked up by its pager tag and treated
                        // as FavoritesFragment so its list shows the change.
                        this@PersonalDictFragment.requireActivity().supportFragmentManager.findFragmentByTag("android:switcher:" + R.id.view_pager + ":2")?.let {
                            (it as FavoritesFragment).updateList()
                        }

                    }
                    // Plays the phrase with an empty completion callback.
                    2 -> {
                        adapter.playPhraseAt(lastClickedItem - 1) {
                        }
                    }
                    // Switches the header into edit mode for this phrase; a null phraseID becomes
                    // an empty id.
                    3 -> {
                        val phrase = adapter.getDataInPosition(lastClickedItem - 1)
                        headerView.editWordId = phrase.phraseID ?: ""
                        headerView.mode = PhraseView.PhraseHeaderMode.edit
                        headerView.translatedEditText.setText(phrase.translateText)
                        headerView.originalEditText.setText(phrase.originalText)
                        // After 300ms, the original-text field takes focus and the soft keyboard
                        // is requested for it.
                        headerView.postDelayed({
                            headerView.originalEditText.requestFocus()
                            val imm =
                                this@PersonalDictFragment.requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                            imm!!.showSoftInput(headerView.originalEditText, InputMethodManager.SHOW_IMPLICIT)
                        }, 300L)
                    }
                    // The phrase leaves the local DB only when the server deletion reports
                    // success; a failed request leaves it unchanged.
                    4 -> {
                        // when a phrase is deleted
                        try {
                            val phrase = adapter.getDataInPosition(lastClickedItem - 1)
                            API.instance().deleteWord(phrase.phraseID ?: "").enqueue(object : Callback<Void> {
                                override fun onResponse(call: Call<Void>, response: Response<Void>) {
                                    if (response.isSuccessful) {
                                        DB.deletePersonalPhrase(phrase.phraseID ?: "")
                                    }
                                }

                                override fun onFailure(call: Call<Void>, t: Throwable) {

                                }
                            })
                        } catch (e: Exception) {
                        }
                        // Runs at once, without waiting for the request, and rebinds the current
                        // curPhrases without rereading DB.
                        updateState()
                    }
                }
            }
            show(this@PersonalDictFragment.requireActivity().supportFragmentManager, PhraseMenuDialog.TAG)
        }
    }

    /**
     * The header's add button is hidden while the keyboard is open and shown again when it closes.
     */
    fun onKeyboardShow() {
        headerView.hideAddButton()
    }

    fun onKeyboardHide() {
        headerView.showAddButton()
    }

    fun resetHeaderView() {
        headerView.originalEditText.setText("")
        headerView.translatedEditText.setText("")
    }

    /**
     * The localized placeholder holds both hints separated by "(#)": the part before it goes to
     * the original field and the part after it to the translated field. If there is no separator,
     * the translated hint stays unchanged.
     */
    fun updateHints() {
        val index =
            if (isFirstUpdate) {
                9
            } else {
                Random.nextInt(1, placeHolderPhrasesCount)
            }

        isFirstUpdate = false

        val hints = localized("UserWords_InputHeader_Placeholder_$index").split("(#)")

        if (hints.size > 0) {
            headerView.originalEditText.hint = hints[0]
        }
        if (hints.size > 1) {
            headerView.translatedEditText.hint = hints[1]
        }
    }

    /**
     * Does nothing if MainContainerFragment is not found under its tag.
     */
    fun stopKeyboardShowingHandler() {
        (activity?.supportFragmentManager?.findFragmentByTag(MainContainerFragment.TAG) as MainContainerFragment?)?.let {
            it.stopKeyboardShowingHandler()
        }
    }

    /**
     * Resumes the header and the adapter's speech listener each time the fragment comes back into
     * view.
     */
    override fun onResume() {
        super.onResume()
        headerView.resume()
        adapter.initTextSpeakerListener()
        // Each resume replaces the DB update callback, so any later DB change reloads this list
        // until another fragment replaces it or this view is destroyed.
        DB.updateCallBack = {
            curPhrases = DB.getAllPersonalPhrases()
            updateState()
        }
        // Keeps a reference to the installed callback so onDestroyView can tell whether another
        // fragment has replaced it.
        dbUpdateCallBack = DB.updateCallBack
    }

    private var dbUpdateCallBack: (() -> Unit)? = null

    override fun onDestroyView() {
        super.onDestroyView()
        // A DB change must not reach this fragment once its view is gone.
        if (DB.updateCallBack === dbUpdateCallBack) DB.updateCallBack = null
    }

    /**
     * Stops any speech in progress and pauses the header and the adapter while the fragment is not
     * visible.
     */
    override fun onPause() {
        super.onPause()
        headerView.pause()
        TextSpeaker.stop()
        adapter.onPause()
    }

    override fun scrollToTop() {
        recyclerView.scrollToPosition(0)
    }

    /**
     * The header overlays the list, so the list's top padding is the header height plus 8dp, which
     * puts the first row below it.
     */
    val headerViewGlobalLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            recyclerView.setPadding(
                recyclerView.paddingLeft,
                headerView.height + Utils.dpToPx(8),
                recyclerView.paddingRight,
                recyclerView.paddingBottom
            )
            recyclerView.setMaskHoleHeight(headerView.headerHeight + Utils.dpToPx(10).toFloat())
        }
    }

    /**
     * Sum of dy in one steady scroll direction; totalScrollDistanceMax sets the 50dp threshold in
     * pixels for showing or hiding.
     */
    var totalScrollDistance = 0
    var totalScrollDistanceMax = Utils.dpToPx(50)
    /**
     * Set while a show or hide animation runs, so repeated calls during scrolling do not restart
     * it.
     */
    var isLearnWordsShowing = false
    var isLearnWordsHiding = false


    /**
     * The button becomes clickable as soon as the show animation starts; clearing
     * isLearnWordsShowing at the end lets a later call animate again.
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
        btnLearnWords.animate()?.apply {
            alpha(1f)
            translationY(0f)
            setInterpolator(DecelerateInterpolator())
            duration = 200
            withEndAction {
                this@PersonalDictFragment.isLearnWordsShowing = false
            }
        }
    }

    /**
     * Does not check shouldShowBtnLearnWords. Clickability is removed only when the fade ends, so
     * taps during the 200ms fade still open the cards.
     */
    fun hideLearnWordsButton() {
        if (isLearnWordsHiding) {
            return
        }
        isLearnWordsShowing = false
        isLearnWordsHiding = true
        btnLearnWords.clearAnimation()
        btnLearnWords.animate()?.apply {
            alpha(0f)
            translationY(Utils.dpToPx(25).toFloat())
            setInterpolator(DecelerateInterpolator())
            duration = 200
            withEndAction {
                this@PersonalDictFragment.isLearnWordsHiding = false
                this@PersonalDictFragment.btnLearnWords.isClickable = false
            }
        }
    }

    /**
     * Every updateState with phrases reruns this, so the button follows whether cards exist for
     * MyPushList.
     */
    fun checkLearnWordsButtonAvailability() {
        shouldShowBtnLearnWords = CardsDataManager.isCardsAvailable(CardsDataManager.DictType.MyPushList)
        if (shouldShowBtnLearnWords) {
            showLearnWordsButton()
        } else {
            hideLearnWordsButton()
        }
    }

    /**
     * Example with a threshold of 150px and steady down events of 40px: the first event resets the
     * total to 0 (prevDy was 0), the next four raise it to 160, and the sixth hides the button.
     * Any change of sign or a zero dy resets the total to 0.
     */
    fun checkLearnWordButton(dy: Int) {
        Log.v("learn_words_tag", "dy: $dy, prevDy: $prevDy, totalscrollDistance: $totalScrollDistance")
        if (prevDy > 0 && dy > 0) {
            //scrolling down
            val view = linearLayoutManager.findViewByPosition(1)
            // Down-scrolling counts only when position 1, the first phrase after the header, is
            // off screen or its top is above the list's top edge.
            if (view == null || view.y < 0) {
                //first item top visible part is invisible
                if (abs(totalScrollDistance) >= totalScrollDistanceMax) {
                    //go hide
                    hideLearnWordsButton()
                } else {
                    // The total is not reset after hiding, so further down events call
                    // hideLearnWordsButton again, which returns early while a hide is running.
                    totalScrollDistance += dy
                }
            }
        } else if (prevDy < 0 && dy < 0) {
            //scrolling up
            if (abs(totalScrollDistance) >= totalScrollDistanceMax) {
                //go show
                showLearnWordsButton()
            } else {
                // Up-scrolling adds negative dy, so the absolute value is compared; no first-item
                // check applies in this direction.
                totalScrollDistance += dy
            }
        } else {
            totalScrollDistance = 0
        }
        prevDy = dy
    }
}
