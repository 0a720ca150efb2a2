/*
 * A FrameLayout card that shows one original/translated pair, either as static text for playback
 * with coloured highlighting or as an editable input where the user types a word or phrase, gets a
 * server translation and saves it. In the editable form, the text watchers attached by resume()
 * and removed by pause() cap each field by wrapped line count, gate input on premium status,
 * switch the header between word and phrase mode, and debounce a translation request through the
 * view's handler into getWordTranslation. While that request runs, pulsing dots take the place of
 * the translation field. addPressed then sends an add or, in edit mode, an edit request and
 * mirrors a successful result into the local DB. For playback, setText stores the text, playText
 * speaks it with voiceLang, highLightRange colours one range and resetColor restores the plain
 * text.
 */
package com.branotor.branotor.View

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.text.Editable
import android.text.InputType
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible

import com.branotor.branotor.Activity.SubscriptionActivity
import com.branotor.branotor.AppConfig
import com.branotor.branotor.Common.localized
import com.branotor.branotor.DataBase.DB
import com.branotor.branotor.Models.Phrase
import com.branotor.branotor.Models.Requests.AddWordRequest
import com.branotor.branotor.Models.Requests.EditWordRequest
import com.branotor.branotor.Models.Responses.AddWordResponse
import com.branotor.branotor.Models.Responses.EditWordResponse
import com.branotor.branotor.Models.Responses.WordTranslationResponse
import com.branotor.branotor.R
import com.branotor.branotor.TextSpeaker
import com.branotor.branotor.Utils.Analytics.AmplitudeTypes
import com.branotor.branotor.Utils.Analytics.AnalyticUtils
import com.branotor.branotor.Utils.Networking.API
import com.branotor.branotor.Utils.Utils

import kotlin.math.roundToLong

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * All three constructors chain into the three-argument one, so init() runs exactly once whichever
 * is used, and the lateinit views are bound before any other method reads them.
 */
class PhraseView : FrameLayout {
    lateinit var originalTextView: TextView
    lateinit var translatedTextView: TextView

    lateinit var headerTextView: TextView
    lateinit var headerTextContainer: View
    lateinit var rootLt: View

    lateinit var additionalBg: View
    lateinit var secondLineContainer: View
    lateinit var dotsContainer: View

    lateinit var dot1: View
    lateinit var dot2: View
    lateinit var dot3: View

    lateinit var additionalBottomSpace: View
    lateinit var originalEditText: EditText
    lateinit var translatedEditText: EditText
    lateinit var errorFrame: View

    lateinit var btnAdd: TextView
    /**
     * Set before a network call in addPressed and cleared in every callback branch, so a second
     * tap or Done press cannot send a duplicate request; showAddButton also checks it.
     */
    var isAddInProgress = false

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    enum class PhraseHeaderMode {
        word, phrase, edit
    }

    /**
     * The setter writes btnAdd and the header, so it may only be assigned after init(). The
     * original watcher picks word or phrase from whether the text contains a space, but not while
     * in edit mode, so an edit keeps its header until a successful edit sets word again.
     */
    var mode: PhraseHeaderMode = PhraseHeaderMode.word
        set(value) {
            field = value
            when (value) {
                PhraseHeaderMode.word -> {
                    btnAdd.text = localized("UserWords_InputHeader_B_Add")
                    updateHeaderText(localized("UserWords_InputHeader_Word"))
                }

                PhraseHeaderMode.phrase -> {
                    btnAdd.text = localized("UserWords_InputHeader_B_Add")
                    updateHeaderText(localized("UserWords_InputHeader_Phrase"))
                }

                PhraseHeaderMode.edit -> {
                    btnAdd.text = localized("UserWords_InputHeader_B_Done")
                    updateHeaderText(localized("UserWords_InputHeader_Editing"))
                }
            }

        }

    /**
     * A null user status counts as not premium; an active demo day grants the same access as
     * premium.
     */
    fun isPremium(): Boolean {
        val currentUserStatus = AppConfig.currentUserStatus
        return currentUserStatus != null && (currentUserStatus.is_premium || currentUserStatus.demo_day_active)
    }

