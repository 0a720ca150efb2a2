/*
 * Builds the settings screen: it binds and localizes the views, wires the row buttons, and drives
 * a time picker that edits the notification window held in currentNotificationsPeriod. Picker
 * moves are written into that period and re-rendered by handleTimePickerUpdate as start and end
 * labels plus a spelled-out duration; one second after a drag ends, sendUpdateRequestRunnable is
 * posted. The host calls visibilityChanged to fade the screen in and out, and the first showing
 * waits for layout to size the time labels to the clock image before revealing them. Level changes
 * return through the LevelPickerDialog callbacks and language pair changes through
 * onActivityResult, and both refresh the level label through setLevelText.
 */
package com.branotor.branotor.Fragment

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.SpannableString
import android.text.TextPaint
import android.text.format.DateFormat
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.appsci.sleep.timepicker.SleepTimePicker
import com.onesignal.OneSignal
import com.branotor.branotor.Activity.LanguagePairSelectActivity
import com.branotor.branotor.Activity.MainActivity
import com.branotor.branotor.AppConfig
import com.branotor.branotor.Common.EmailIntentBuilder
import com.branotor.branotor.Common.MonospaceSpanForTimeString
import com.branotor.branotor.Common.localized
import com.branotor.branotor.DataBase.DB
import com.branotor.branotor.Interface.IMainFragment
import com.branotor.branotor.Manager.AuthSettingsManager
import com.branotor.branotor.Manager.ContentManager
import com.branotor.branotor.Models.DifficultyLevel
import com.branotor.branotor.Models.LanguagePair
import com.branotor.branotor.Models.NotificationActiveDaysModel
import com.branotor.branotor.Models.NotificationsPeriod
import com.branotor.branotor.R
import com.branotor.branotor.Utils.Analytics.AmplitudeTypes
import com.branotor.branotor.Utils.Analytics.AnalyticUtils
import com.branotor.branotor.Utils.Utils
import com.branotor.branotor.View.LevelPickerDialog
import com.branotor.branotor.View.MoreSettingsDialog
import com.branotor.branotor.BranoTor

import java.util.Calendar
import java.util.TimeZone

import kotlin.math.roundToInt

import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.Period
import org.joda.time.format.PeriodFormat
import org.joda.time.format.PeriodFormatter
import org.threeten.bp.Duration
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.LocalTime

/**
 * Implements IMainFragment so the host can report when the screen is shown or hidden, and both
 * LevelPickerDialog listener interfaces so the level dialog can report picks and dismissal back
 * here.
 */
class SettingsFragment : Fragment(), IMainFragment, LevelPickerDialog.LevelDialogEventListener, LevelPickerDialog.ItemClickListener {
    /**
     * Gates the one-time text sizing and reveal in visibilityChanged; it is cleared on the first
     * visible call.
     */
    var isFirstTimeVisible: Boolean = true
    /**
     * Taken from AppConfig when the fragment is constructed; handleTimePickerUpdate writes new
     * start and end times into this object's fields instead of replacing it.
     */
    var currentNotificationsPeriod: NotificationsPeriod = AppConfig.currentNotificationsPeriod

    // Interface
    lateinit var rootView: View
    lateinit var rootLt: View
    lateinit var levelBtn: View
    lateinit var levelText: TextView
    lateinit var timePicker: SleepTimePicker
    lateinit var clockImage: ImageView
    lateinit var fromTimeText: TextView
    lateinit var fromTimeTextAmPm: TextView
    lateinit var toTimeText: TextView
    lateinit var toTimeTextAmPm: TextView
    lateinit var contentContainer: View
    lateinit var durationText: TextView

    lateinit var btnVoice: View
    lateinit var btnLanguagePair: View
    lateinit var btnNotifications: View
    lateinit var btnContactDeveloper: View
    lateinit var btnManageSubscription: View
    lateinit var btnResetProgress: View
    lateinit var btnShareApp: View
    lateinit var btnInstagram: View
    lateinit var btnTikTok: View
    lateinit var btnTelegram: View

