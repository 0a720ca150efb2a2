/*
 * Runs a flashcard session: cards that CardsDataManager returns for the chosen dictionary type are
 * dealt into a SwipeFlingAdapterView. A right swipe or the remember button counts a card as known,
 * while a left swipe or the forgot button counts it as forgotten and keeps it for the next round.
 * When the deck empties, the forgotten cards become a new round with an animated round label; a
 * round that ends with nothing forgotten adds a congratulation fragment. Tapping a card flips it
 * between its two texts, and the language-pair selector inverts the adapter and the shown side of
 * the cards.
 */
package com.branotor.branotor.Activity

import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.children

import com.lorentzos.flingswipe.SwipeFlingAdapterView
import com.branotor.branotor.Adapter.CardsAdapter
import com.branotor.branotor.Fragment.CardsCongratulationFragment
import com.branotor.branotor.AppConfig
import com.branotor.branotor.Common.localized
import com.branotor.branotor.Manager.CardsDataManager
import com.branotor.branotor.R
import com.branotor.branotor.View.CardsSettingsDialog

import kotlin.math.abs

class CardsActivity : AppCompatActivity() {

    lateinit var swipeView : SwipeFlingAdapterView

    lateinit var btnForgot : View
    lateinit var btnRemember : View

    lateinit var roundText : TextView
    lateinit var roundTextSec : TextView
    lateinit var rememberCountText : TextView
    lateinit var forgotCountText : TextView

    lateinit var btnClose : View
    lateinit var btnSettings : View

    lateinit var topExtraSpace : View
    lateinit var languagePairSelector : View
    lateinit var languagePairSelectorImage : View
    lateinit var languagePairSelectorLearnLang : TextView
    lateinit var languagePairSelectorTranslationLang : TextView

    lateinit var roundTextContainer : View

    lateinit var rememberText : TextView
    lateinit var forgotText : TextView

    lateinit var adapter : CardsAdapter

    /**
     * Cards swiped left during the current round; they are moved back into itemsList when the deck
     * runs out and then cleared.
     */
    val forgotList = ArrayList<CardsAdapter.CardItem>()
    /**
     * The live deck, handed to CardsAdapter as the same list object, so edits here followed by
     * notifyDataSetChanged change the cards; index 0 is removed on every fling.
     */
    val itemsList = ArrayList<CardsAdapter.CardItem>()
    /**
     * Copy of the deck as loaded, used by reset() without loadNewWords to replay the same words.
     */
    val initialItemsList = ArrayList<CardsAdapter.CardItem>()

    /**
     * Shown in roundText; it grows by one per new round and returns to 1 in reset().
     */
    var currentRound = 1
    /**
     * Per-round tallies, zeroed whenever a new round starts or the session is reset.
     */
    var rememberCount = 0
    var forgotCount = 0

    /**
     * Set once the congratulation fragment has been added, so later empty-deck notices do not add
     * it again.
     */
    var isComplete = false

    var type : CardsDataManager.DictType = CardsDataManager.DictType.Regular

    /**
     * Brightens a pressed button to full opacity and fades it back to 0.6, the same resting alpha
     * as resetRememberForgetButtons, on release or cancel; returning false leaves the touch
     * unconsumed so the click listener still fires.
     */
    var alphaAnimationListener = { view: View, event: MotionEvent? ->
        when(event?.action) {
            MotionEvent.ACTION_DOWN -> {
                view.clearAnimation()
                view.animate().alpha(1f).setDuration(200).setInterpolator(DecelerateInterpolator())
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                view.clearAnimation()
                view.animate().alpha(0.6f).setDuration(200).setInterpolator(DecelerateInterpolator())
            }
        }
        false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cards)

        swipeView = findViewById(R.id.swipe_view)
        btnForgot = findViewById(R.id.btn_forgot)
        btnRemember = findViewById(R.id.btn_remember)
        roundText = findViewById(R.id.round_text)
        roundTextSec = findViewById(R.id.round_text_sec)
        rememberCountText = findViewById(R.id.remember_count_text)
        forgotCountText = findViewById(R.id.forgot_count_text)
        btnClose = findViewById(R.id.btn_close)
        btnSettings = findViewById(R.id.btn_settings)
        topExtraSpace = findViewById(R.id.top_extra_space)
        languagePairSelector = findViewById(R.id.language_pair_selector)
        languagePairSelectorLearnLang = findViewById(R.id.language_pair_selector_learn_lang)
        languagePairSelectorTranslationLang = findViewById(R.id.language_pair_selector_translation_lang)
        this.languagePairSelectorImage = findViewById(R.id.language_pair_selector_image)
        roundTextContainer = findViewById(R.id.round_text_container)
        rememberText = findViewById(R.id.remember_text)
        forgotText = findViewById(R.id.forgot_text)