    /**
     * Last text that passed the line limit, restored when a change would overflow.
     */
    var previousTranslatedText: String = ""
    var translatedTextWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        // The ignore flag is needed because setText here fires this watcher again synchronously. A
        // non-premium user's input is wiped at once. Otherwise the field may hold at most 4
        // wrapped lines: a keystroke that wraps onto a fifth line is undone by restoring
        // previousTranslatedText and the saved cursor, and the card shakes.
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            if (translatedWatcherIgnore) {
                return
            }
            translatedWatcherIgnore = true
            if (!isPremium() && translatedEditText.text.isNotEmpty()) {
                translatedEditText.setText("")
                translatedWatcherIgnore = false
                return
            }

            val canAddSymbol = canAddSymbolToEditText(translatedEditText, 4)
            if (canAddSymbol) {
                previousTranslatedText = translatedEditText.text.toString()
                lastTranslatedSelection = translatedEditText.selectionStart
            } else {
                translatedEditText.setText(previousTranslatedText)
                translatedEditText.setSelection(lastTranslatedSelection)
                shakeView()
            }
            translatedWatcherIgnore = false
        }

        override fun afterTextChanged(s: Editable?) {
        }

    }

    // Input is rejected once the text wraps past the allowed number of lines
    fun canAddSymbolToEditText(editText: EditText, maxLinesCount: Int): Boolean {
        // Counts wrapped display lines from the TextView layout, not newline characters, so how
        // much text fits depends on the field width and text size.
        val layout = editText.layout
        val linesCount = layout.lineCount

        Log.v("lineCount", linesCount.toString())
        return linesCount <= maxLinesCount
    }

    /**
     * Fades the error frame in over 100 ms, shakes the whole card, and fades the frame out again
     * when the shake ends. The frame starts GONE from init(), so it must be made visible first.
     * Clearing the current animation restarts a shake that is already running.
     */
    fun shakeView() {
        if (errorFrame.visibility == View.GONE) {
            errorFrame.visibility = View.VISIBLE
        }
        errorFrame
            .apply {
                clearAnimation()
                animate().alpha(1f).setDuration(100L)
            }
        val shakeAnim = AnimationUtils.loadAnimation(context, R.anim.shake_anim)
        shakeAnim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
                errorFrame.animate().alpha(0f).setDuration(100L)
            }

            override fun onAnimationRepeat(animation: Animation?) {
            }
        })
        clearAnimation()
        startAnimation(shakeAnim)
    }

    var previousOriginalText = ""
    var originalTextWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            Log.v("a", "a")
        }

        // The translation field's clickability and focusability follow whether the original is
        // empty. This happens before the ignore check, so it also applies to changes this watcher
        // makes itself. After that come the premium wipe, empty handling, a 3-line limit, and then
        // mode, loading dots and debounce.
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            if (originalEditText.text.isEmpty()) {
                translatedEditText.isClickable = false
                translatedEditText.isFocusable = false
                translatedEditText.isFocusableInTouchMode = false
            } else {
                translatedEditText.isClickable = true
                translatedEditText.isFocusable = true
                translatedEditText.isFocusableInTouchMode = true
            }
            if (originalWatcherIgnore) {
                return
            }
            originalWatcherIgnore = true
            if (!isPremium() && originalEditText.text.isNotEmpty()) {
                originalEditText.setText("")
                originalWatcherIgnore = false
                return
            }

            // Emptying the original hides the add button. Outside edit mode it also clears the
            // translation, so a translation of old text is not left behind.
            if (s?.isEmpty() == true) {
                hideAddButton()
            }
            if (mode != PhraseHeaderMode.edit && s?.isEmpty() == true) {
                translatedEditText.setText("")
            }

            val canAddSymbol = canAddSymbolToEditText(originalEditText, 3)
            Log.v(
                "original_text",
                "canAddSymbol: $canAddSymbol\n" +
                    " previousText: $previousOriginalText\n" +
                    " current text: ${originalEditText.text}"
            )
            if (canAddSymbol) {
                previousOriginalText = originalEditText.text.toString()
                lastOriginalSelection = originalEditText.selectionStart
            } else {
                originalEditText.setText(previousOriginalText)
                originalEditText.setSelection(lastOriginalSelection);
                shakeView()
            }


            // Runs only for an accepted, non-empty change outside edit mode. For example, "good
            // morning" sets phrase mode and "hello" sets word mode. Each keystroke restarts the
            // 1000 ms timer, so typing "hello" quickly sends a single request after the last key.
            // Repeated calls to runLoadingAnimation return early while the dots are showing.
            if (canAddSymbol && s?.isNotEmpty() == true && mode != PhraseHeaderMode.edit) {
                if (s.contains(" ")) {
                    mode = PhraseHeaderMode.phrase
                } else {
                    mode = PhraseHeaderMode.word
                }
                runLoadingAnimation()

                // Debounce: request the translation only after typing pauses
                handler.removeCallbacksAndMessages(null)
                handler.postDelayed(getWordTranslation, 1000)
            }

            originalWatcherIgnore = false
        }

        override fun afterTextChanged(s: Editable?) {
            Log.v("a", "a")
        }

    }
    /**
     * Re-entrancy guards for the two watchers, plus the cursor positions restored when an
     * overflowing edit is undone.
     */
    var originalWatcherIgnore = false
    var translatedWatcherIgnore = false
    var lastOriginalSelection = 0
    var lastTranslatedSelection = 0

    /**
     * Clearing focus first makes the focus listener take its else branch with hasFocus false,
     * which drops the active background before the subscription screen opens with its demo-day
     * button hidden.
     */
    fun showSubscriptionActivity() {
        translatedEditText.clearFocus()
        originalEditText.clearFocus()
        context.startActivity(Intent(context, SubscriptionActivity::class.java).apply { putExtra(
            SubscriptionActivity.SHOW_DEMO_DAY_BUTTON, false) })
    }

    /**
     * Inflates item_phrase into this view and binds the children. While the view has no parent,
     * rootView is the view itself, so the rootView lookups find the inflated children too.
     */
    fun init() {
        FrameLayout.inflate(context, R.layout.item_phrase, this)
        originalTextView = findViewById(R.id.text_original)
        translatedTextView = findViewById(R.id.text_translated)

        headerTextView = findViewById(R.id.header_text_view)
        additionalBg = rootView.findViewById(R.id.additional_bg)
        headerTextContainer = rootView.findViewById(R.id.header_text_container)
        additionalBottomSpace = rootView.findViewById(R.id.additional_bottom_space)

        originalEditText = rootView.findViewById(R.id.edit_text_original)
        translatedEditText = rootView.findViewById(R.id.edit_text_translated)

        secondLineContainer = rootView.findViewById(R.id.second_line_container)

        dotsContainer = rootView.findViewById(R.id.dots_container)
        dot1 = rootView.findViewById(R.id.dot1)
        dot2 = rootView.findViewById(R.id.dot2)
        dot3 = rootView.findViewById(R.id.dot3)

        btnAdd = rootView.findViewById(R.id.add_button)
        errorFrame = rootView.findViewById(R.id.error_frame)
        // The error frame stays transparent and GONE until shakeView needs it.
        errorFrame.alpha = 0f
        errorFrame.visibility = View.GONE

        secondLineContainer.visibility = View.GONE

        btnAdd.text = localized("UserWords_InputHeader_B_Add")
        btnAdd.setOnClickListener {
            addPressed()
        }
        rootLt = findViewById(R.id.root_lt)

        // The card fills its parent's width and wraps its height.
        layoutParams = MarginLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        originalEditText.imeOptions = EditorInfo.IME_ACTION_DONE
        originalEditText.setRawInputType(InputType.TYPE_CLASS_TEXT)

        translatedEditText.imeOptions = EditorInfo.IME_ACTION_DONE
        translatedEditText.setRawInputType(InputType.TYPE_CLASS_TEXT)

        // The Done key adds only under the same conditions addPressed checks again. Returning true
        // consumes the action, so TextView's default Done handling, such as closing the keyboard,
        // does not run.
        val listener = TextView.OnEditorActionListener { textView, id, keyEvent ->
            if (id == EditorInfo.IME_ACTION_DONE) {
                if (originalEditText.text.isNotEmpty() && translatedEditText.isVisible && translatedEditText.text.isNotEmpty()) {
                    addPressed()
                }
            }
            return@OnEditorActionListener true
        }
        originalEditText.setOnEditorActionListener(listener)
        translatedEditText.setOnEditorActionListener(listener)

        // When either field gains focus without premium or demo day, the subscription screen opens
        // instead of the card being highlighted. Losing focus always reaches setIsActive(false).
        val premiumChecker = OnFocusChangeListener { view, hasFocus ->
            if (AppConfig.currentUserStatus?.is_premium != true && hasFocus && AppConfig.currentUserStatus?.demo_day_active != true) {
                showSubscriptionActivity()
            } else {
                setIsActive(hasFocus)
            }
        }
        originalEditText.onFocusChangeListener = premiumChecker
        translatedEditText.onFocusChangeListener = premiumChecker
    }

    fun showLimitReachedDialog() {
        val builder = AlertDialog.Builder(context)

        builder.setTitle(localized("Common_Oops"))
        builder.setMessage(localized("UserWords_InputHeader_LimitAlert_Body"))

        builder.setPositiveButton(
            localized("Common_Ok")
        ) { dialog, _ -> dialog?.dismiss() }

        val dialog = builder.create()

        // The button colour is set in the show listener because that is when the dialog's buttons
        // are available.
        dialog.setOnShowListener {
            dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE)
                .setTextColor(Color.parseColor("#000000"))
        }

        dialog.show()
    }

    /**
     * Nothing happens unless both fields hold text, the translation field is visible, i.e. not
     * hidden behind the loading dots, and no add or edit is still in flight.
     */
    fun addPressed() {
        if (originalEditText.text.isNotEmpty() && translatedEditText.isVisible && translatedEditText.text.isNotEmpty() && !isAddInProgress) {
            isAddInProgress = true

            // The request takes the translation first and the original second. A body is present
            // only for a successful response. In that case the pair is stored with the server's
            // voiceLang and word_id, logged as a phrase or a word depending on whether it contains
            // a space, and both fields are cleared, which makes the original watcher hide the add
            // button. Focus returns to the original field either way.
            if (mode != PhraseHeaderMode.edit) {
                API.instance().addWord(
                    AddWordRequest(
                        translatedEditText.text.toString(), originalEditText.text.toString()
                    )
                ).enqueue(object : Callback<AddWordResponse> {
                    // On failure only the flag is reset; the text stays so the user can try again.
                    override fun onFailure(call: Call<AddWordResponse>, t: Throwable) {
                        isAddInProgress = false
                    }

                    override fun onResponse(
                        call: Call<AddWordResponse>, response: Response<AddWordResponse>
                    ) {
                        val body = response.body()
                        if (body != null) {
                            DB.insertPersonalPhrase(
                                originalEditText.text.toString(),
                                translatedEditText.text.toString(),
                                body.voiceLang,
                                body.word_id
                            )

                            if (originalEditText.text.contains(" ")) {
                                AnalyticUtils.logAmplitudeEvent(
                                    AmplitudeTypes.Event.added_new_content,
                                    hashMapOf(AmplitudeTypes.Param.type to "phrase")
                                )
                            } else {
                                AnalyticUtils.logAmplitudeEvent(
                                    AmplitudeTypes.Event.added_new_content,
                                    hashMapOf(AmplitudeTypes.Param.type to "word")
                                )
                            }

                            translatedEditText.setText("")
                            originalEditText.setText("")
                        }
                        originalEditText.requestFocus()
                        isAddInProgress = false
                    }

                })
            } else {
                // Uses editWordId, which the caller must set before switching to edit mode. A
                // successful edit updates the local row with the same id.
                API.instance().editWord(
                    EditWordRequest(
                        translatedEditText.text.toString(), originalEditText.text.toString(), editWordId
                    )
                ).enqueue(object : Callback<EditWordResponse> {
                    override fun onFailure(call: Call<EditWordResponse>, t: Throwable) {
                        isAddInProgress = false
                        t.printStackTrace()
                    }

                    override fun onResponse(
                        call: Call<EditWordResponse>, response: Response<EditWordResponse>
                    ) {
                        val body = response.body()
                        if (body != null) {
                            DB.updatePersonalPhrase(
                                originalEditText.text.toString(),
                                translatedEditText.text.toString(),
                                body.voiceLang,
                                editWordId
                            )
                            // The fields are cleared while the mode is still edit, so the watcher
                            // neither clears the translation nor picks a mode for these changes.
                            // Word mode is then restored explicitly.
                            translatedEditText.setText("")
                            originalEditText.setText("")

                            mode =
                                PhraseHeaderMode.word
                        }
                        isAddInProgress = false
                    }

                })
            }
        }
    }

    /**
     * Clears focus from both fields, then shows the button only when there is original text and no
     * request is in flight.
     */
    fun showAddButton() {
        originalEditText.clearFocus()
        translatedEditText.clearFocus()
        if (originalEditText.text.isNotEmpty() && !isAddInProgress) {
            btnAdd.visibility = View.VISIBLE
        }
    }

    fun hideAddButton() {
        btnAdd.visibility = View.GONE
    }

    /**
     * Stays 0 until the header container has been laid out.
     */
    val headerHeight: Int
        get() = headerTextContainer.height

    /**
     * Runs on the view's handler after the debounce. If the user erased the original during the
     * pause, it only stops the dots. The request carries the original text plus the translation
     * and learning language codes of the current pair.
     */
    var getWordTranslation: Runnable = Runnable {
        if (originalEditText.text.isEmpty()) {
            cancelLoadingAnimation()
            return@Runnable
        }
        val currentLanguagePair = AppConfig.currentLanguagePair
        API.instance().getWordTranslation(
            originalEditText.text.toString(),
            currentLanguagePair.translationLanguage.code.name,
            currentLanguagePair.learningLanguage.code.name
        ).enqueue(object : Callback<WordTranslationResponse> {
            // On failure the dots stop and the translation field reappears with whatever text it
            // had.
            override fun onFailure(call: Call<WordTranslationResponse>, t: Throwable) {
                translatedEditText.post {
                    cancelLoadingAnimation()
                }
            }

            override fun onResponse(
                call: Call<WordTranslationResponse>,
                response: Response<WordTranslationResponse>
            ) {
                // 429: the translation limit has been reached
                if (response.code() == 429) {
                    // The dialog and the limited placeholder are shown only on the first 429; any
                    // other response clears the flag, so a later 429 shows them again. The loading
                    // dots stop on every 429.
                    if (!AppConfig.wasTranslationLimitReached) {
                        AppConfig.wasTranslationLimitReached = true
                        translatedEditText.hint =
                            localized("UserWords_InputHeader_Placeholder_Limited")
                        translatedEditText.setText("")

                        showLimitReachedDialog()
                    }
                    cancelLoadingAnimation()
                } else {

                    AppConfig.wasTranslationLimitReached = false
                    translatedEditText.post {
                        // A response without a body leaves the field empty for the user's own
                        // translation.
                        translatedEditText.setText(response.body()?.translation ?: "")
                        cancelLoadingAnimation()
                    }
                }
            }

        })
    }

    /**
     * The editable type turns the card into the input form: the edit texts are shown, the static
     * texts are hidden, and the dots container is INVISIBLE so it keeps its space. The translation
     * field starts non-clickable and non-focusable; the original watcher turns it back on once the
     * original has text. Any other type shows the original as static text and hides the second
     * line.
     */
    fun setType(type: Phrase.PhraseType) {
        if (type == Phrase.PhraseType.editable) {
            originalEditText.visibility = View.VISIBLE
            originalTextView.visibility = View.GONE

            dotsContainer.visibility = View.INVISIBLE
            translatedEditText.visibility = View.VISIBLE

            secondLineContainer.visibility = View.VISIBLE

            translatedTextView.visibility = View.GONE
            translatedEditText.setText("")

            // A tap on the card does anything only while the original is empty. Non-premium users
            // are sent to the subscription screen; others get the keyboard on the original field.
            rootLt.setOnClickListener {
                if (originalEditText.text.isEmpty()) {
                    if (AppConfig.currentUserStatus?.is_premium != true && AppConfig.currentUserStatus?.demo_day_active != true) {
                        showSubscriptionActivity()
                        return@setOnClickListener
                    }

                    Utils.showKeyboard(context, originalEditText)
                }
            }

            // Tapping the translation while the original is empty opens the keyboard on the
            // original field instead, so the fields are filled in order.
            translatedEditText.setOnClickListener {
                if (AppConfig.currentUserStatus?.is_premium != true && AppConfig.currentUserStatus?.demo_day_active != true) {
                    showSubscriptionActivity()
                } else if (originalEditText.text.isEmpty()) {
                    Utils.showKeyboard(context, originalEditText)
                } else {
                    Utils.showKeyboard(context, translatedEditText)
                }
            }

            originalEditText.setOnClickListener {
                if (AppConfig.currentUserStatus?.is_premium != true && AppConfig.currentUserStatus?.demo_day_active != true) {
                    showSubscriptionActivity()
                } else {
                    originalEditText.requestFocus()
                }
            }

            translatedEditText.isClickable = false
            translatedEditText.isFocusable = false
        } else {
            originalEditText.visibility = View.GONE
            originalTextView.visibility = View.VISIBLE

            translatedEditText.visibility = View.VISIBLE
            secondLineContainer.visibility = View.GONE
        }
    }

    /**
     * The dots pulse between alpha 0.2 at scale 0.9 and alpha 1 at scale 1.1, with each half-cycle
     * lasting 501 ms.
     */
    val dotDestAlpha = 1f
    val dotDestScale = 1.1f
    val dotInitAlpha = 0.2f
    val dotInitScale = 0.9f
    val animationDuration = 501L

    /**
     * Returns at once while the dots are visible, so repeated keystrokes do not start new
     * animation chains. The field is made INVISIBLE rather than GONE, so the layout does not jump.
     */
    fun runLoadingAnimation() {
        if (dotsContainer.visibility == View.VISIBLE) {
            return
        }
        translatedEditText.visibility = View.INVISIBLE
        dotsContainer.visibility = View.VISIBLE

        // The dots start a third of a cycle apart so they pulse in sequence
        dot1.alpha = dotDestAlpha
        dot1.scaleX = dotDestScale
        dot1.scaleY = dotDestScale

        animateDot(dot1)
        // dot2 starts a third of the way up: alpha 0.2 + 0.8/3 ≈ 0.47 and scale 0.9 + 0.2/3 ≈
        // 0.97. It reaches the peak in 2/3 of 501 ms, which rounds to 334 ms, and then loops like
        // dot1.
        dot2.alpha = dotInitAlpha + (dotDestAlpha - dotInitAlpha) * (1f / 3f)
        dot2.scaleX = dotInitScale + (dotDestScale - dotInitScale) * (1f / 3f)
        dot2.scaleY = dotInitScale + (dotDestScale - dotInitScale) * (1f / 3f)

        dot2.animate()
            .alpha(dotDestAlpha)
            .scaleX(dotDestScale)
            .scaleY(dotDestScale)
            .setDuration((animationDuration * (2f / 3f)).roundToLong())
            .withEndAction {
                animateDot(dot2)
            }

        // dot3 starts two thirds of the way up, at alpha ≈ 0.73 and scale ≈ 1.03. It falls to the
        // low in 501/3 ≈ 167 ms, rises over 501 ms, and then loops.
        dot3.alpha = dotInitAlpha + (dotDestAlpha - dotInitAlpha) * (2f / 3f)
        dot3.scaleX = dotInitScale + (dotDestScale - dotInitScale) * (2f / 3f)
        dot3.scaleY = dotInitScale + (dotDestScale - dotInitScale) * (2f / 3f)

        dot3.animate()
            .alpha(dotInitAlpha)
            .scaleX(dotInitScale)
            .scaleY(dotInitScale)
            .setDuration((animationDuration.toFloat() / 3f).roundToLong())
            .withEndAction {
                dot3.animate()
                    .alpha(dotDestAlpha)
                    .scaleX(dotDestScale)
                    .scaleY(dotDestScale)
                    .setDuration(animationDuration)
                    .withEndAction {
                        animateDot(dot3)
                    }
            }
    }

    /**
     * Swaps visibility back: the translation field is shown and the dots are hidden. Once the dots
     * are no longer visible, the next runLoadingAnimation passes its guard again.
     */
    fun cancelLoadingAnimation() {
        translatedEditText.visibility = View.VISIBLE
        dotsContainer.visibility = View.INVISIBLE
        dot1.clearAnimation()
        dot2.clearAnimation()
        dot3.clearAnimation()
    }

    /**
     * One full cycle takes 1002 ms: down to the low over 501 ms, back up over 501 ms. The end
     * action then calls this method again.
     */
    fun animateDot(dot: View) {
        dot.animate()
            .alpha(dotInitAlpha)
            .scaleX(dotInitScale)
            .scaleY(dotInitScale)
            .setDuration(animationDuration)
            .withEndAction {
                dot.animate()
                    .alpha(dotDestAlpha)
                    .scaleX(dotDestScale)
                    .scaleY(dotDestScale)
                    .setDuration(animationDuration)
                    .withEndAction {
                        animateDot(dot)
                    }
            }
    }

    /**
     * Plain text kept for speech and for resetColor, which restores it after highlighting.
     */
    private var originalText: String = ""
    private var translatedText: String = ""

    var voiceLang: String = ""

    /**
     * A null header hides the header view. spannableText is rebuilt from the new original, so
     * highlight ranges index into this text.
     */
    fun setText(originalText: String, translatedText: String, headerText: String?) {
        if (headerText == null) {
            headerTextView.visibility = View.GONE
        } else {
            headerTextView.visibility = View.VISIBLE
            headerTextView.text = headerText
        }

        this.originalText = originalText
        this.translatedText = translatedText

        spannableText = SpannableString(originalText)

        this.originalTextView.text = originalText
        this.translatedTextView.text = translatedText
    }

    fun updateHeaderText(text: String) {
        headerTextView.text = text
    }

    /**
     * Marks the card active and drops leftover spans before speaking. The regex removes every
     * character outside letters, marks, numbers, punctuation, separators, format and surrogate
     * categories and whitespace, so symbols such as "+" or "$" are not passed to the speaker.
     */
    fun playText() {
        setIsActive(true)
        spannableText.getSpans(0, spannableText.length, Any::class.java).forEach {
            spannableText.removeSpan(it)
        }
        TextSpeaker.speak(
            originalText.replace(
                "[^\\p{L}\\p{M}\\p{N}\\p{P}\\p{Z}\\p{Cf}\\p{Cs}\\s]".toRegex(), ""
            ), voiceLang
        )
    }

    var spannableText: SpannableString = SpannableString("")

    var highLightColor: HighLightColor = HighLightColor.yellow

    enum class HighLightColor(val color: Int) {
        yellow(Color.parseColor("#F6B928")), green(Color.parseColor("#1DB954")), red(Color.parseColor("#F63E28"))
    }

    /**
     * Posted to the view's thread, so it may be called from any thread. A range whose end is past
     * the text length is ignored. Old spans are removed first, so only one range is coloured, with
     * end exclusive: on "hello world", start 0 and end 5 colours "hello".
     */
    fun highLightRange(start: Int, end: Int) {
        originalTextView.post {
            if (spannableText.length >= end) {
                spannableText.getSpans(0, spannableText.length, Any::class.java).forEach {
                    spannableText.removeSpan(it)
                }
                spannableText.setSpan(
                    ForegroundColorSpan(highLightColor.color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )

                originalTextView.text = spannableText
            }
        }
    }

    /**
     * Runs directly on the main thread and posts otherwise. Showing the plain string removes the
     * highlight from the screen, while the spans remain on spannableText until the next playText
     * or highlight.
     */
    fun resetColor() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            setIsActive(false)
            originalTextView.text = originalText
        } else {
            originalTextView.post {
                setIsActive(false)
                originalTextView.text = originalText
            }
        }
    }

    /**
     * Always posts, even on the main thread, so the background change runs after the current work
     * on that thread.
     */
    fun setIsActive(isActive: Boolean) {
        if (isActive) {
            originalTextView.post {
                rootLt.setBackgroundResource(R.drawable.background_phrase_active)
            }
        } else {
            originalTextView.post {
                rootLt.setBackgroundResource(R.drawable.background_phrase)
            }
        }
    }

    fun removeTouchListener() {
        setOnTouchListener(null)
    }

    /**
     * Sent with the edit request and used as the local row id; it is read only in edit mode.
     */
    var editWordId = ""

    /**
     * A press scales the card to 95% over 200 ms, and release or cancel scales it back. Returning
     * false leaves the event unconsumed, so normal click handling still happens.
     */
    fun addTouchListener() {
        setOnTouchListener(object : OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                when (event?.action) {
                    MotionEvent.ACTION_DOWN -> {
                        rootLt.clearAnimation()
                        rootLt.animate().scaleX(0.95f).scaleY(0.95f).setDuration(200L)
                            .setInterpolator(DecelerateInterpolator())
                    }

                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        rootLt.clearAnimation()
                        rootLt.animate().scaleX(1f).scaleY(1f).setDuration(200L)
                            .setInterpolator(DecelerateInterpolator())
                    }

                }
                return false
            }
        })
    }

    /**
     * The watchers do nothing until resume() attaches them. Calling resume() twice without pause()
     * registers each watcher twice.
     */
    fun resume() {
        translatedEditText.addTextChangedListener(translatedTextWatcher)
        originalEditText.addTextChangedListener(originalTextWatcher)
    }

    fun pause() {
        translatedEditText.removeTextChangedListener(translatedTextWatcher)
        originalEditText.removeTextChangedListener(originalTextWatcher)
    }
}
