/*
 * Runs the app's main screen: one container holds a main fragment and a settings fragment, and the
 * bottom bar tabs switch between them by calling visibilityChanged on both. The tutorial step
 * decides whether the settings tab responds to taps and whether the bouncing settings hint
 * appears. Between onResume and onPause the activity observes keyboard height and passes show and
 * hide events to fragments. It also drops in a short top toast. On creation it may open a one-time
 * subscription offer.
 */
package com.branotor.branotor.Activity

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.cupixel.canvas.Utils.Common.KeyboardHeightObserver
import com.cupixel.canvas.Utils.Common.KeyboardHeightProvider
import com.branotor.branotor.AppConfig
import com.branotor.branotor.Common.AppRater
import com.branotor.branotor.Common.localized
import com.branotor.branotor.Fragment.MainContainerFragment
import com.branotor.branotor.Fragment.PersonalDictFragment
import com.branotor.branotor.Fragment.SettingsFragment
import com.branotor.branotor.Manager.TutorialManager
import com.branotor.branotor.Models.DifficultyLevel
import com.branotor.branotor.R
import com.branotor.branotor.TextSpeaker
import com.branotor.branotor.Utils.BillingHelper
import com.branotor.branotor.Utils.Utils
import com.branotor.branotor.BranoTor

class MainActivity : BaseActivity(), KeyboardHeightObserver {

    lateinit var mainContainerFragment: MainContainerFragment
    lateinit var settingsFragment: SettingsFragment

    private var keyboardHeightProvider: KeyboardHeightProvider? = null
    /**
     * Starts true. It is set false in onResume and true again in onPause, in both cases before the
     * super call.
     */
    var isActivityPaused = true

    //UI
    lateinit var btnDictionary: View
    lateinit var btnSettings: View
    lateinit var btnPhrasal: View
    lateinit var btnMainScreen: View
    lateinit var settingsHint: View
    lateinit var bottomBar: View
    lateinit var topToast: View
    lateinit var toastText: TextView
    lateinit var toastImage: ImageView

    /**
     * Rest position of the hint's bounce, computed in showSettingsHint as the bottom bar's top
     * edge minus the hint height.
     */
    var settingsHintInitialY = 0f
    /**
     * Once true, showSettingsHint never shows the hint again on this instance, even if it is later
     * gone.
     */
    var wasSettingsHintHided = false

    private var billingClient: BillingClient? = null

    lateinit var btnPhrasalTextView: TextView
    lateinit var btnDictionaryTextView: TextView
    lateinit var btnSettingsTextView: TextView