    lateinit var monospaceSpanNumbers: MonospaceSpanForTimeString
    lateinit var monospaceSpanLetters: MonospaceSpanForTimeString
    lateinit var difficultyText: TextView
    lateinit var levelArrow: View
    lateinit var timerHint: TextView
    lateinit var hintScheduleNotifications: TextView
    lateinit var timerProgressBar: View
    lateinit var hintMore: TextView
    lateinit var btnInstagramBg: View
    lateinit var btnTikTokBg: View
    lateinit var btnTelegramBg: View
    lateinit var btnLanguagePairText: TextView
    lateinit var btnVoiceText: TextView
    lateinit var btnNotificationText: TextView
    lateinit var btnContactDeveloperText: TextView
    lateinit var btnResetProgressText: TextView
    lateinit var btnShareAppText: TextView
    lateinit var btnManageSubscriptionText: TextView
    lateinit var btnLanguagePairBg: View
    lateinit var btnNotificationsBg: View
    lateinit var btnContactDeveloperBg: View
    lateinit var btnResetProgressBg: View
    lateinit var btnShareAppBg: View
    lateinit var btnManageSubscriptionBg: View
    lateinit var btnVoiceBg: View
    lateinit var levelBg: View
    lateinit var btnVoiceValue: TextView
    lateinit var btnNotificationsValue: TextView
    lateinit var btnLanguagePairValue: TextView

    val greetingPhrases = arrayOf(
            "Hi polyglot!",
            "Hello student!")

    /**
     * Receives this fragment when built; it is only posted from the picker touch listener, after a
     * drag ends.
     */
    var sendUpdateRequestRunnable: Runnable = SendUpdateRequestRunnable(this)
    var moreSettingsDialog: MoreSettingsDialog? = null

