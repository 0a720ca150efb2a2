/*
 * Tests the settings page of the main screen against the test server. `openSettings` opens a feed
 * with days 0 and 1, runs an optional hook before it, then shows settings. The notification dial
 * is dragged with raw touch events. The resulting window must reach the server in UTC minutes and
 * come back as the next push time. The other test changes the level, switches to weekdays only,
 * resets progress and opens the contact mail, checking each against the server, the database or
 * the started intent.
 */
package com.branotor.branotor

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.branotor.branotor.Activity.MainActivity
import com.branotor.branotor.DataBase.DB
import com.branotor.branotor.Fragment.SettingsFragment
import com.branotor.branotor.Models.NotificationsPeriod
import org.threeten.bp.LocalTime
import com.branotor.branotor.View.LevelPickerDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class SettingsTest : AppTest() {

    private fun openSettings(before: () -> Unit = {}): Pair<MainActivity, SettingsFragment> {
        // The `before` hook runs inside `feedWithDays`, so settings set there exist when the
        // screen first reads them.
        val main = Harness.feedWithDays(0, 1, before = before)
        main.btnSettings.performClick()
        Harness.settle(300)
        return main to main.settingsFragment
    }

    private fun touch(view: View, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        // Down time and event time are the same instant, and metaState is 0; one helper builds
        // each event of the drag.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    @Test
    fun aNewNotificationWindowReachesTheServerAndComesBackAsTheNextPushTime() {
        // A stored window of 10:00 to 19:00, so that the drag below changes it at any time of day.
        val (_, settings) = openSettings {
            AppConfig.currentNotificationsPeriod = NotificationsPeriod.getDefaultPeriod().apply {
                localTimeStart = LocalTime.of(10, 0)
                localTimeEnd = LocalTime.of(19, 0)
            }
        }
        val picker = settings.timePicker
        Harness.waitFor("the dial") { picker.width > 0 }
        // A drag to the dial's right edge: 06:00 on its 24-hour face.
        touch(picker, MotionEvent.ACTION_DOWN, picker.width - 5f, picker.height / 2f)
        touch(picker, MotionEvent.ACTION_MOVE, picker.width - 5f, picker.height / 2f)
        touch(picker, MotionEvent.ACTION_UP, picker.width - 5f, picker.height / 2f)
        // The period is taken from the settings screen, then awaited in `AppConfig`. A match means
        // the server accepted it and the stored window was updated.
        val period = settings.currentNotificationsPeriod
        Harness.waitFor("the server's answer") { AppConfig.currentNotificationsPeriod.isTheSameAs(period) }

        val user = serverUser()
        // The server stores the window as minutes of the UTC day for start and end.
        assertEquals(period.startTimeUTC.minuteOfDay, user.minutesFrom)
        assertEquals(period.endTimeUTC.minuteOfDay, user.minutesTo)
        // The next push time is in seconds, so it is compared with the current millis divided by
        // 1000.
        val next = AppConfig.nextPushTime.toLong()
        assertTrue(next > System.currentTimeMillis() / 1000 - 120)
        // Calls the local overload below with a 120-second tolerance.
        assertEquals(server.nextPushTime(user), next, 120.0)
    }

    /**
     * Compares two longs as doubles so a tolerance can be given.
     */
    private fun assertEquals(expected: Long, actual: Long, delta: Double) =
        org.junit.Assert.assertEquals(expected.toDouble(), actual.toDouble(), delta)

    @Test
    fun levelWeekdaysResetAndContact() {
        val (main, settings) = openSettings()

        settings.levelBtn.performClick()
        Harness.settle(300)
        val picker = main.supportFragmentManager.findFragmentByTag(LevelPickerDialog.TAG) as LevelPickerDialog
        // English–English levels: general, academic, a separator, phrasal verbs.
        picker.itemsContainer.getChildAt(1).findViewById<View>(R.id.root_lt).performClick()
        Harness.waitFor("the level text") { settings.levelText.text.toString() == "Academic" }
        Harness.waitFor("the new level on the server") { serverUser().levelId == 3 }

        settings.btnNotifications.performClick()
        // Each press of the notifications button changes the shown value; here one press gives
        // "Weekdays", and the server's `workdaysOnly` flag is set.
        Harness.waitFor("weekdays") { main.findViewById<TextView>(R.id.btn_notifications_value_text).text.toString() == "Weekdays" }
        assertTrue(serverUser().workdaysOnly)

        settings.btnResetProgress.performClick()
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        // Reset asks for confirmation first; pressing the positive button closes the server's day
        // 1 and leaves only the day numbered -1 locally.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Harness.waitFor("the server's days closed") { 1 !in serverUser().openDays }
        assertEquals(listOf(-1), DB.getAllDays().values.map { it.number })

        settings.btnContactDeveloper.performClick()
        // The mail intent is taken from the activity's started intents, not launched.
        val mail: Intent = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertTrue(mail.data.toString().startsWith("mailto:support%40branotor.example"))
        // The body must include the device id and must not contain the "next: not set yet" text.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains(AppConfig.deviceId!!))
        assertFalse(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains("next: not set yet"))
    }
}
