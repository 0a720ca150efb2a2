/*
 * Lets the user choose the translation language to pair with the learning language, previews
 * sample phrases for that pair, and saves the choice. onCreate reads the stored pair from
 * AppConfig, fills the labels and phrase list, and wires the base-language picker, whose callbacks
 * onItemClick and onDismiss change the local pair and turn the arrow. The start button copies the
 * local pair into AppConfig, sends it to the server, and puts the old pair back if that request
 * fails. On success it either returns RESULT_OK to a settings caller or opens MainActivity or
 * SubscriptionActivity, depending on premium status.
 */
package com.branotor.branotor.Activity

import android.app.Activity
import android.os.Bundle
import android.text.TextPaint
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout
import android.widget.TextView
import android.content.Intent

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.branotor.branotor.Adapter.ExamplePhrasesAdapter
import com.branotor.branotor.AppConfig
import com.branotor.branotor.Common.localized
import com.branotor.branotor.Manager.AuthSettingsManager
import com.branotor.branotor.Manager.ContentManager
import com.branotor.branotor.Models.Language
import com.branotor.branotor.Models.LanguagePair
import com.branotor.branotor.R
import com.branotor.branotor.TextSpeaker
import com.branotor.branotor.Utils.Analytics.AmplitudeTypes
import com.branotor.branotor.Utils.Analytics.AnalyticUtils
import com.branotor.branotor.Utils.Utils
import com.branotor.branotor.View.LanguagePickerDialog
import com.branotor.branotor.View.WhiteButton

/**
 * Shown picker dialogs report a chosen language through onItemClick and their closing through
 * onDismiss.
 */
class LanguagePairSelectActivity : BaseActivity(), LanguagePickerDialog.ItemClickListener, LanguagePickerDialog.LanguageDialogEventListener {

    lateinit var recyclerView: RecyclerView
    lateinit var adapter : ExamplePhrasesAdapter
    companion object {
        /**
         * Set to this instance in onCreate and cleared in onDestroy.
         */
        var staticLink: Activity? = null
        /**
         * Intent extra key; a missing extra reads as false, so the first-run flow is the default.
         */
        val IS_LAUNCHED_FROM_SETTINGS = "IS_LAUNCHED_FROM_SETTINGS"
    }

    var isLaunchedFromSettings = false

    lateinit var scrollView: View
    lateinit var rootLt : View

    lateinit var baseLanguageText : TextView
    lateinit var baseLanguageArrow : View
    lateinit var baseLanguageEmoji : TextView
    lateinit var learningLanguageText : TextView

    /**
     * The pair being edited here; AppConfig only receives it when the start button is pressed.
     */
    lateinit var currentLanguagePair: LanguagePair
    lateinit var btnStart : WhiteButton
    lateinit var baseLanguageContainer : View
    lateinit var baseLanguagePairBg : View

