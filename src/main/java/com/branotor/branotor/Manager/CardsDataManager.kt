/*
 * Builds flashcard data from three sources chosen by DictType: regular words, the personal push
 * list and favorites. isCardsAvailable gates each source by a minimum count. getPhrasesForDict
 * loads that source from DB and turns each record into a CardsAdapter.CardItem. The flag passed to
 * every DB loader is the inverse of AppConfig.cardsIsRecentWords.
 */
package com.branotor.branotor.Manager

import com.branotor.branotor.Adapter.CardsAdapter
import com.branotor.branotor.AppConfig
import com.branotor.branotor.DataBase.DB
import com.branotor.branotor.Models.Day
import com.branotor.branotor.Models.Phrase

object CardsDataManager {

    enum class DictType {
        Regular,
        MyPushList,
        Favorites
    }

    /**
     * Regular needs at least 2 words while the other two need at least 3 phrases; for example, 2
     * favorites returns false.
     */
    fun isCardsAvailable(type: DictType) = when(type) {
        DictType.Regular -> DB.getRegularWordsNumber() >= 2
        DictType.MyPushList -> DB.getPersonalPhrasesNumber() >= 3
        DictType.Favorites -> DB.getFavoritesPhrasesNumber() >= 3
    }

    /**
     * The type of each DB result chooses which convertPhrases overload runs.
     */
    fun getPhrasesForDict(type: DictType) = when(type) {
        DictType.Regular -> convertPhrases(
            DB.getRegularWordsForCards(
                AppConfig.cardsIsRecentWords.not()
            )
        )
        DictType.MyPushList -> convertPhrases(
            DB.getPersonalPhrasesForCards(
                AppConfig.cardsIsRecentWords.not()
            )
        )
        DictType.Favorites -> convertPhrases(
            DB.getFavoritesForCards(
                AppConfig.cardsIsRecentWords.not()
            )
        )
    }

    /**
     * The loop follows the map's insertion order, so cards keep the order DB produced. Keys are
     * ignored, and language codes come from the enum constant names.
     */
    private fun convertPhrases(phrases: LinkedHashMap<Int, Day>) : ArrayList<CardsAdapter.CardItem> {

        val items = ArrayList<CardsAdapter.CardItem>()
        for (entry in phrases) {
            items.add(
                CardsAdapter.CardItem(
                    entry.value.learningWord,
                    entry.value.translatedWord,
                    entry.value.languagePair.learningLanguage.code.name,
                    entry.value.languagePair.translationLanguage.code.name
                )
            )
        }
        return items
    }

    /**
     * Unlike the Day overload, this one takes the learning language from phrase.voiceLang rather
     * than from the language pair.
     */
    private fun convertPhrases(phrases: ArrayList<Phrase>) : ArrayList<CardsAdapter.CardItem> {

        val items = ArrayList<CardsAdapter.CardItem>()
        for (phrase in phrases) {
            items.add(
                CardsAdapter.CardItem(
                    phrase.learningText,
                    phrase.translatedText,
                    phrase.voiceLang,
                    phrase.languagePair.translationLanguage.code.name
                )
            )
        }
        return items
    }
}
