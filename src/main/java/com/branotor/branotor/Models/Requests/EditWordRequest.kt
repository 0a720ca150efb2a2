/*
 * Bundles a word, its translation and a string word_id into one immutable value.
 */
package com.branotor.branotor.Models.Requests

data class EditWordRequest(
    val translation: String,
    val word: String,
    val word_id: String
)
