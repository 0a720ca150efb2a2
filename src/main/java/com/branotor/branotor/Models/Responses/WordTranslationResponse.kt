/*
 * Carries one translated string, which stays mutable after construction.
 */
package com.branotor.branotor.Models.Responses

data class WordTranslationResponse (
    var translation: String
)
