/*
 * Opens the cards screen on a deck built from two opened days and drives it with the remember and
 * forgot buttons. Each swipe waits until the card has left, a round has turned or the session is
 * complete, so the assertions read the screen's state after the move.
 */
package com.branotor.branotor

import android.content.Intent
import com.branotor.branotor.Activity.CardsActivity
import com.branotor.branotor.Fragment.CardsCongratulationFragment
import com.branotor.branotor.Manager.CardsDataManager
import com.branotor.branotor.View.CardsSettingsDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class CardsTest : AppTest() {

    private fun openCards(): CardsActivity {
        // Days 0 and 1 give the two-card deck, Hello and Journey, that both tests expect.
        Harness.feedWithDays(0, 1)
        val intent = Intent(RuntimeEnvironmentApp.app, CardsActivity::class.java)
            .putExtra(CardsActivity.DICT_TYPE, CardsDataManager.DictType.Regular.name)
        val cards = Robolectric.buildActivity(CardsActivity::class.java, intent).setup().get()
        Harness.waitFor("the deck") { cards.swipeView.childCount > 0 }
        return cards
    }

    /** Swipes the top card with the screen's own buttons and waits until it has left. */
    private fun swipe(cards: CardsActivity, remember: Boolean) {
        val left = cards.itemsList.size
        val round = cards.currentRound
        (if (remember) cards.btnRemember else cards.btnForgot).performClick()
        // Any one of three outcomes ends the wait: one card fewer, a new round, or completion.
        Harness.waitFor("the card to leave") { cards.itemsList.size != left || cards.currentRound != round || cards.isComplete }
        // The extra 300 ms lets the swipe and the next card's binding finish.
        Harness.settle(300)
    }

    @Test
    fun aForgottenCardComesBackNextRoundAndACleanSessionEndsInCongratulations() {
        val cards = openCards()
        val deck = cards.itemsList.map { it.learningText }
        assertEquals(setOf("Hello", "Journey"), deck.toSet())

        // Trace: forgetting the first card and remembering the second ends round 1, so round 2
        // deals only the forgotten card; remembering that card completes the session.
        swipe(cards, remember = false)
        swipe(cards, remember = true)
        assertEquals(2, cards.currentRound)
        assertEquals(listOf(deck[0]), cards.itemsList.map { it.learningText })
        assertFalse(cards.isComplete)

        swipe(cards, remember = true)
        assertTrue(cards.isComplete)
        // Completion shows the congratulation screen and leaves the activity running; only its
        // close button finishes the activity.
        assertFalse(cards.isFinishing)
        val congrats = cards.supportFragmentManager.findFragmentByTag(CardsCongratulationFragment.TAG) as CardsCongratulationFragment
        congrats.btnClose.performClick()
        assertTrue(cards.isFinishing)
    }

    @Test
    fun theSettingsSheetSwitchesRecentAndRandomAndRestarts() {
        val cards = openCards()
        // With one card forgotten, one card is left in the round.
        swipe(cards, remember = false)
        assertEquals(1, cards.itemsList.size)

        cards.btnSettings.performClick()
        Harness.settle(300)
        val sheet = cards.supportFragmentManager.findFragmentByTag(CardsSettingsDialog.getTAG()) as CardsSettingsDialog
        val recent = AppConfig.cardsIsRecentWords
        sheet.btnChooseWords.performClick()
        // btnChooseWords toggles between recent and random words, whatever the starting value.
        assertEquals(!recent, AppConfig.cardsIsRecentWords)
        sheet.btnRestart.performClick()
        Harness.settle(300)
        // Restart deals the full two-card deck again in round 1, with no congratulation screen and
        // a top card on screen.
        assertEquals(2, cards.itemsList.size)
        assertEquals(1, cards.currentRound)
        assertNull(cards.supportFragmentManager.findFragmentByTag(CardsCongratulationFragment.TAG))
        assertNotNull(cards.swipeView.selectedView)

        // The card forgotten before the restart is not dealt again.
        swipe(cards, remember = true)
        swipe(cards, remember = true)
        assertEquals(1, cards.currentRound)
        assertTrue(cards.isComplete)
    }
}
