/*
 * Tests the long-tap menu on feed phrases. `firstServerPhrase` picks the feed's first non-header
 * item whose id contains "-", which these tests take as a phrase from the server. Menu item 0
 * copies, 1 marks a favourite, and 2 adds to the user's own words. Adding is checked in the local
 * database and on the server, and also when the activity closes right after the tap. Users who
 * have not paid are sent to the paywall instead.
 */
package com.branotor.branotor

import android.content.ClipboardManager
import android.content.Context
import com.branotor.branotor.Activity.MainActivity
import com.branotor.branotor.Activity.SubscriptionActivity
import com.branotor.branotor.DataBase.DB
import com.branotor.branotor.Fragment.DictionaryFragment
import com.branotor.branotor.Models.Phrase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PhraseMenuTest : AppTest() {

    /** The feed's first phrase from the server, with its row on screen. */
    private fun firstServerPhrase(feed: DictionaryFragment): Pair<Phrase, android.view.View> {
        val adapter = feed.adapter
        // `first` throws if the feed holds no such phrase, so these tests need the server to have
        // sent phrases.
        val index = (0 until adapter.itemCount).first { !adapter.isHeader(it) && adapter.getDataInPosition(it).phraseID!!.contains("-") }
        // The row index passed to `rowAt` is the adapter position plus one.
        return adapter.getDataInPosition(index) to Harness.rowAt(feed.recyclerView, index + 1)
    }

    @Test
    fun copyFavouriteAndAddToMyWordsForAPremiumUser() {
        Harness.register()
        serverUser().isPremium = true
        val main = Harness.feedWithDays(0)
        val feed = Harness.feed(main)
        val (phrase, row) = firstServerPhrase(feed)

        Harness.longTapMenu(main, row, 0)
        val clipboard = main.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(phrase.learningText, clipboard.primaryClip!!.getItemAt(0).text.toString())

        Harness.longTapMenu(main, row, 1)
        // The favourite flag is read back from the database rather than from the screen.
        assertTrue(DB.isPhraseFavorite(phrase))

        Harness.longTapMenu(main, row, 2)
        Harness.waitFor("the word stored") { DB.getPersonalPhrasesNumber() == 1 }
        assertEquals(phrase.learningText, serverUser().words.values.single().word)
        assertEquals(phrase.translatedText, serverUser().words.values.single().translation)
    }

    @Test
    fun aWordAddedJustBeforeTheUserLeavesIsStillStored() {
        Harness.register()
        serverUser().isPremium = true
        val main = Harness.feedWithDays(0)
        val (phrase, row) = firstServerPhrase(Harness.feed(main))
        // With `settleMs = 0` the activity is closed before the add can finish. The later wait
        // shows the store still completes after the screen is gone.
        Harness.longTapMenu(main, row, 2, settleMs = 0)
        Harness.close(main)
        Harness.waitFor("the word stored") { DB.getPersonalPhrasesNumber() == 1 }
        assertEquals(phrase.learningText, DB.getAllPersonalPhrases().single().learningText)
    }

    @Test
    fun addToMyWordsOpensThePaywallForAnUnpaidUser() {
        // No premium flag is set here, so item 2 must open the paywall and store nothing.
        val main = Harness.feedWithDays(0)
        val (_, row) = firstServerPhrase(Harness.feed(main))
        Harness.longTapMenu(main, row, 2)
        Harness.waitForActivity(SubscriptionActivity::class.java)
        assertEquals(0, DB.getPersonalPhrasesNumber())
    }
}