    /**
     * Every lateinit view field is assigned here, so any method that touches them
     * (handleTimePickerUpdate, setLevelText, the update*Value methods) must not run before this
     * returns.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_settings, container, false)
        rootLt = rootView.findViewById(R.id.root_lt)
        levelText = rootView.findViewById(R.id.level_text)
        levelArrow = rootView.findViewById(R.id.level_arrow)
        levelBtn = rootView.findViewById(R.id.level_btn)
        timePicker = rootView.findViewById(R.id.timePicker)
        fromTimeText = rootView.findViewById(R.id.from_time_text)
        toTimeText = rootView.findViewById(R.id.to_time_text)
        fromTimeTextAmPm = rootView.findViewById(R.id.from_time_text_ampm)
        toTimeTextAmPm = rootView.findViewById(R.id.to_time_text_ampm)
        clockImage = rootView.findViewById(R.id.clock_image)
        contentContainer = rootView.findViewById(R.id.content_container)
        durationText = rootView.findViewById(R.id.duration_text)
        levelBg = rootView.findViewById(R.id.level_bg)

        btnResetProgressText = rootView.findViewById(R.id.btn_reset_progress_text)
        btnResetProgressText.text = localized("Settings_Item_ResetProgress")

        btnManageSubscriptionText = rootView.findViewById(R.id.btn_manage_subscription_text)
        btnManageSubscriptionText.text = localized("Settings_Item_ManageSubscription")

        btnContactDeveloperText = rootView.findViewById(R.id.btn_contact_developer_text)
        btnContactDeveloperText.text = localized("Settings_Item_Contact")

        btnLanguagePairText = rootView.findViewById(R.id.btn_lang_pair_text)
        btnLanguagePairText.text = localized("Settings_Item_LanguagePair")

        btnVoiceText = rootView.findViewById(R.id.btn_voice_text)
        btnVoiceText.text = localized("Settings_Item_Voice")

        btnNotificationText = rootView.findViewById(R.id.btn_notifications_text)
        btnNotificationText.text = localized("Settings_Item_NotificationsDays")

        difficultyText = rootView.findViewById(R.id.difficulty_text)
        difficultyText.text = localized("Settings_Hint_Difficulty")

        timerHint = rootView.findViewById(R.id.timer_hint)
        timerHint.text = localized("Settings_Hint_Time")

        hintScheduleNotifications = rootView.findViewById(R.id.hint_schedule_notifications)
        hintScheduleNotifications.text = localized("Settings_Hint_Schedule_Notifications")

        btnShareAppText = rootView.findViewById(R.id.btn_share_app_text)
        btnShareAppText.text = localized("Settings_Hint_Share_App")

        timerProgressBar = rootView.findViewById(R.id.timer_progressbar)
        timerProgressBar.visibility = View.GONE

        hintMore = rootView.findViewById(R.id.hint_more)
        hintMore.text = localized("Settings_Hint_More")

        btnLanguagePair = rootView.findViewById(R.id.btn_lang_pair)
        btnNotifications = rootView.findViewById(R.id.btn_notifications)
        btnVoice = rootView.findViewById(R.id.btn_voice)
        btnContactDeveloper = rootView.findViewById(R.id.btn_contact_developer)
        btnManageSubscription = rootView.findViewById(R.id.btn_manage_subscription)
        btnResetProgress = rootView.findViewById(R.id.btn_reset_progress)
        btnShareApp = rootView.findViewById(R.id.btn_share_app)
        btnInstagram = rootView.findViewById(R.id.btn_inst)
        btnTikTok = rootView.findViewById(R.id.btn_tik_tok)
        btnTelegram = rootView.findViewById(R.id.btn_telegram)

        btnLanguagePairBg = rootView.findViewById(R.id.btn_lang_pair_bg)
        btnNotificationsBg = rootView.findViewById(R.id.btn_notifications_bg)
        btnVoiceBg = rootView.findViewById(R.id.btn_voice_bg)
        btnContactDeveloperBg = rootView.findViewById(R.id.btn_contact_developer_bg)
        btnManageSubscriptionBg = rootView.findViewById(R.id.btn_manage_subscription_bg)
        btnResetProgressBg = rootView.findViewById(R.id.btn_reset_progress_bg)
        btnShareAppBg = rootView.findViewById(R.id.btn_share_app_bg)
        btnInstagramBg = rootView.findViewById(R.id.btn_inst_bg)
        btnTikTokBg = rootView.findViewById(R.id.btn_tik_tok_bg)
        btnTelegramBg = rootView.findViewById(R.id.btn_telegram_bg)

        btnLanguagePairValue = rootView.findViewById(R.id.btn_lang_pair_value_text)
        btnNotificationsValue = rootView.findViewById(R.id.btn_notifications_value_text)
        btnVoiceValue = rootView.findViewById(R.id.btn_voice_value_text)

        // Each tappable row is paired with its own background view, which is handed to the touch
        // listener; the level row is paired further down.
        setButtonTouchAlphaAnimation(btnLanguagePair, btnLanguagePairBg)
        setButtonTouchAlphaAnimation(btnNotifications, btnNotificationsBg)
        setButtonTouchAlphaAnimation(btnVoice, btnVoiceBg)
        setButtonTouchAlphaAnimation(btnContactDeveloper, btnContactDeveloperBg)
        setButtonTouchAlphaAnimation(btnManageSubscription, btnManageSubscriptionBg)
        setButtonTouchAlphaAnimation(btnResetProgress, btnResetProgressBg)
        setButtonTouchAlphaAnimation(btnShareApp, btnShareAppBg)
        setButtonTouchAlphaAnimation(btnInstagram, btnInstagramBg)
        setButtonTouchAlphaAnimation(btnTikTok, btnTikTokBg)
        setButtonTouchAlphaAnimation(btnTelegram, btnTelegramBg)

        updateLangPairValue()
        updateNotificationDaysValue()

        // With the voice row hidden, the notifications row is given the bottom-block background
        // drawable.
        btnVoice.visibility = View.GONE
        btnNotificationsBg.setBackgroundResource(R.drawable.background_settings_block_bottom)

        btnManageSubscription.setOnClickListener { openSubscriptionSettings() }
        btnLanguagePair.setOnClickListener { showLangSelectActivity() }
        btnNotifications.setOnClickListener { changeNotificationDaysSettings() }
        btnResetProgress.setOnClickListener { resetProgress() }

        btnContactDeveloper.setOnClickListener {
            // copy the device id to the clipboard before opening the mail app
            val clipboard = requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
            val clip = ClipData.newPlainText("BranoTor", AppConfig.deviceId ?: "no_id")
            // getSystemService can return null, so the copy is skipped in that case, but the mail
            // app still opens.
            clipboard?.setPrimaryClip(clip)
            openMailApp()
        }

        btnShareApp.setOnClickListener {
            AnalyticUtils.logAmplitudeEvent(AmplitudeTypes.Event.ShareApp)

            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/plain"
            shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.branotor.branotor")
            // The chooser is given an empty title and sends the store page link as plain text.
            startActivity(Intent.createChooser(shareIntent, ""))
        }

        btnInstagram.setOnClickListener { openInstagramDeepLink() }
        btnTelegram.setOnClickListener { openTelegramLink() }
        btnTikTok.setOnClickListener { openTikTokLink() }

        // Two span instances are kept: the digit span for the hour and minute text, told to ignore
        // the colon, and the letter span for the AM/PM suffix.
        monospaceSpanNumbers = MonospaceSpanForTimeString().apply {
            ignoreSymbol = ":"
            isNumbers = true
        }

        monospaceSpanLetters = MonospaceSpanForTimeString().apply {
            ignoreSymbol = null
            isNumbers = false
        }

        // Starts fully transparent so the fade in visibilityChanged animates from 0 to 1.
        rootView.alpha = 0f

        // The first render passes no needUpdate flag, so showing the stored times does not write
        // them back into the period.
        timePicker.setTime(currentNotificationsPeriod.localTimeStart, currentNotificationsPeriod.localTimeEnd)
        handleTimePickerUpdate(timePicker.bedTime, timePicker.wakeTime)

        // Picker callbacks pass needUpdate = true, so every change while dragging updates
        // currentNotificationsPeriod before the labels are redrawn.
        timePicker.setListener { start, end ->
            handleTimePickerUpdate(start, end, true)
        }

        // the update request is sent one second after dragging stops
        val isDraggingHandler = Handler()
        // Captured by the touch lambda below and shared across its calls for the life of this
        // view.
        var isDragging = false
        timePicker.setTouchListener { event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                    Log.v("Timer_touch", "down or move. isTimerDragging = $isDragging")
                    isDragging = true
                    // Clearing the handler cancels a pending send, so touching again within a
                    // second restarts the wait; release at 0 s, touch at 0.5 s, release at 2 s
                    // posts one send that runs at 3 s.
                    isDraggingHandler.removeCallbacksAndMessages(null)
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    Log.v("Timer_touch", "up or cancel. isTimerDragging = $isDragging")
                    // Only an up or cancel that follows a down or move posts the send, so a stray
                    // up event on its own never triggers it.
                    if (isDragging) {
                        isDragging = false
                        isDraggingHandler.postDelayed(sendUpdateRequestRunnable, 1000)
                    }
                }
            }
        }

        setButtonTouchAlphaAnimation(levelBtn, levelBg)
        levelBtn.setOnClickListener {
            levelArrow.clearAnimation()
            // The arrow turns to 180 degrees while the dialog is open; onDismiss turns it back to
            // 0.
            levelArrow.animate().rotation(180f).setDuration(400).setInterpolator(DecelerateInterpolator())
            val dialog = LevelPickerDialog.newInstance().apply {
                levelDialogEventListener = this@SettingsFragment
                itemClickListener = this@SettingsFragment
            }
            val list = ArrayList<DifficultyLevel?>().apply {
                addAll(DifficultyLevel.getLevels(AppConfig.currentLanguagePair))
                // Inserts a null entry just before the last level, so levels [A, B, C] become [A,
                // B, null, C]; onItemClick ignores a null pick.
                add(size - 1, null)
            }

            dialog.addItems(list, AppConfig.currentDifficultyLevel)
            dialog.show(requireActivity().supportFragmentManager, LevelPickerDialog.TAG)
        }

        // The content and the time labels stay hidden until the first visibilityChanged sizes the
        // text; rootLt is revealed by setLevelText, the hour labels by the layout listener, and
        // the AM/PM labels by handleTimePickerUpdate.
        rootLt.visibility = View.INVISIBLE
        fromTimeText.visibility = View.INVISIBLE
        toTimeText.visibility = View.INVISIBLE
        fromTimeTextAmPm.visibility = View.INVISIBLE
        toTimeTextAmPm.visibility = View.INVISIBLE

        return rootView
    }

    /**
     * Makes the row clickable and focusable and gives ButtonTouchAlphaListener the background
     * view; any click listener set later still receives the clicks.
     */
    fun setButtonTouchAlphaAnimation(touchView: View, bgView: View) {
        touchView.isClickable = true
        touchView.isFocusable = true
        touchView.setOnTouchListener(ButtonTouchAlphaListener(bgView))
    }

