/*
 * Three end-to-end flows on the main screen. The first is the tutorial for a new user, up to the
 * first pushed day. The second is the pull hint, the paywall and the cards entry for a returning
 * user. The third is a main screen that is recreated and then closed. The ApiServer's per-user
 * state (openDays, demoDayActive, isPremium) is set directly to steer what the app loads next.
 */
package com.branotor.branotor

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.branotor.branotor.Activity.CardsActivity
import com.branotor.branotor.Activity.MainActivity
import com.branotor.branotor.Activity.SubscriptionActivity
import com.branotor.branotor.Adapter.PhrasesAdapter
import com.branotor.branotor.Fragment.DictionaryFragment
import com.branotor.branotor.Fragment.MainContainerFragment
import com.branotor.branotor.Fragment.SettingsFragment
import com.branotor.branotor.DataBase.DB
import com.branotor.branotor.Manager.NetworkManager
import com.branotor.branotor.Manager.TutorialManager.TutorialStep
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import com.onesignal.OneSignal
import org.json.JSONObject
import org.robolectric.shadows.ShadowChoreographer

class FeedTest : AppTest() {

    @Test
    fun theTutorialAddsItsFivePhrasesThenTheServersDaysShowUnderStickyHeaders() {
        // register stops on the language-pair screen, and the main screen is then started
        // directly.
        Harness.register()
        val main = Harness.startMain() as MainActivity
        val feed = Harness.feed(main)
        // The host's speech engine reports each phrase spoken, and the tutorial moves on by
        // itself until it asks for the settings.
        Harness.waitFor("the settings hint") { main.settingsHint.visibility == View.VISIBLE }
        // Two tutorial phrases are listed when the tutorial reaches the setTimer step.
        assertEquals(2, Harness.phraseRows(feed.adapter).size)
        assertEquals(TutorialStep.setTimer, AppConfig.currentTutorialStep)

        // Opening settings and returning to the main screen ends the tutorial, which turns on the
        // demo day on the server.
        main.btnSettings.performClick()
        Harness.settle(300)
        main.btnMainScreen.performClick()
        Harness.waitFor("the tutorial's end", 30000) { AppConfig.isTutorialComplete }
        assertTrue(serverUser().demoDayActive)
        assertTrue(Harness.lastSpoken()!!.startsWith("Cool, While you’re waiting, add your own word"))

        // The day's phrases come with the next push.
        OneSignal.deliverReceived(JSONObject())
        Harness.waitFor("the demo day in the feed") { Harness.serverRows(feed.adapter).size == 3 }
        val headers = (0 until feed.adapter.itemCount).filter { feed.adapter.isHeader(it) }
        // The demo day's header must come first.
        assertTrue(headers.size >= 2)
        assertEquals("Demo day", (feed.adapter.getHeaderDataInPosition(headers.first())).dayText)
    }

    @Test
    fun theBannerOpensThePaywallAndLearnWordsOpensCardsOnceTwoDaysAreStored() {
        Harness.returningUser()
        // Day 0 is opened and the demo day is on before launch, so the first load brings three
        // server rows.
        serverUser().openDays.add(0)
        serverUser().demoDayActive = true
        Harness.launch()
        val main = Harness.waitForActivity(MainActivity::class.java)
        val feed = Harness.feed(main)
        Harness.waitFor("the first day") { Harness.serverRows(feed.adapter).size == 3 }

        // A pull at the top opens the gap and shows when the next phrase comes; letting go hides it.
        val list = feed.recyclerView
        val down = SystemClock.uptimeMillis()
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 200f, 200f, 0))
        // Twenty-four moves, y = 220 to 680 in steps of 20 and each followed by a looper step,
        // drag 480 down from the touch point at 200.
        for (y in 220..680 step 20) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + y, MotionEvent.ACTION_MOVE, 200f, y.toFloat(), 0))
            Harness.step()
        }
        // The pull is held, the finger barely moving, until the server's time has come.
        var held = 0
        Harness.waitFor("the next-push hint") {
            // y alternates 680, 684, 680 and so on, and each event comes 50 ms after the last; the
            // first poll sends 680 at down + 750.
            val y = 680f + 4 * (held++ % 2)
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + 700 + 50L * held, MotionEvent.ACTION_MOVE, 200f, y, 0))
            // All three must hold: the hint is fully in view, opaque and showing the countdown.
            feed.topHint.y >= 0 && feed.topHintText.alpha == 1f && feed.topHintText.text.startsWith("Next phrase in ")
        }
        // The up event reuses the last hold time and ends the gesture at 680.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 700 + 50L * held, MotionEvent.ACTION_UP, 200f, 680f, 0))
        Harness.settle(800)
        assertTrue(feed.topHint.y < 0)
        // With one day stored, the learn-words button is dimmed or not clickable.
        assertTrue(feed.btnLearnWords.alpha < 1f || !feed.btnLearnWords.isClickable)

        // A tap on the toolbar opens the paywall.
        main.findViewById<View>(R.id.tool_bar).performClick()
        Harness.waitForActivity(SubscriptionActivity::class.java)

        serverUser().openDays.add(1)
        // onResume is called directly so that the feed fetches again after day 1 opens.
        feed.onResume()
        // Six server rows, three for each day.
        Harness.waitFor("the second day") { Harness.serverRows(feed.adapter).size == 6 }
        Harness.waitFor("the learn-words button") { feed.btnLearnWords.isClickable }
        feed.btnLearnWords.performClick()
        Harness.waitForActivity(CardsActivity::class.java)
    }

    @Test
    fun aRecreatedMainScreenKeepsOneOfEachScreenAndAClosedOneIsReachedByNothing() {
        // Robolectric recreates an activity only once its window has drawn at frame pace.
        ShadowChoreographer.setPaused(false)
        Harness.register()
        serverUser().isPremium = true
        val main = Harness.feedWithDays(0)
        val again = Harness.recreate(main) as MainActivity
        Harness.settle(300)
        // Recreation must not add a second copy of either fragment beside the restored ones.
        assertEquals(1, again.supportFragmentManager.fragments.count { it is MainContainerFragment })
        assertEquals(1, again.supportFragmentManager.fragments.count { it is SettingsFragment })
        assertTrue(again.mainContainerFragment.isAdded && again.settingsFragment.isAdded)

        // My words with no words yet: the keyboard is due in 6 s. The user leaves before that, and
        // then a receipt changes the status and a word is stored.
        again.mainContainerFragment.viewPager.currentItem = 0
        Harness.settle(300)
        Harness.close(again)
        // The receipt and the stored word arrive only after the screen is destroyed.
        NetworkManager.putReceipt("none;none", null)
        DB.insertPersonalPhrase("cozy", "comfortable", "en", "word-1")
        Harness.settle(1000)
        // 130 steps of 50 ms move the app's clock 6.5 s, past the keyboard's 6 s delay. The word
        // count must still be 1, and any exception from the closed screen fails the test.
        repeat(130) { Harness.step() }
        assertEquals(1, DB.getPersonalPhrasesNumber())
    }
}
