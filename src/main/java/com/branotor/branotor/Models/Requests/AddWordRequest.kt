/*
 * Pairs a word with its translation as one immutable value compared by content.
 */
package com.branotor.branotor.Models.Requests

data class AddWordRequest(
    val translation: String,
    val word: String
)
