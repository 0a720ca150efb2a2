/*
 * Tests the user's own word list on the first page of the main pager. Every test registers and
 * marks the server user premium before opening a feed with day 0. Typing a word fetches its
 * translation from the server, and the add button stores it both in the local database and on the
 * server. Long-tap menu items edit or delete that row, and the empty-state placeholder follows the
 * count. A second test points the app at a server that answers 429 and checks that the loading
 * state still ends.
 */
package com.branotor.branotor

import android.view.View
import com.branotor.branotor.Activity.MainActivity
import com.branotor.branotor.DataBase.DB
import com.branotor.branotor.Fragment.PersonalDictFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MyWordsTest : AppTest() {

    private fun myWords(main: MainActivity): PersonalDictFragment {
        // The word list lives on page 0 of the pager. The fragment is only found after the page
        // switch has settled.
        main.mainContainerFragment.viewPager.currentItem = 0
        Harness.settle(300)
        return main.supportFragmentManager.fragments.filterIsInstance<PersonalDictFragment>().first()
    }

    /**
     * Passes index 2 to `Harness.rowAt`; the test treats that row as the first word.
     */
    private fun firstRow(words: PersonalDictFragment) = Harness.rowAt(words.recyclerView, 2)

    @Test
    fun addWithTheServersTranslationEditDeleteAndTheEmptyState() {
        Harness.register()
        serverUser().isPremium = true
        val main = Harness.feedWithDays(0)
        val words = myWords(main)
        assertEquals(View.VISIBLE, words.placeHolderContainer.visibility)

        words.headerView.originalEditText.setText("journey")
        // Setting the original text triggers the server lookup, so the translation field fills
        // asynchronously and must be awaited before adding.
        Harness.waitFor("the server's translation") { words.headerView.translatedEditText.text.toString() == "A long trip" }
        words.headerView.btnAdd.performClick()
        Harness.waitFor("the word stored") { DB.getPersonalPhrasesNumber() == 1 }
        assertEquals("journey", serverUser().words.values.single().word)
        Harness.waitFor("the list") { words.placeHolderContainer.visibility == View.GONE }

        // Menu item 3 puts the row back into the header for editing, so the same add button then
        // saves over the existing word instead of adding a second one. The `single()` checks below
        // rely on this.
        Harness.longTapMenu(main, firstRow(words), 3)
        words.headerView.translatedEditText.setText("A voyage")
        words.headerView.btnAdd.performClick()
        Harness.waitFor("the edit stored") { DB.getAllPersonalPhrases().single().translatedText == "A voyage" }
        assertEquals("A voyage", serverUser().words.values.single().translation)

        // Menu item 4 deletes, removing the word locally and on the server before the placeholder
        // comes back.
        Harness.longTapMenu(main, firstRow(words), 4)
        Harness.waitFor("the word deleted") { DB.getPersonalPhrasesNumber() == 0 }
        assertTrue(serverUser().words.isEmpty())
        Harness.waitFor("the empty state") { words.placeHolderContainer.visibility == View.VISIBLE }
    }

    @Test
    fun aRepeatedTranslationLimitAnswerStillStopsTheLoadingDots() {
        Harness.register()
        serverUser().isPremium = true
        val words = myWords(Harness.feedWithDays(0))
        // A server that has reached its translation limit, and a limit already met before.
        val limited = Harness.pointAtServerAnswering(429)
        try {
            AppConfig.wasTranslationLimitReached = true
            words.headerView.originalEditText.setText("journey")
            // The field hides at once while the translation loads, before any answer arrives.
            assertEquals(View.INVISIBLE, words.headerView.translatedEditText.visibility)
            Harness.waitFor("the dots to stop") { words.headerView.translatedEditText.visibility == View.VISIBLE }
        } finally {
            // Stopping the 429 server in `finally` keeps it from outliving a failed assertion.
            limited.stop(0)
        }
    }
}
