/*
 * Tests when the app asks for a review and which dialog a failed request raises. `paidDays`
 * inserts days numbered 1 to the count, with ids 9000 plus the number. The review request must
 * wait for ten such days and then happen once. The error test presses the notifications button
 * twice: first against a server answering 503, then with no active network. Each time it reads the
 * message of the latest alert dialog.
 */
package com.branotor.branotor

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.branotor.branotor.Activity.MainActivity
import com.branotor.branotor.DataBase.DB
import com.branotor.branotor.Models.Day
import com.branotor.branotor.Models.DifficultyLevel
import com.facebook.appevents.AppEventsLogger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class RateAndErrorsTest : AppTest() {

    private fun paidDays(count: Int) = (1..count).forEach {
        DB.insertDay(Day(dayID = 9000 + it, number = it, difficulty = DifficultyLevel.intermediate,
            learningWord = "word $it", translatedWord = "word $it", languagePair = AppConfig.currentLanguagePair))
    }

    @Test
    fun theRatePromptIsRequestedOnceAfterTenPaidDays() {
        Harness.returningUser()
        paidDays(9)
        // With nine days the start must not request a review, checked after a fixed settle because
        // no event can be awaited.
        Harness.startMain()
        Harness.settle(1500)
        assertFalse(AppConfig.wasRateAppDialogShowed)

        paidDays(10)
        Harness.startMain()
        Harness.waitFor("the review request") { AppConfig.wasRateAppDialogShowed }
        // A third start after the request must not log it again, so the event count stays at one.
        Harness.startMain()
        Harness.settle(1500)
        assertEquals(1, AppEventsLogger.events.count { it == "tryReviewRequest" })
    }

    /**
     * Reads the latest dialog's message view; `!!` fails the test if that dialog has no message.
     */
    private fun latestMessage() = (ShadowDialog.getLatestDialog() as AlertDialog)
        .findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun aServerErrorShowsTheErrorDialogAndNoNetworkTheNoInternetDialog() {
        val main = Harness.feedWithDays(0)
        main.btnSettings.performClick()
        Harness.settle(300)

        // A server that answers every request with 503.
        val failing = Harness.pointAtServerAnswering(503)
        try {
            main.settingsFragment.btnNotifications.performClick()
            Harness.waitFor("the error dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
            assertEquals("Something went wrong. Please try again later.", latestMessage())
        } finally {
            failing.stop(0)
        }
        // Dismissing matters: the next wait checks only that the latest dialog is showing, and
        // would pass at once on the earlier one.
        ShadowDialog.getLatestDialog().dismiss()

        // Nothing listens there any more, and the device has no network.
        shadowOf(main.getSystemService(android.net.ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        main.settingsFragment.btnNotifications.performClick()
        Harness.waitFor("the no-internet dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("No internet connection. Please check your network.", latestMessage())
    }
}