    lateinit var selectStudyingText: TextView
    lateinit var selectBasedText: TextView
    lateinit var selectExampleText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_language_pair_select)
        staticLink = this

        this.recyclerView = findViewById(R.id.recycler_view)
        this.rootLt = findViewById(R.id.root_lt)
        this.learningLanguageText = findViewById(R.id.text_learning_language)
        this.baseLanguageText = findViewById(R.id.text_base_language)
        this.baseLanguageArrow = findViewById(R.id.base_language_arrow)
        this.btnStart = findViewById(R.id.btn_start)
        this.baseLanguageEmoji = findViewById(R.id.base_language_emoji)
        this.baseLanguageContainer = findViewById(R.id.base_language_container)
        this.baseLanguagePairBg = findViewById(R.id.base_language_btn_bg)
        this.scrollView = findViewById(R.id.scroll_view)

        selectStudyingText = findViewById(R.id.select_studying_text)
        selectStudyingText.text = "LanguagePairSelect_Studying".localized()

        selectBasedText = findViewById(R.id.select_based_text)
        selectBasedText.text = "LanguagePairSelect_Based".localized()

        selectExampleText = findViewById(R.id.select_example_text)
        selectExampleText.text = "LanguagePairSelect_Example".localized()

        // Stays hidden until the base language label has been measured and sized for the first
        // time; setBaseLanguageText reveals it only when isFirstTime is true.
        rootLt.visibility = View.INVISIBLE
        isLaunchedFromSettings = intent.getBooleanExtra(IS_LAUNCHED_FROM_SETTINGS,false)

        // The top system inset becomes the scroll view's top padding, and the insets are returned
        // unconsumed.
        rootLt.setOnApplyWindowInsetsListener { v, insets ->
            scrollView.setPadding(0,insets.systemWindowInsetTop,0,0)
            insets
        }


        // The same button saves when opened from settings and starts studying otherwise, and its
        // success path branches on the same flag.
        if(isLaunchedFromSettings) {
            btnStart.setText("LanguagePairSelect_B_Save".localized())
        } else {
            btnStart.setText("LanguagePairSelect_B_Start".localized())
        }


        // AppConfig falls back to an inferred pair when none has been saved yet.
        currentLanguagePair = AppConfig.currentLanguagePair
        baseLanguageEmoji.text = currentLanguagePair.translationLanguage.flagEmoji()
        learningLanguageText.text = currentLanguagePair.learningLanguage.englishName
        setBaseLanguageText(currentLanguagePair.translationLanguage.name, isFirstTime = true)


        val phrases = ContentManager.samplePhrases(currentLanguagePair).toCollection(java.util.ArrayList())
        adapter = ExamplePhrasesAdapter(this, phrases)
        val layoutManager = LinearLayoutManager(this,LinearLayout.VERTICAL,false)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter

        // The first phrase plays automatically after 1.5 s, but only in the first-run flow.
        if(!isLaunchedFromSettings) {
            recyclerView.postDelayed({
                adapter.playPhraseAt(0, null)
            }, 1500)
        }

        // All rows from 0 to the phrase count animate in 300 ms after setup.
        recyclerView.postDelayed({
            adapter.animateRange(0, phrases.size)
        }, 300)

        // Default item animations are off, so row motion comes only from the adapter's
        // animateRange.
        recyclerView.itemAnimator = null

        setButtonTouchAlphaAnimation(baseLanguageContainer, baseLanguagePairBg)

        baseLanguageContainer.setOnClickListener {
            AnalyticUtils.logAmplitudeEvent(AmplitudeTypes.Event.press_second_language)

            baseLanguageArrow.clearAnimation()
            // The arrow stays turned 180 degrees while the picker is open, and onDismiss turns it
            // back to 0.
            baseLanguageArrow.animate().rotation(180f).setDuration(400).setInterpolator(DecelerateInterpolator())

            val pickerDialog = LanguagePickerDialog.newInstance()
            // The picker lists the pair's available translation languages and marks the current
            // one.
            pickerDialog.addItems(currentLanguagePair.availableTranslationLanguages, currentLanguagePair.translationLanguage)
            pickerDialog.show(supportFragmentManager, LanguagePickerDialog.TAG)
        }

        btnStart.setRootClickListener {

            // Kept for rollback on failure and as the old_language_pair value in the change event.
            val lastLangPair = AppConfig.currentLanguagePair
            // Assigned before the server request, which reads it; a failed request puts the
            // previous pair back.
            AppConfig.currentLanguagePair = currentLanguagePair

            btnStart.showLoading()

            AuthSettingsManager.sendLangPairAndDifficultyToServer { success ->
                btnStart.hideLoading()
                if(success) {
                    AnalyticUtils.setUserPropertiesAmplitude(hashMapOf("language_pair" to AppConfig.currentLanguagePair.codeForAnalytics))
                    if(isLaunchedFromSettings) {
                        AnalyticUtils.logAmplitudeEvent(AmplitudeTypes.Event.change_language_pair, hashMapOf(AmplitudeTypes.Param.old_language_pair to lastLangPair.codeForAnalytics, AmplitudeTypes.Param.new_language_pair to AppConfig.currentLanguagePair.codeForAnalytics))
                        setResult(Activity.RESULT_OK)
                        finish()
                    } else {
                        AnalyticUtils.logAmplitudeEvent(AmplitudeTypes.Event.press_start_studying, hashMapOf(AmplitudeTypes.Param.language_pair to AppConfig.currentLanguagePair.codeForAnalytics))
                        // A null user status counts as not premium, so such users go to
                        // SubscriptionActivity.
                        if(AppConfig.currentUserStatus?.is_premium == true) {
                            this.startActivity(Intent(this, MainActivity::class.java))
                        } else {
                            this.startActivity(Intent(this, SubscriptionActivity::class.java))
                        }
                    }
                } else {
                    // Only AppConfig is rolled back; the local currentLanguagePair keeps the new
                    // choice, so pressing again retries it.
                    AppConfig.currentLanguagePair = lastLangPair
                }
            }


        }


    }


    /**
     * Reloads sample phrases for currentLanguagePair, rebinds every row with notifyDataSetChanged,
     * then animates all rows in after 300 ms, as onCreate does.
     */
    fun changeLanguagePair() {
        val phrases = ContentManager.samplePhrases(currentLanguagePair).toCollection(java.util.ArrayList())
        adapter.items = phrases
        adapter.notifyDataSetChanged()
        recyclerView.postDelayed({
            adapter.animateRange(0, phrases.size)
        }, 300)
    }

    /**
     * Stops any phrase speech, including the delayed first playback if it already started, when
     * the screen leaves the foreground.
     */
    override fun onPause() {
        TextSpeaker.stop()
        super.onPause()
    }


    /**
     * Logs the choice to both analytics services, then rebuilds the pair and refreshes the label,
     * flag and phrases.
     */
    override fun onItemClick(item: Language) {
        AnalyticUtils.logAmplitudeEvent(AmplitudeTypes.Event.chose_second_language, hashMapOf(AmplitudeTypes.Param.language to item.code.name))
        AnalyticUtils.logFaceBookEvent("nativeLanguageSelected", hashMapOf("language" to item.code.name))


        setBaseLanguageText(item.name)
        // The new pair always has English as the learning language, whatever the previous pair
        // had; picking language X gives the pair (en, X).
        currentLanguagePair = LanguagePair(Language(Language.LanguageCode.en), item)
        baseLanguageEmoji.text = currentLanguagePair.translationLanguage.flagEmoji()
        changeLanguagePair()
    }

    /**
     * Fades the background to 0.25 alpha on press and back to 0.145 on release or cancel, over 200
     * ms each.
     */
    fun setButtonTouchAlphaAnimation(touchView: View, bgView: View) {
        touchView.isClickable = true
        touchView.isFocusable = true
        touchView.isFocusableInTouchMode = true
        touchView.setOnTouchListener(object: View.OnTouchListener{
            override fun onTouch(view: View?, event: MotionEvent?): Boolean {
                when(event?.action) {
                    MotionEvent.ACTION_DOWN -> {
                        bgView.clearAnimation()
                        bgView.animate().alpha(0.25f).setDuration(200).setInterpolator(DecelerateInterpolator())
                    }
                    MotionEvent.ACTION_CANCEL,
                    MotionEvent.ACTION_UP -> {
                        bgView.clearAnimation()
                        bgView.animate().alpha(0.145f).setDuration(200).setInterpolator(DecelerateInterpolator())
                    }
                }
                // Returning false leaves the event unconsumed, so the container's click listener
                // from onCreate still fires.
                return false
            }
        })
    }

    /**
     * Sizes the label to its text in two layout passes: first it stretches to MATCH_PARENT with 46
     * dp of right padding on the container and takes the new text, then, after layout, it is set
     * to the measured text width with the padding removed. The arrow stays hidden between the
     * passes.
     */
    fun setBaseLanguageText(text: String, isFirstTime: Boolean = false) {
        baseLanguageArrow.visibility = View.INVISIBLE
        baseLanguageText.post {
            val layoutParams = baseLanguageText.layoutParams
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            baseLanguageText.layoutParams = layoutParams

            baseLanguageContainer.setPadding(0,0, Utils.dpToPx(46),0)

            baseLanguageText.text = text
            baseLanguageText.post {
                val paint = TextPaint()
                paint.textSize = baseLanguageText.textSize
                // Width comes from a TextPaint that copies only the label's text size, measuring
                // the text now on the label.
                val width = paint.measureText(baseLanguageText.text.toString())
                baseLanguageContainer.setPadding(0,0,0,0)
                val layoutParams = baseLanguageText.layoutParams
                layoutParams.width = width.toInt()
                baseLanguageText.layoutParams = layoutParams
                baseLanguageArrow.visibility = View.VISIBLE
                // Only the call from onCreate passes true, so the root layout first appears once
                // the label has its final width.
                if(isFirstTime) {
                    rootLt.visibility = View.VISIBLE
                }
            }

        }

    }

    /**
     * Clearing staticLink here keeps it from holding a destroyed activity.
     */
    override fun onDestroy() {
        staticLink = null
        super.onDestroy()
    }

    /**
     * Dismissing without a new pick logs chose_second_language with no parameters; a pick is
     * logged with its language in onItemClick. Either way the arrow turns back to 0 degrees.
     */
    override fun onDismiss(isNewLanguagePicked: Boolean) {
        if(!isNewLanguagePicked) {
            AnalyticUtils.logAmplitudeEvent(AmplitudeTypes.Event.chose_second_language)
        }

        baseLanguageArrow.clearAnimation()
        baseLanguageArrow.animate().rotation(0f).setDuration(400).setInterpolator(DecelerateInterpolator())
    }
}