        rememberText.text = localized("Cards_Know_It_Fixed")
        forgotText.text = localized("Cards_Forgot_Fixed")
        roundText.text = localized("Cards_Round") + " 1"

        // A missing extra (the !! throws) or a name that is not a DictType (valueOf throws) both
        // leave type at Regular.
        try {
            this.type = CardsDataManager.DictType.valueOf(intent.getStringExtra(DICT_TYPE)!!)
        }catch (ex : Exception) { }

        val pair = AppConfig.currentLanguagePair
        languagePairSelectorLearnLang.text = pair.learningLanguage.name
        languagePairSelectorTranslationLang.text = pair.translationLanguage.name

        languagePairSelector.setOnClickListener {
            switchLangPair()
        }

        // Sizes the spacer to the top system inset so content clears the status bar; the insets
        // are returned unchanged.
        this.topExtraSpace.setOnApplyWindowInsetsListener { view, windowInsets ->
            topExtraSpace.layoutParams.height = windowInsets.systemWindowInsetTop
            windowInsets
        }

        // The recent-words setting is captured before the dialog opens: restart replays the same
        // deck, while dismissal reloads words only if that setting changed meanwhile.
        btnSettings.setOnClickListener {
            val wasCardsIsRecentWords = AppConfig.cardsIsRecentWords
            val dialog = CardsSettingsDialog.newInstance()
            dialog.btnRestartListener = {
                reset()
            }
            dialog.dismissListener = {
                if(wasCardsIsRecentWords != AppConfig.cardsIsRecentWords) {
                    reset(true)
                }
            }
            dialog.show(supportFragmentManager, CardsSettingsDialog.getTAG())
        }

        // The buttons run the same exit as a swipe, left for forgot and right for remember, so
        // counting happens only in the fling listener.
        btnForgot.setOnClickListener {
            swipeView.topCardListener.selectLeft()
        }
        btnRemember.setOnClickListener {
            swipeView.topCardListener.selectRight()
        }
        btnClose.setOnClickListener {
            onBackPressed()
        }

        btnForgot.setOnTouchListener(alphaAnimationListener)
        btnRemember.setOnTouchListener(alphaAnimationListener)

        // The deck is loaded once here, and initialItemsList keeps a copy for restarts.
        itemsList.addAll(CardsDataManager.getPhrasesForDict(this.type))
        initialItemsList.addAll(itemsList)