    /**
     * Starts at initialTextSize in pixels and lowers it 1 px at a time until calculateTextWidth
     * fits within desiredWidth, then applies and returns that size; a 90 px start measuring 250 px
     * against a 200 px target keeps stepping down through 89, 88 and so on.
     */
    fun correctWidth(text: String, textView: TextView, desiredWidth: Int, initialTextSize: Float): Float {
        // A local var shadows the parameter so the size can be lowered inside the loop.
        var initialTextSize = initialTextSize
        val paint = Paint()
        paint.typeface = textView.typeface
        paint.textSize = initialTextSize

        var textWidth = calculateTextWidth(paint, text)

        while (textWidth > desiredWidth) {
            initialTextSize -= 1f
            paint.textSize = initialTextSize
            textView.text = text

            textWidth = calculateTextWidth(paint, text)
        }

        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, initialTextSize)

        return initialTextSize
    }

    /**
     * Estimates width as if the text were monospaced: every digit adds the digit width from
     * getMaxCharWidth, every letter adds the letter width, other characters such as spaces add
     * nothing, and one colon width plus 3 dp is added once at the end.
     */
    fun calculateTextWidth(paint: Paint, text: String): Int {
        val numbersCharWidth = MonospaceSpanForTimeString.getMaxCharWidth(paint, 0, text.length, true)
        val lettersCharWidth = MonospaceSpanForTimeString.getMaxCharWidth(paint, 0, text.length, false)
        val colonWidth =
                MonospaceSpanForTimeString.getCharWidth(paint, ":") + Utils.dpToPx(3)

        var textWidth = 0
        for (i in text.indices) {
            val character = text.get(i)
            if (Character.isDigit(character)) {
                textWidth += numbersCharWidth
            } else if (Character.isLetter(character)) {
                textWidth += lettersCharWidth
            }
        }
        // The colon allowance is added once whatever the text contains; "10:10 PM" counts 4 digit
        // widths, 2 letter widths and this one allowance.
        textWidth += colonWidth

        return textWidth
    }

    /**
     * Sets only the hour and minute on a Calendar for the current moment and formats it with the
     * device's short time format, so the result follows the user's 12- or 24-hour setting.
     */
    fun getFormattedTime(time: LocalTime): String {

        val calendar = Calendar.getInstance()
        calendar.set(Calendar.HOUR_OF_DAY, time.hour)
        calendar.set(Calendar.MINUTE, time.minute)

        val date = calendar.time

        return DateFormat.getTimeFormat(requireContext()).format(date)
    }

    /**
     * Splits each formatted time at its first space into the number part and the AM/PM part;
     * "10:30 PM" shows as "10:30" with "PM" in the suffix label, while a 24-hour "22:30" has no
     * space and its suffix label is hidden.
     */
    fun handleTimePickerUpdate(startTime: LocalTime, endTime: LocalTime, needUpdate: Boolean = false) {
        if (needUpdate) {
            currentNotificationsPeriod.localTimeStart = startTime
            currentNotificationsPeriod.localTimeEnd = endTime
        }

        var timeString = getFormattedTime(endTime)
        var indexAmPm = timeString.indexOf(" ")

        if (indexAmPm != -1) {
            timeString = timeString.substring(0, indexAmPm)
        }

        val timeSpannable = SpannableString(timeString)
        timeSpannable.setSpan(monospaceSpanNumbers, 0, timeString.length, 0)

        toTimeText.text = timeSpannable

        if (indexAmPm != -1) {
            // Formats the time again and cuts after the space index found in the first result;
            // both strings come from the same time, so the index lines up.
            var amPmString = getFormattedTime(endTime)
            amPmString = amPmString.substring(indexAmPm + 1)

            val amPmSpannable = SpannableString(amPmString)
            amPmSpannable.setSpan(monospaceSpanLetters, 0, amPmString.length, 0)

            toTimeTextAmPm.text = amPmSpannable
            toTimeTextAmPm.visibility = View.VISIBLE
        } else {
            toTimeTextAmPm.visibility = View.GONE
        }

        timeString = getFormattedTime(startTime)
        indexAmPm = timeString.indexOf(" ")

        if (indexAmPm != -1) {
            timeString = timeString.substring(0, indexAmPm)
        }

        val timeSpannable2 = SpannableString(timeString)
        timeSpannable2.setSpan(monospaceSpanNumbers, 0, timeString.length, 0)

        fromTimeText.text = timeSpannable2

        if (indexAmPm != -1) {
            var amPmString = getFormattedTime(startTime)
            amPmString = amPmString.substring(indexAmPm + 1)

            val amPmSpannable = SpannableString(amPmString)
            amPmSpannable.setSpan(monospaceSpanLetters, 0, amPmString.length, 0)

            fromTimeTextAmPm.text = amPmSpannable
            fromTimeTextAmPm.visibility = View.VISIBLE
        } else {
            fromTimeTextAmPm.visibility = View.GONE
        }

        // Both times are placed on today's date only to measure the gap between them.
        val startDateTime: LocalDateTime = startTime.atDate(LocalDate.now())
        var endDateTime: LocalDateTime = endTime.atDate(LocalDate.now())

        // a period ending at or before its start ends on the next day
        if (startDateTime >= endDateTime) {
            endDateTime = endDateTime.plusDays(1)
        }
        // For 22:00 to 07:00 the end moves to tomorrow and the duration is 9 hours; equal start
        // and end times give a full 24 hours.
        val duration = Duration.between(startDateTime, endDateTime)
        val durationStr = duration.toString()
        val formatter: PeriodFormatter = PeriodFormat.wordBased()
        // The Duration's ISO text, such as PT9H30M, is parsed into a Joda Period so the word-based
        // formatter can print it as words, for example "9 hours and 30 minutes".
        val period = Period(durationStr)

        durationText.text = formatter.print(period)
    }

    /**
     * Visible: fades in over 100 ms, switches the system bar theme through MainActivity (so the
     * host must be a MainActivity), and records the visit. Hidden: fades out and sets GONE only
     * once the fade ends.
     */
    override fun visibilityChanged(isVisible: Boolean) {
        if (isVisible) {
            rootView.animate().alpha(1f).setDuration(100)
            rootView.visibility = View.VISIBLE

            (requireActivity() as MainActivity).setSystemBarTheme(true)
            // The one-time block below needs measured view sizes, so it defers the work to the
            // next global layout pass.
            AppConfig.wasSettingsScreenVisited = true
            if (isFirstTimeVisible) {
                isFirstTimeVisible = false
                rootLt.visibility = View.INVISIBLE
                setLevelText(AppConfig.currentDifficultyLevel.localized(), true)
                rootView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // The listener removes itself first, so the sizing runs only once even
                        // though layout passes repeat.
                        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this)

                        // A fixed sample time fixes the label size, so later times do not change
                        // the font; in 12-hour mode it formats with an AM/PM suffix, which
                        // calculateTextWidth counts as letters.
                        val start = LocalTime.of(22, 10)
                        val timeString = getFormattedTime(start)

                        fromTimeText.text = timeString

                        // The target is 68% of the clock image width, rounded; a 300 px image
                        // gives 204 px.
                        val desiredWidth = (clockImage.width * 0.68f).roundToInt()

                        val correctedSize = correctWidth(timeString, fromTimeText, desiredWidth, Utils.dpToPx(30).toFloat())

                        // The size found for the start label is copied to the other three labels
                        // so all of them match.
                        toTimeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, correctedSize)
                        fromTimeTextAmPm.setTextSize(TypedValue.COMPLEX_UNIT_PX, correctedSize)
                        toTimeTextAmPm.setTextSize(TypedValue.COMPLEX_UNIT_PX, correctedSize)

                        // Sizing wrote the sample time into fromTimeText, so the real picker times
                        // are rendered again before the labels are revealed.
                        handleTimePickerUpdate(timePicker.bedTime, timePicker.wakeTime)

                        fromTimeText.visibility = View.VISIBLE
                        toTimeText.visibility = View.VISIBLE
                    }
                })
            }
        } else {
            rootView.animate().alpha(0f).setDuration(100).withEndAction { rootView.visibility = View.GONE }
        }
    }

    fun setLevelText(text: String, isFirstTime: Boolean = false) {
        // The arrow is hidden until the label has its final width, so it never shows next to a
        // stale width.
        levelArrow.visibility = View.INVISIBLE

        val layoutParams = levelText.layoutParams
        // A very wide temporary width lets the new text lay out on one line before it is measured.
        layoutParams.width = 10000
        levelText.layoutParams = layoutParams

        levelText.text = text

        // Runs after the view has applied the new text; it measures with a TextPaint carrying only
        // the label's text size and shrinks the width to that result.
        levelText.post {
            val paint = TextPaint()
            paint.textSize = levelText.textSize

            val textWidth = paint.measureText(levelText.text.toString())

            val layoutParams1 = levelText.layoutParams
            layoutParams1.width = textWidth.toInt()
            levelText.layoutParams = layoutParams1

            levelArrow.visibility = View.VISIBLE

            // Only the first call, from visibilityChanged, reveals rootLt, which onCreateView and
            // visibilityChanged had hidden.
            if (isFirstTime) {
                rootLt.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Toggles between weekdays and every day: weekdays becomes everyday, and any other value
     * becomes weekdays.
     */
    fun changeNotificationDaysSettings() {
        val days =
        if (AppConfig.currentNotificationDays == NotificationActiveDaysModel.weekdays) {
            NotificationActiveDaysModel.everyday
        } else {
            NotificationActiveDaysModel.weekdays
        }

        // The callback reads AppConfig again rather than the local days, so the label and the
        // analytics "All" or "Weekdays" value follow what AppConfig holds once setWeekDays
        // completes.
        AuthSettingsManager.setWeekDays(days) {
            updateNotificationDaysValue()

            if (AppConfig.currentNotificationDays == NotificationActiveDaysModel.everyday) {
                AnalyticUtils.logAmplitudeEvent(AmplitudeTypes.Event.NotificationsChangeDays, hashMapOf (Pair(AmplitudeTypes.Param.new_days_period, "All")))

                AnalyticUtils.setUserPropertiesAmplitude(hashMapOf(Pair("push_days", "All")))
            } else {
                AnalyticUtils.logAmplitudeEvent(AmplitudeTypes.Event.NotificationsChangeDays, hashMapOf (Pair(AmplitudeTypes.Param.new_days_period, "Weekdays")))

                AnalyticUtils.setUserPropertiesAmplitude(hashMapOf(Pair("push_days", "Weekdays")))
            }
        }


    }

    //region Notifications days value
    fun updateNotificationDaysValue() {
        // Any value other than everyday is shown with the weekdays label.
        if (AppConfig.currentNotificationDays == NotificationActiveDaysModel.everyday) {
            btnNotificationsValue.text = localized("Days_Everyday")
        } else {
            btnNotificationsValue.text = localized("Days_Weekdays")
        }
    }
    //endregion

    fun showLangSelectActivity() {
        // The extra tells LanguagePairSelectActivity it was opened from settings; the result comes
        // back to onActivityResult under LANGUAGE_ACTIVITY_RESULT.
        val intent = Intent(requireActivity(), LanguagePairSelectActivity::class.java).apply {
            putExtra(LanguagePairSelectActivity.IS_LAUNCHED_FROM_SETTINGS,true)
        }
        startActivityForResult(intent, LANGUAGE_ACTIVITY_RESULT)
    }

    fun openMailApp() {
        // Appends a diagnostic block after the localized body: language pair, level, day count
        // from DB, device model, OS and API level, locale, device id, premium flags, notification
        // permission and next push time.
        var textBuilder = localized("Settings_Email_Body")
        val languagePair = AppConfig.currentLanguagePair
        val difficultyLevel = AppConfig.currentDifficultyLevel
        val userStatus = AppConfig.currentUserStatus
        textBuilder += "\n\n\n\n\nBranoTor " + languagePair.description
        textBuilder += "\n" + "Level: " + difficultyLevel.localized()
        textBuilder += "\n" + "Day: " + DB.getPayedDaysNumber()
        textBuilder += "\n" + "\n"
        textBuilder += AuthSettingsManager.getPhoneModel()
        textBuilder += "\n" + AuthSettingsManager.osFamily + " " + AuthSettingsManager.getVersionName() + " " + "api " + Build.VERSION.SDK_INT
        textBuilder += "\n" + ContentManager.getDeviceLocale().language.toUpperCase()
        textBuilder += "\n" + "v. 4.1"
        textBuilder += "\n" + (AppConfig.deviceId ?: "no id")
        // The !! needs currentUserStatus to be set; a null value throws here before the mail
        // intent is built.
        textBuilder += "\nSystem enabled " + userStatus!!.is_premium
        textBuilder += "\nSystem was enabled " + userStatus.was_premium
        textBuilder += "\nNotifications " + OneSignal.getPermissionSubscriptionState().permissionStatus.enabled
        val nextPush = AppConfig.nextPushTime
        // -1 means no push is scheduled; any other value is seconds since the epoch, multiplied by
        // 1000 to milliseconds and shown in UTC. The zone line is written only in this branch, and
        // the integer division drops minutes, so a +5:30 offset prints as 5.
        if (nextPush == -1) {
            textBuilder += "\nnext: not set yet"
        } else {
            textBuilder += "\nnext: " + DateTime(nextPush * 1000L).withZone(DateTimeZone.UTC)
            // raw offset is in milliseconds, shown in hours
            textBuilder += "\nzone: " + TimeZone.getDefault().rawOffset / 1000 / 60 / 60
        }

        EmailIntentBuilder.from(requireActivity())
                .to(localized("Constant_Email_Support"))
                .subject(resources.getString(R.string.app_name))
                .body(textBuilder)
                .start()
    }

    fun openSubscriptionSettings() {
        // Opens the store's subscription page for this package; if no activity can handle it, the
        // exception is only printed and nothing is shown.
        try {
            startActivity(Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/account/subscriptions?package=${BranoTor.context.packageName}")
            ))
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }

    fun resetProgress() {
        // The positive button runs ResetProgressClickListener; the negative button has no listener
        // and only dismisses.
        val dialog = AlertDialog.Builder(requireContext())
                .setTitle(localized("Settings_ResetAlert_Title"))
                .setMessage(localized("Settings_ResetAlert_Body"))
                .setPositiveButton(localized("Common_Yes"), ResetProgressClickListener)
                .setNegativeButton(localized("Common_No"), null)
                .create()

        // The show listener is given the dialog itself and is attached after create but before
        // show, so it sees the built dialog.
        dialog.setOnShowListener(ResetProgressDialogShowListener(dialog))
        dialog.show()
    }

    fun openInstagramDeepLink() {
        // Limiting the intent to the Instagram package makes startActivity throw when that app is
        // missing, which sends control to the browser fallback; if the fragment is detached,
        // activity is null and neither opens.
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://instagram.com/_u/sample_account"))
            intent.setPackage("com.instagram.android")

            activity?.startActivity(intent)
        } catch (e: java.lang.Exception) {
            openInstagramInBrowser()
        }
    }

    fun openInstagramInBrowser() {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("https://www.instagram.com/sample_account/")

            activity?.startActivity(intent)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    fun openTelegramLink() {
        // The tg: scheme only resolves when a Telegram client is installed; otherwise the
        // exception leads to the https link, which a browser can open.
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=sampleaccount")))
        } catch (e: Exception) {
            // No Telegram screen found
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/sampleaccount")))
        }
    }

    fun openTikTokLink() {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.tiktok.com/@sampleaccount")))
    }

    //region Level dialog
    override fun onItemClick(item: DifficultyLevel?) {
        // Null separator entries are ignored. Inside also, it is still the previous level, so the
        // analytics callback gets the old level while the server call and
        // DifficultyChangeRunnable, posted 500 ms later, see the new one.
        if (item != null) {
            AppConfig.currentDifficultyLevel.also {
                AppConfig.currentDifficultyLevel = item
                AuthSettingsManager.sendLangPairAndDifficultyToServer(DifficultyChangeAnalyticsCallback(it))

                Handler().postDelayed(DifficultyChangeRunnable(item,this@SettingsFragment), 500)
            }
        }
    }

    override fun onDismiss() {
        levelArrow.clearAnimation()
        levelArrow.animate().rotation(0f).setDuration(400).setInterpolator(DecelerateInterpolator())
    }
    //endregion

    //region Activity result
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Runs for this request code whatever the resultCode is, so cancelling the picker also
        // refreshes the labels.
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == LANGUAGE_ACTIVITY_RESULT) {
            updateLangPairValue()
            val newPair = AppConfig.currentLanguagePair
            // For the learnEnWithEn pair a beginner level is moved up to advanced before the level
            // label is refreshed.
            if (newPair.type == LanguagePair.PairType.learnEnWithEn) {
                if (AppConfig.currentDifficultyLevel == DifficultyLevel.begginer) {
                    AppConfig.currentDifficultyLevel = DifficultyLevel.advanced
                }
            }
            setLevelText(AppConfig.currentDifficultyLevel.localized())
        }
    }
    //endregion

    fun updateLangPairValue() {
        // Shows both language codes by enum name with the first letter capitalized, joined by a
        // bullet; a code named "en" shows as "En".
        btnLanguagePairValue.text =
                AppConfig.currentLanguagePair.learningLanguage.code.name.capitalize() +
                        " • " +
                        AppConfig.currentLanguagePair.translationLanguage.code.name.capitalize()
    }

    /**
     * LANGUAGE_ACTIVITY_RESULT is the request code that showLangSelectActivity sends and
     * onActivityResult matches.
     */
    companion object {
        val TAG = "SettingsFragment"
        val LANGUAGE_ACTIVITY_RESULT = 1

        fun newInstance(): SettingsFragment {
            return SettingsFragment()
        }
    }


}