    companion object {
        /**
         * Held in the companion object, so it outlives the instance that set it and is shared by
         * every instance.
         */
        var staticLink: Activity? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        // Each new instance overwrites this reference; onDestroy clears it if it is still this one.
        staticLink = this

        btnDictionary = findViewById(R.id.btn_dictionary)
        btnSettings = findViewById(R.id.btn_settings)
        btnPhrasal = findViewById(R.id.btn_phrasal)
        btnMainScreen = findViewById(R.id.btn_main_screen)
        settingsHint = findViewById(R.id.settings_hint)
        bottomBar = findViewById(R.id.bottom_bar)
        topToast = findViewById(R.id.toast_container)
        toastImage = findViewById(R.id.toast_image)
        toastText = findViewById(R.id.toast_text)

        btnPhrasalTextView = findViewById(R.id.btn_phrasal_text)
        btnPhrasalTextView.text = "Tab_PhrasalVerbs".localized()

        btnDictionaryTextView = findViewById(R.id.btn_dictionary_text_view)
        btnDictionaryTextView.text = "Tab_Dictionary".localized()

        btnSettingsTextView = findViewById(R.id.btn_settings_text_view)
        btnSettingsTextView.text = "Tab_Settings".localized()

        // Kept hidden and non-interactive so the toast area does not take touches until showToast
        // makes it visible.
        topToast.visibility = View.INVISIBLE
        topToast.isClickable = false
        topToast.isFocusable = false


        // A null tutorial step counts as 0. The hint is removed only when the tutorial is strictly
        // past setTimer, so at setTimer itself the hint can still show.
        if ((AppConfig.currentTutorialStep?.value ?: 0) > TutorialManager.TutorialStep.setTimer.value) {
            settingsHint.visibility = View.GONE
        }

        keyboardHeightProvider = KeyboardHeightProvider(this)
        // post defers starting the provider until the bottom bar's message queue runs it, rather
        // than doing it synchronously during onCreate.
        bottomBar.post {
            keyboardHeightProvider?.start()
        }

        // The main tab is the initial selection, so only the settings tab starts dimmed.
        btnSettings.alpha = 0.5f

        // A recreated activity gets both fragments back from its saved state; only missing ones
        // are made and added.
        mainContainerFragment = supportFragmentManager.findFragmentByTag(MainContainerFragment.TAG) as MainContainerFragment? ?: MainContainerFragment.newInstance()

        // Both fragments go into the same container id. Which one the user sees is decided by
        // visibilityChanged calls, not by these transactions.
        if (!mainContainerFragment.isAdded) supportFragmentManager
                .beginTransaction()
                .add(R.id.fragment_container_main, mainContainerFragment, MainContainerFragment.TAG)
                .commit()


        settingsFragment = supportFragmentManager.findFragmentByTag(SettingsFragment.TAG) as SettingsFragment? ?: SettingsFragment.newInstance()
        if (!settingsFragment.isAdded) supportFragmentManager
                .beginTransaction()
                .add(R.id.fragment_container_main, settingsFragment, SettingsFragment.TAG)
                .commit()

        btnMainScreen.setOnClickListener {
            showDictionaryFragment()
            btnSettings.alpha = 0.5f
            btnMainScreen.alpha = 1f
        }
        // Only one of these two tab buttons is opaque, chosen by the saved difficulty level.
        // switchToPhrasal and switchToRegularDictionary later cross-fade the same pair.
        if (AppConfig.currentDifficultyLevel == DifficultyLevel.phrasalVerbs) {
            btnPhrasal.alpha = 1f
            btnDictionary.alpha = 0f
        } else {
            btnPhrasal.alpha = 0f
            btnDictionary.alpha = 1f
        }
        btnSettings.setOnClickListener {
            // Taps on the settings tab are ignored until the tutorial reaches setTimer (>=).
            // Opening settings also hides the hint for good through hideSettingsHint.
            if ((AppConfig.currentTutorialStep?.value ?: 0) >= TutorialManager.TutorialStep.setTimer.value) {
                hideSettingsHint()
                showSettingsFragment()
                btnSettings.alpha = 1f
                btnMainScreen.alpha = 0.5f
            }
        }


        AppRater.appLaunched(this)


        val userStatus = AppConfig.currentUserStatus

        // Shown only to a lapsed subscriber (was premium, not premium now) who has finished the
        // tutorial. The flag is set before starting the activity, so later onCreate calls skip the
        // offer.
        if (userStatus != null && !userStatus.is_premium && userStatus.was_premium && !AppConfig.wasSubscriptionOfferShowed && AppConfig.isTutorialComplete) {
            AppConfig.wasSubscriptionOfferShowed = true
            val intent = Intent(this, OfferActivity::class.java)
            intent.putExtra(OfferActivity.OFFER_TYPE, OfferActivity.OfferType.subscriptionOffer.name)
            intent.putExtra(OfferActivity.NEED_START_MAIN_ACTIVITY, false)
            intent.putExtra(OfferActivity.NEED_START_MAIN_ACTIVITY_ON_BACK, false)
            startActivity(intent)
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
    }

    fun showToast(text: String, imageResourceId: Int) {

        val fragment = supportFragmentManager.findFragmentByTag(MainContainerFragment.TAG)
        // The offset is 33dp from the top. It grows by 56dp when the main container reports a
        // visible toolbar, for example 33 + 56 = 89dp in pixels.
        var yPosition = Utils.dpToPx(33)

        if (fragment is MainContainerFragment && fragment.isToolBarVisible) {
            yPosition += Utils.dpToPx(56)
        }

        toastText.text = text
        toastImage.setImageResource(imageResourceId)
        // Placed one full height above its parent's top so the slide-in starts off-screen. This
        // uses the toast's current measured height.
        topToast.y = -topToast.height.toFloat()
        topToast.visibility = View.VISIBLE
        topToast.clearAnimation()
        // The toast drops in after 200ms over 300ms. The inner end action then waits 1000ms,
        // slides it back above the top edge and makes it invisible again.
        topToast
                .animate()
                .y(yPosition.toFloat())
                .setDuration(300)
                .setStartDelay(200)
                .setInterpolator(DecelerateInterpolator())
                .withEndAction {
                    topToast
                            .animate()
                            .y(-topToast.height.toFloat())
                            .setStartDelay(1000)
                            .setInterpolator(DecelerateInterpolator())
                            .withEndAction {
                                topToast.visibility = View.INVISIBLE
                            }
                }
    }

    fun switchToPhrasal() {

        btnPhrasal.clearAnimation()
        btnDictionary.clearAnimation()

        // A 100ms cross-fade that makes the phrasal button opaque and the dictionary button
        // transparent.
        btnPhrasal.animate().alpha(1f).setDuration(100)
        btnDictionary.animate().alpha(0f).setDuration(100)
    }

    fun switchToRegularDictionary() {

        btnPhrasal.clearAnimation()
        btnDictionary.clearAnimation()

        // The reverse of switchToPhrasal: a 100ms cross-fade back to the dictionary button.
        btnPhrasal.animate().alpha(0f).setDuration(100)
        btnDictionary.animate().alpha(1f).setDuration(100)
    }

    fun showDictionaryFragment() {
        mainContainerFragment.visibilityChanged(true)
        settingsFragment.visibilityChanged(false)
    }

    fun showSettingsFragment() {
        mainContainerFragment.visibilityChanged(false)
        settingsFragment.visibilityChanged(true)
    }

    /**
     * pIsDark true clears the light-status-bar flag, so the status bar icons are drawn light.
     * False sets the flag for dark icons. Below API 23 the method does nothing.
     */
    fun setSystemBarTheme(pIsDark: Boolean) {

        if (Build.VERSION.SDK_INT >= 23) {
            // Get the content view
            val decorView = window.decorView

            // Get the current system bar flags
            val vis = decorView.systemUiVisibility

            // Update the SYSTEM_UI_FLAG_LIGHT_STATUS_BAR flag
            decorView.systemUiVisibility =
                    if (pIsDark) vis.and(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv())
                    else vis.or(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
        }
    }

    /**
     * One cycle moves the hint down to settingsHintInitialY over 700ms, then back up by a third of
     * its height over 1000ms, and then calls itself from the end action. For example, with a
     * bottom bar at y 1800 and a hint height of 60, the hint swings between 1740 and 1720.
     */
    fun loopSettingsHintAnimation() {

        settingsHint
                .animate()
                .y(settingsHintInitialY)
                .setInterpolator(DecelerateInterpolator(1.3f))
                .setStartDelay(100)
                .setDuration(700)
                .withEndAction {
                    settingsHint.animate()
                            .y(settingsHintInitialY - (settingsHint.height / 3f))
                            .setInterpolator(AccelerateDecelerateInterpolator())
                            .setDuration(1000)
                            .setStartDelay(0)
                            .withEndAction {
                                loopSettingsHintAnimation()
                            }
                }
    }

    fun showSettingsHint() {
        // Returns early if the hint is already showing, or if it was ever hidden by
        // hideSettingsHint.
        if (settingsHint.visibility == View.VISIBLE || wasSettingsHintHided) return
        runOnUiThread {
            // The 100ms delay gives the views time to have their sizes. The hint is centred
            // horizontally over the settings button and starts at the top of its bounce, fully
            // transparent.
            settingsHint.postDelayed({
                settingsHint.x = btnSettings.x + (btnSettings.width / 2f) - (settingsHint.width / 2f)
                settingsHintInitialY = bottomBar.y - settingsHint.height
                settingsHint.y = settingsHintInitialY - (settingsHint.height / 3f)
                settingsHint.alpha = 0f
                settingsHint.visibility = View.VISIBLE
                settingsHint
                        .animate().setStartDelay(0).alpha(1f)
                        .setDuration(300)
                        .setInterpolator(DecelerateInterpolator())
                        .withEndAction {
                            // The looping bounce starts only after the 300ms fade-in finishes.
                            loopSettingsHintAnimation()
                        }
            }, 100)
        }
    }

    fun hideSettingsHint() {

        // If the hint is already gone, the method returns without setting wasSettingsHintHided.
        if (settingsHint.visibility == View.GONE) return

        // Set before the fade starts, so showSettingsHint refuses to show the hint from this point
        // on.
        wasSettingsHintHided = true
        runOnUiThread {

            settingsHint.clearAnimation()
            settingsHint.animate().setStartDelay(0).alpha(0f)
                    .setDuration(300)
                    .setInterpolator(DecelerateInterpolator())
                    .withEndAction {
                        settingsHint.visibility = View.GONE
                    }
        }
    }

    override fun onPause() {
        isActivityPaused = true
        super.onPause()
        TextSpeaker.stop()
        // The observer is detached while paused and reattached in onResume, so keyboard callbacks
        // reach this activity only while it is in the foreground.
        keyboardHeightProvider?.setKeyboardHeightObserver(null)
    }

    override fun onResume() {
        isActivityPaused = false
        // The subscription status is checked on every resume, before the super call.
        BillingHelper.checkSubscriptionStatus(BranoTor.context)
        super.onResume()
        keyboardHeightProvider?.setKeyboardHeightObserver(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // A newer instance may already have replaced the reference, so it is cleared only when it
        // still points to this one.
        if (staticLink == this) staticLink = null
        keyboardHeightProvider?.close()
    }

    override fun onKeyboardHeightChanged(height: Int, orientation: Int) {
        // A positive height means the keyboard is showing. Both fragments are told when it shows,
        // but only PersonalDictFragment is told when it hides. The tag used here is the one
        // FragmentPagerAdapter gives the first page of the view pager.
        if (height > 0) {
            (supportFragmentManager.findFragmentByTag("android:switcher:${R.id.view_pager}:0") as PersonalDictFragment?)?.onKeyboardShow()
            (supportFragmentManager.findFragmentByTag(MainContainerFragment.TAG) as MainContainerFragment?)?.onKeyboardShow()
        } else {
            (supportFragmentManager.findFragmentByTag("android:switcher:${R.id.view_pager}:0") as PersonalDictFragment?)?.onKeyboardHide()
        }
    }
}
