/*
 * Tests the language-pair screen through the app's real flow. The `pick` helper opens the picker
 * dialog, waits for its rows and taps the wanted language. Each test first calls
 * `Harness.register()` to reach the screen, then checks the sample phrases, the pair and level
 * sent to the server, and where the start button leads. Settings can also open the screen as a
 * child activity. In that case the test hands the result back to the main screen by hand and
 * checks the settings row it refreshes.
 */
package com.branotor.branotor

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.branotor.branotor.Activity.LanguagePairSelectActivity
import com.branotor.branotor.Activity.MainActivity
import com.branotor.branotor.Activity.SubscriptionActivity
import com.branotor.branotor.Models.Language
import com.branotor.branotor.View.LanguagePickerDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LanguagePairTest : AppTest() {

    /** Opens the picker on [screen] and taps the row of [code]. */
    private fun pick(screen: LanguagePairSelectActivity, code: Language.LanguageCode) {
        screen.findViewById<View>(R.id.base_language_container).performClick()
        var dialog: LanguagePickerDialog? = null
        // The dialog is added asynchronously, so the test polls until the fragment exists and its
        // list has laid out rows. The elvis operator binds tighter than `>`, so a missing dialog
        // counts as zero rows.
        Harness.waitFor("the language picker") {
            dialog = screen.supportFragmentManager.findFragmentByTag(LanguagePickerDialog.TAG) as LanguagePickerDialog?
            dialog?.listView?.childCount ?: 0 > 0
        }
        val list = dialog!!.listView
        // `first` throws if no item has the code, so a language missing from the picker fails
        // here. It yields an adapter position, which is then used as the child index.
        val row = (0 until list.count).first { (list.getItemAtPosition(it) as Language).code == code }
        list.getChildAt(row).findViewById<View>(R.id.root_lt).performClick()
        // Waits for the choice to reach the screen before the caller asserts on the samples.
        Harness.settle(300)
    }

    @Test
    fun pickingSpanishRefreshesTheSamplesAndStartSendsThePairThenOpensThePaywall() {
        val screen = Harness.register() as LanguagePairSelectActivity
        pick(screen, Language.LanguageCode.es)
        assertEquals("Soft", screen.adapter.items[0].learningText)
        assertEquals("Suave", screen.adapter.items[0].translatedText)

        // The registered user is not premium, so start sends the pair and level to the server and
        // then opens the paywall instead of the feed.
        screen.btnStart.rootLt.performClick()
        Harness.waitForActivity(SubscriptionActivity::class.java)
        assertEquals(3, serverUser().pairId)
        assertEquals(AppConfig.currentDifficultyLevel.identifier, serverUser().levelId)
    }

    @Test
    fun aPremiumUserGoesStraightToTheFeed() {
        val screen = Harness.register() as LanguagePairSelectActivity
        // The premium flag is flipped only in the local status, after registration, so the routing
        // decision reads the stored status rather than the server.
        AppConfig.currentUserStatus = AppConfig.currentUserStatus!!.copy(is_premium = true)
        screen.btnStart.rootLt.performClick()
        Harness.waitForActivity(MainActivity::class.java)
    }

    @Test
    fun fromSettingsSaveReturnsAndTheSettingsRowShowsTheNewPair() {
        Harness.register()
        AppConfig.isTutorialComplete = true
        Harness.launch()
        val main = Harness.waitForActivity(MainActivity::class.java)
        Harness.settle(500)
        main.settingsFragment.btnLanguagePair.performClick()
        val screen = Harness.waitForActivity(LanguagePairSelectActivity::class.java)
        // The intent must be captured now, because `receiveResult` below needs the exact intent
        // that started this screen.
        val intent = Harness.lastIntent!!
        pick(screen, Language.LanguageCode.ru)
        screen.btnStart.rootLt.performClick()
        Harness.waitFor("save") { screen.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)

        // Robolectric does not return a finished activity's result on its own, so the test
        // delivers RESULT_OK to the main screen by hand. That is what refreshes the settings row.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null)
        assertEquals("En • Ru", main.findViewById<TextView>(R.id.btn_lang_pair_value_text).text.toString())
        assertEquals(1, serverUser().pairId)
        assertTrue(AppConfig.currentLanguagePair.translationLanguage.code == Language.LanguageCode.ru)
    }
}
