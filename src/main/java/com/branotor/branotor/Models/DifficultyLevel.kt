/*
 * Lists the difficulty levels with numeric identifiers and turns them into localized labels, an
 * optional second line and a fixed analytics code. Whether the pair is English to English is kept
 * in a mutable flag on each enum constant. Constants are singletons, so that flag is shared
 * app-wide. secondLine reflects whichever of localized() or getLevels last set it.
 */
package com.branotor.branotor.Models

import com.branotor.branotor.AppConfig
import com.branotor.branotor.Common.localized

enum class DifficultyLevel(var identifier: Int) {
    unknown(-1),
    begginer(1),
    intermediate(2),
    advanced(3),
    phrasalVerbs(4);

    /**
     * Shared by every holder of this constant. It is written by localized() and by both getLevels
     * variants, and only read by localized() and secondLine.
     */
    var isLangPairEnEn: Boolean = false

    fun localized(): String {
        val langPair = AppConfig.currentLanguagePair
        // Recomputed from the current pair on every call. For an English to English pair,
        // intermediate yields the "Difficulty_General" key and a later secondLine gives "IELTS ".
        isLangPairEnEn = langPair.learningLanguage.code == Language.LanguageCode.en && langPair.translationLanguage.code == Language.LanguageCode.en

        return when (this) {
            unknown -> "Difficulty_Unknown".localized()
            begginer -> "Difficulty_Beginner".localized()
            intermediate -> if (isLangPairEnEn) "Difficulty_General".localized() else "Difficulty_Intermediate".localized()
            advanced -> if (isLangPairEnEn) "Difficulty_Academic".localized() else "Difficulty_Advanced".localized()
            phrasalVerbs -> "Difficulty_PhrasalVerbs".localized()
        }
    }

    /**
     * Non-null only while the flag is true and the level is intermediate or advanced. Every other
     * level gives null.
     */
    val secondLine: String?
        get() {
            if (isLangPairEnEn) {
                return if (this == intermediate) {
                    "IELTS "
                } else if (this == advanced) {
                    "IELTS • TOEFL • TOEIC "
                } else {
                    null
                }
            }

            return null
        }

    /**
     * Fixed strings, independent of locale and the flag. Note that begginer maps to "Beginner".
     */
    val codeForAnalytics: String
        get() {
            return when (this) {
                unknown -> "Unknown"
                begginer -> "Beginner"
                intermediate -> "Intermediate"
                advanced -> "Advanced"
                phrasalVerbs -> "PhrasalVerbs"
            }
        }

    companion object {
        fun getLevels(): Array<DifficultyLevel?> {
            // Leaves out unknown and resets the flag to false on the four returned constants.
            return arrayOf(begginer.also { it.isLangPairEnEn = false }, intermediate.also { it.isLangPairEnEn = false }, advanced.also { it.isLangPairEnEn = false }, phrasalVerbs.also { it.isLangPairEnEn = false })
        }

        fun getLevels(languagePair: LanguagePair?): Array<DifficultyLevel?> {
           return if (languagePair != null) {
                if (languagePair.learningLanguage.code == Language.LanguageCode.en && languagePair.translationLanguage.code == Language.LanguageCode.en) {
                    // An English to English pair drops begginer and sets the flag on the three
                    // returned constants.
                    arrayOf(intermediate.also { it.isLangPairEnEn = true }, advanced.also { it.isLangPairEnEn = true }, phrasalVerbs.also { it.isLangPairEnEn = true })
                } else {
                    getLevels()
                }
            } else {
                getLevels()
            }
        }
    }
}