        adapter = CardsAdapter(this, itemsList)
        swipeView.adapter = adapter
        swipeView.setFlingListener(object : SwipeFlingAdapterView.onFlingListener {
            // Called when the top card has left: drops it from the deck and restores the button
            // alphas that onScroll raised during the drag.
            override fun removeFirstObjectInAdapter() {
                itemsList.removeAt(0)
                adapter.notifyDataSetChanged()
                resetRememberForgetButtons()
            }

            override fun onLeftCardExit(dataObject: Any) {
                forgotCount++
                this@CardsActivity.forgotCountText.text = forgotCount.toString()
                // Forgotten cards are kept in swipe order and make up the next round's deck.
                forgotList.add(dataObject as CardsAdapter.CardItem)
            }

            override fun onRightCardExit(dataObject: Any) {
                rememberCount++
                this@CardsActivity.rememberCountText.text = rememberCount.toString()
            }

            override fun onAdapterAboutToEmpty(itemsInAdapter: Int) {
                // Once the session is complete, further empty notices are ignored.
                if(isComplete) return
                // Only when the last card is gone: forgotten cards start a new round; with none
                // left, the congratulation screen is shown.
                if(itemsInAdapter == 0) {
                    if(forgotList.size > 0) {
                        itemsList.addAll(forgotList)
                        forgotList.clear()
                        adapter.setInitialItemsCount(itemsList.size)
                        adapter.notifyDataSetChanged()
                        // This runs inside the swipe view's own layout, which ignores layout
                        // requests, so the new deck is laid out on the next pass.
                        swipeView.post { swipeView.requestLayout() }
                        currentRound++
                        roundTextContainer.layoutParams.height = roundTextContainer.height
                        roundTextSec.text = localized("Cards_Round") + " " + currentRound
                        roundTextSec.y = roundTextContainer.height.toFloat()
                        roundTextSec.alpha = 0f

                        roundText.animate().y(-roundTextContainer.height.toFloat()).alpha(0f).setDuration(300)
                        roundTextSec.animate().y(0f).alpha(1f).setDuration(300).withEndAction {
                            roundText.text = localized("Cards_Round") + " " + currentRound
                            roundText.y = 0f
                            roundText.alpha = 1f
                            roundTextSec.alpha = 0f
                        }

                        // The new deck grows from 1% to full size over 400 ms.
                        swipeView.scaleX = 0.01f
                        swipeView.scaleY = 0.01f
                        swipeView.animate().scaleX(1f).scaleY(1f).setDuration(400).setInterpolator(DecelerateInterpolator())
                        rememberCount = 0; rememberCountText.text = rememberCount.toString()
                        forgotCount = 0; forgotCountText.text = forgotCount.toString()
                    }else {
                        // Nothing forgotten in the last round: the session is complete.
                        isComplete = true
                        // The congratulation fragment is added over the whole content view.
                        supportFragmentManager.beginTransaction()
                            .add(android.R.id.content, CardsCongratulationFragment.newInstance(), CardsCongratulationFragment.TAG)
                            .commit()
                    }
                }
            }

            // The sign of scrollProgressPercent gives the drag direction: positive tints the card
            // overlay green and raises the remember button, negative tints it red and raises the
            // forgot button. Exactly zero resets both buttons. Any exception while building the
            // holder or tinting is swallowed.
            override fun onScroll(scrollProgressPercent: Float) {
                try {
                    val vh = CardsAdapter.ViewHolder(swipeView.selectedView)
                    if(scrollProgressPercent > 0) {
                        // mutate() keeps the color filter from reaching other drawables that share
                        // this background's state.
                        vh.backgroundOverlay.background.mutate().setColorFilter(Color.parseColor("#1DB954"), PorterDuff.Mode.SRC_IN)
                    }else {
                        vh.backgroundOverlay.background.mutate().setColorFilter(Color.parseColor("#F63E28"), PorterDuff.Mode.SRC_IN)
                    }
                    vh.backgroundOverlay.alpha = abs(scrollProgressPercent)
                    vh.rootContainer.clearAnimation()
                    vh.background.clearAnimation()

                    // Maps drag progress onto 0.6–1.0; for example, -0.5 gives the forgot button
                    // 0.6 + 0.5 × 0.4 = 0.8.
                    val alpha = 0.6f + abs(scrollProgressPercent) * 0.4f;
                    if(scrollProgressPercent < 0) {
                        btnForgot.alpha = alpha
                    }else if(scrollProgressPercent > 0) {
                        btnRemember.alpha = alpha
                    }else {
                        resetRememberForgetButtons()
                    }
                }catch (ex: Exception) { }
            }
        })
        // A tap disables the top card for the length of the flip; rotateCard re-enables it, and
        // switchLangPair checks this flag.
        swipeView.setOnItemClickListener(object : SwipeFlingAdapterView.OnItemClickListener {
            override fun onItemClicked(itemPosition: Int, dataObject: Any?) {
                Log.v("click_issue", "clicked at $itemPosition")
                val vh = CardsAdapter.ViewHolder(swipeView.selectedView)
                swipeView.selectedView.isEnabled = false
                rotateCard(vh)
            }
        })
    }

    /**
     * Rotates the selector arrow and toggles adapter.isInverted. Each child except the last is set
     * to the new side at once, and the last child (treated as the top card) is flipped with an
     * animation only if its visible side does not match the new mode.
     */
    fun switchLangPair() {
        val vh = swipeView.selectedView
        // A disabled top card means a flip is running, so the switch waits; with no card left
        // there is nothing to wait for.
        if(vh != null && !vh.isEnabled) return
        languagePairSelectorImage.clearAnimation()
        // The arrow turns to 180° when inversion is switched on and back to 0° when it is switched
        // off.
        if(adapter.isInverted) {
            languagePairSelectorImage.animate().rotation(0f).setDuration(300).setInterpolator(
                DecelerateInterpolator()
            )
        }else {
            languagePairSelectorImage.animate().rotation(180f).setDuration(300).setInterpolator(
                DecelerateInterpolator()
            )
        }
        adapter.isInverted = !adapter.isInverted
        adapter.notifyDataSetChanged()
        swipeView.children.forEachIndexed { index, view ->
            try {
                // Every child but the last is switched without animation.
                if(index != swipeView.childCount - 1) {
                    val vh = CardsAdapter.ViewHolder(view)
                    if (adapter.isInverted) {
                        vh.mainText.visibility = View.INVISIBLE
                        vh.mainTextSec.visibility = View.VISIBLE
                    } else {
                        vh.mainText.visibility = View.VISIBLE
                        vh.mainTextSec.visibility = View.INVISIBLE
                    }
                }
            }catch (ex : Exception) { }
        }
        try {
            val vh = CardsAdapter.ViewHolder(swipeView.getChildAt(swipeView.childCount - 1))
            // The top card needs a flip when the secondary text shows while not inverted, or is
            // hidden while inverted. For example, a card the user already tapped to its secondary
            // side, followed by a switch to inverted, matches neither case and is left as it is.
            if(((vh.mainTextSec.visibility == View.VISIBLE && !adapter.isInverted) ||
                        vh.mainTextSec.visibility == View.INVISIBLE && adapter.isInverted)) {
                swipeView.selectedView.isEnabled = false
                rotateCard(vh)
            }
        }catch (ex: Exception) { }
    }

    //region DICT_TYPE

    companion object {
        /**
         * Intent extra key whose value is the name of a CardsDataManager.DictType.
         */
        val DICT_TYPE = "DICT_TYPE"
    }

    //endregion

    //region Swipe View

    fun reset(loadNewWords : Boolean = false) {
        // Runs on the UI thread so callers off that thread can restart. It resets the round and
        // counters, drops the laid-out cards, and rebuilds the deck either from a fresh load or
        // from initialItemsList.
        runOnUiThread {
            currentRound = 1
            roundText.text = localized("Cards_Round") + " " + currentRound
            rememberCount = 0; rememberCountText.text = rememberCount.toString()
            forgotCount = 0; forgotCountText.text = forgotCount.toString()

            // Clears the views so the next layout deals the rebuilt deck from its first card.
            swipeView.reset()

            itemsList.clear()
            forgotList.clear()

            if(loadNewWords) {
                // A fresh load also replaces the saved copy, so later plain restarts replay the
                // new words.
                itemsList.addAll(CardsDataManager.getPhrasesForDict(this@CardsActivity.type))
                initialItemsList.clear()
                initialItemsList.addAll(itemsList)
            }else {
                itemsList.addAll(initialItemsList)
            }

            adapter.setInitialItemsCount(initialItemsList.size)
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Turns the card edge-on to 90°, swaps which text is visible, jumps to -90° and turns back to
     * 0°, so the second half continues in the same direction. Each half lasts
     * cardRotationDuration, 200 ms in total, and the end re-enables whatever view the swipe view
     * has selected at that moment.
     */
    fun rotateCard(vh : CardsAdapter.ViewHolder) {
        vh.rootView.animate().rotationY(90f).setDuration(cardRotationDuration).setInterpolator(
            LinearInterpolator()
        ).withEndAction {
            this.runOnUiThread {
                if (vh.mainText.visibility == View.VISIBLE) {
                    vh.mainText.visibility = View.INVISIBLE
                    vh.mainTextSec.visibility = View.VISIBLE
                } else {
                    vh.mainText.visibility = View.VISIBLE
                    vh.mainTextSec.visibility = View.INVISIBLE
                }
            }

            vh.rootView.rotationY = -90f
            vh.rootView.animate().setInterpolator(
                LinearInterpolator()
            ).rotationY(0f).setDuration(cardRotationDuration).withEndAction {
                swipeView.selectedView.isEnabled = true
            }
        }
    }

    //endregion

    //region Buttons

    fun resetRememberForgetButtons() {
        // Both buttons return to the 0.6 resting alpha that alphaAnimationListener also uses.
        btnForgot.alpha = 0.6f
        btnRemember.alpha = 0.6f
    }

    //endregion

    //region Consts

    val cardRotationDuration = 100L

    //endregion

}

/**
 * Drops the laid-out cards, so that the next layout deals the deck again from its first card.
 */
private fun SwipeFlingAdapterView.reset() = removeAllViewsInLayout()
