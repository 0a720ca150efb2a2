/*
 * Stores one text per language; localized() returns the one matching the locale name from
 * LocalizationManager.
 */
package com.branotor.branotor.Models.RemoteConfig

import com.branotor.branotor.Manager.LocalizationManager

data class TranslatableText(
    val ru: String,
    val en: String,
    val fr: String,
    val zh: String,
    val es: String,
    val es_MX: String
) {
    fun localized(): String {
        // Code "ch" selects zh and "es_mx" selects es_MX; any other code, such as "de", falls back
        // to en.
        return when (LocalizationManager.getLocaleName()) {
            "ru" -> ru
            "en" -> en
            "fr" -> fr
            "ch" -> zh
            "es" -> es
            "es_mx" -> es_MX
            else -> en
        }
    }
}
