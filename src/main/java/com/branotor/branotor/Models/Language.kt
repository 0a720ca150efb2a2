/*
 * Wraps a language code and derives a flag emoji and display names from it through
 * java.util.Locale.
 */
package com.branotor.branotor.Models

import java.util.Locale

class Language(val code: LanguageCode) {

    fun flagEmoji(): String {
        return when (code) {
            // unknown has no flag and yields an empty string.
            LanguageCode.unknown -> ""
            LanguageCode.en -> "🇬🇧"
            LanguageCode.ru -> "🇷🇺"
            LanguageCode.es -> "🇪🇸"
            LanguageCode.es_MX -> "🇲🇽"
            LanguageCode.fr -> "🇫🇷"
            LanguageCode.zh -> "🇨🇳"
        }
    }

    val englishName: String
        get() {
            // This language's name in English, so es_MX gives "Spanish (Mexico)".
            val locale = Locale("en")
            val languageName = code.name.split("_")
            val displayName = Locale(languageName[0], languageName.getOrElse(1) { "" }).getDisplayName(locale)
            return displayName.capitalize()
        }

    val name: String
        get() {
            val languageName = code.name.split("_")
            // A code with an underscore splits into language and country, so es_MX becomes
            // Locale("es", "MX").
            val locale: Locale = if (languageName.size > 1) {
                Locale(languageName[0], languageName[1])
            } else {
                Locale(code.name)
            }

            // The display locale is the language itself, so each name is written in its own
            // language, unlike englishName.
            val displayName = locale.getDisplayName(locale)
            return displayName.capitalize()
        }

    enum class LanguageCode {
        unknown,
        en,
        ru,
        es,
        es_MX,
        zh,
        fr
    }
}
