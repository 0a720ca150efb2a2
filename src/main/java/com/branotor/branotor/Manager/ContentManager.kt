/*
 * Picks the language pair and sample phrases to show, based on the device's locale settings. init
 * stores an Android Configuration, and getDeviceLocale and the private locales list read from it:
 * the locale list on API 24 and newer, the single locale before that. inferredLanguagePair checks
 * those locales against availableLanguagePairs, and samplePhrases builds a fixed three-phrase set
 * for a given pair. Until init is called, the locale reads fall back to English or to an empty
 * locale list.
 */
package com.branotor.branotor.Manager

import android.content.res.Configuration
import android.os.Build
import android.os.LocaleList
import android.util.Log

import com.branotor.branotor.Models.LanguagePair
import com.branotor.branotor.Models.Phrase

import java.util.Locale

object ContentManager {

    val TAG = ContentManager::class.java.simpleName

    /**
     * Candidates for inferredLanguagePair, checked in this order; since it is a var, replacing it
     * changes which pairs can be inferred and which one wins when several match.
     */
    var availableLanguagePairs = arrayOf(
            LanguagePair(LanguagePair.PairType.learnEnWithEn),
            LanguagePair(LanguagePair.PairType.learnEnWithRu),
            LanguagePair(LanguagePair.PairType.learnEnWithEs),
            LanguagePair(LanguagePair.PairType.learnEnWithEs_MX),
            LanguagePair(LanguagePair.PairType.learnEnWithZh),
            LanguagePair(LanguagePair.PairType.learnEnWithFr))
            

    /**
     * Null until init runs; every locale read below treats null as having no device settings.
     */
    private var configuration: Configuration? = null

    /**
     * Must run before the locale methods can give device-based results; calling it again replaces
     * the stored configuration.
     */
    fun init(configuration: Configuration) {
        this.configuration = configuration
    }

    /**
     * Returns the first preferred device locale, or English when there is no configuration or when
     * the locale list on API 24 and newer is empty.
     */
    fun getDeviceLocale(): Locale {
        var locale = Locale.ENGLISH
        configuration?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val localeList = it.locales
                if (!localeList.isEmpty) {
                    locale = localeList[0]
                }
            } else {
                locale = it.locale
            }
        }

        return locale
    }

    /**
     * All device locales in preference order, rebuilt on each read; empty before init, and exactly
     * one entry below API 24.
     */
    private val locales: ArrayList<Locale>
        get() {
            val config = configuration ?: return arrayListOf()
            val locales = arrayListOf<Locale>()

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val localeList = config.locales
                for (index in 0 until localeList.size()) {
                    locales.add(localeList[index])
                }
            } else {
                locales.add(config.locale)
            }

            return locales
        }

    /**
     * The outer loop is over device locales, so the user's first-preferred locale beats later
     * ones, and for one locale the earlier pair in availableLanguagePairs wins. Example: with
     * locales [de, fr], where no pair matches de and the learnEnWithFr pair matches fr, that pair
     * is returned on the second outer pass.
     */
    fun inferredLanguagePair(): LanguagePair {
        for (locale in locales) {
            for (pair in availableLanguagePairs) {
                if (pair.isTranslationLanguageMatchLocale(locale)) {
                    return pair
                }
            }
        }

        // fallback option
        return LanguagePair(LanguagePair.PairType.learnEnWithEn)
    }

    /**
     * Each branch returns three phrases ordered 0 to 2, a headword with its meanings and then two
     * example sentences, all tied to the given languagePair. An unknown type logs an error and
     * yields an empty array, as does any type without a branch here.
     */
    fun samplePhrases(languagePair: LanguagePair): Array<Phrase> {
        return when (languagePair.type) {
            LanguagePair.PairType.unknown -> {
                Log.e(TAG, "Language pair type could't be unknown")
                arrayOf()
            }
            LanguagePair.PairType.learnEnWithEn -> arrayOf(
                    Phrase(learningText = "Work out", translatedText = "To do sport (colloquial); to be successful/to manage", languagePair = languagePair, order = 0),
                    Phrase(learningText = "I work out twice a week \uD83C\uDFCB\uFE0F\u200D\u2640\uFE0F", translatedText = "I do sport two times from Monday to Sunday", languagePair = languagePair, order = 1),
                    Phrase(learningText = "This won\u2019t work out \uD83D\uDE45\u200D\u2642\uFE0F", translatedText = "This will not be successful", languagePair = languagePair, order = 2)
            )
            LanguagePair.PairType.learnEnWithRu -> arrayOf(
                    Phrase(learningText = "to Quit", translatedText = "Оставлять, уходить; бросать, увольняться", languagePair = languagePair, order = 0),
                    Phrase(learningText = "You should quit smoking\u261D\uFE0F\uD83D\uDEAD", translatedText = "Тебе нужно бросить курить", languagePair = languagePair, order = 1),
                    Phrase(learningText = "Quit laughing \uD83D\uDE06\uD83D\uDEAB", translatedText = "Хорош смеяться!", languagePair = languagePair, order = 2)
            )
            LanguagePair.PairType.learnEnWithEs -> arrayOf(
                    Phrase(learningText = "Soft", translatedText = "Suave", languagePair = languagePair, order = 0),
                    Phrase(learningText = "She has soft skin \uD83D\uDE0D", translatedText = "Ella tiene la piel suave", languagePair = languagePair, order = 1),
                    Phrase(learningText = "Don't be soft — just jump! \uD83D\uDE00", translatedText = "No seas flojo, ¡solo salta!", languagePair = languagePair, order = 2)
            )
            LanguagePair.PairType.learnEnWithEs_MX -> arrayOf(
                    Phrase(learningText = "Clever", translatedText = "inteligente, capaz, hábil", languagePair = languagePair, order = 0),
                    Phrase(learningText = "It was a simple but clever idea\uD83D\uDCA1", translatedText = "Es una idea simple, pero inteligente.", languagePair = languagePair, order = 1),
                    Phrase(learningText = "How clever of you to think of this! \uD83D\uDC4F", translatedText = "¡Es muy inteligente de tu parte pensar en esto!", languagePair = languagePair, order = 2)
            )
            LanguagePair.PairType.learnEnWithZh -> arrayOf(
                    Phrase(learningText = "Present", translatedText = "现在的；礼物；颁发；赠送；提出", languagePair = languagePair, order = 0),
                    Phrase(learningText = "I've got a present for you \uD83C\uDF81", translatedText = "我给你准备了一个礼物", languagePair = languagePair, order = 1),
                    Phrase(learningText = "Let me present my husband to you \uD83D\uDE4B\u200D\u2642\uFE0F", translatedText = "让我来向您介绍我的丈夫", languagePair = languagePair, order = 2)
            )
            LanguagePair.PairType.learnEnWithFr -> arrayOf(
                    Phrase(learningText = "Better", translatedText = "Mieux, préférable, davantage", languagePair = languagePair, order = 0),
                    Phrase(learningText = "You deserve better, much better", translatedText = "Vous méritez mieux, beaucoup mieux", languagePair = languagePair, order = 1),
                    Phrase(learningText = "I suppose no place is better than home on Christmas \uD83C\uDF84 ", translatedText = "Je suppose qu'aucun endroit n'est mieux que chez soi à Noël \uD83C\uDF84 ", languagePair = languagePair, order = 2)
            )
            else -> arrayOf()
        }
    }
}
