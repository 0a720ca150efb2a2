/*
 * Drives favourites through the phrase menu: a long tap on a row opens the menu, and a menu index
 * picks the action. Index 1 adds a row to favourites from the feed and from My words. Inside
 * favourites, index 1 adds the row to My words and index 3 takes it off. rows reads the phrase
 * texts of the favourites list, skipping headers.
 */
package com.branotor.branotor

import com.branotor.branotor.Adapter.PhrasesAdapter
import com.branotor.branotor.DataBase.DB
import com.branotor.branotor.Fragment.FavoritesFragment
import com.branotor.branotor.Fragment.PersonalDictFragment
import org.junit.Assert.assertEquals
import org.junit.Test

class FavouritesTest : AppTest() {

    private fun rows(favourites: FavoritesFragment) = (0 until favourites.adapter.itemCount)
        .filterNot { favourites.adapter.isHeader(it) }.map { favourites.adapter.getDataInPosition(it).learningText }

    @Test
    fun favouritesFromAllThreeTablesAreListedAndRemovalTakesOneOff() {
        val main = Harness.feedWithDays(0) { DB.insertPersonalPhrase("cozy", "comfortable", "en", "word-1") }
        val feed = Harness.feed(main)
        val adapter = feed.adapter
        // The first row that came from the server rather than from the tutorial.
        val phraseIndex = (0 until adapter.itemCount).first { !adapter.isHeader(it) && adapter.getDataInPosition(it).phraseID!!.contains("-") }
        // The first full-size day header; its menu favourites the day's word.
        val dayHeaderIndex = (0 until adapter.itemCount).first { adapter.isHeader(it) && adapter.getItemViewType(it) == PhrasesAdapter.HeaderDataImpl.HEADER_TYPE_FULL }
        // A phrase of the day, and the day itself (its header row, the word of the day).
        Harness.longTapMenu(main, Harness.rowAt(feed.recyclerView, phraseIndex + 1), 1)
        Harness.longTapMenu(main, Harness.rowAt(feed.recyclerView, dayHeaderIndex + 1), 1)

        // Pager page 0 holds My words and page 2 holds favourites.
        main.mainContainerFragment.viewPager.currentItem = 0
        Harness.settle(300)
        val words = main.supportFragmentManager.fragments.filterIsInstance<PersonalDictFragment>().first()
        // Expected to favourite cozy, as the set below checks.
        Harness.longTapMenu(main, Harness.rowAt(words.recyclerView, 2), 1)

        main.mainContainerFragment.viewPager.currentItem = 2
        Harness.settle(300)
        val favourites = main.supportFragmentManager.fragments.filterIsInstance<FavoritesFragment>().first()
        Harness.waitFor("the favourites") { rows(favourites).size == 3 }
        // Three favourites from three sources: the personal word, the feed phrase and the day's
        // word, Hello.
        assertEquals(setOf("cozy", adapter.getDataInPosition(phraseIndex).learningText, "Hello"), rows(favourites).toSet())

        Harness.longTapMenu(main, Harness.rowAt(favourites.recyclerView, 2), 3)
        Harness.waitFor("one taken off") { rows(favourites).size == 2 }
        // Both the list and the database drop to two.
        assertEquals(2, DB.getAllFavorites().size)
    }

    @Test
    fun aFavouriteAddedToMyWordsJustBeforeTheUserLeavesIsStillStored() {
        val main = Harness.feedWithDays(0)
        val feed = Harness.feed(main)
        val phraseIndex = (0 until feed.adapter.itemCount).first { !feed.adapter.isHeader(it) && feed.adapter.getDataInPosition(it).phraseID!!.contains("-") }
        Harness.longTapMenu(main, Harness.rowAt(feed.recyclerView, phraseIndex + 1), 1)

        main.mainContainerFragment.viewPager.currentItem = 2
        Harness.settle(300)
        val favourites = main.supportFragmentManager.fragments.filterIsInstance<FavoritesFragment>().first()
        Harness.waitFor("the favourite") { rows(favourites).size == 1 }
        // A settleMs of 0 runs no looper step after the tap, so the close follows at once and the
        // write has to finish on its own.
        Harness.longTapMenu(main, Harness.rowAt(favourites.recyclerView, 2), 1, settleMs = 0)
        Harness.close(main)
        // Looper steps go on after the close, so work that the tap started can still complete.
        Harness.waitFor("the word stored") { DB.getPersonalPhrasesNumber() == 1 }
        // The stored word must be the one favourite still listed.
        assertEquals(rows(favourites).single(), DB.getAllPersonalPhrases().single().learningText)
    }
}
