/*
 * Describes a phrase: original and translated text, voice language, optional day text.
 */
package com.branotor.branotor.Models

interface ISimplePhrase {
    val dayText: String?
    val originalText: String
    val translateText: String
    val phraseVoiceLang: String
    fun getIsFirstTime(): Boolean
}
