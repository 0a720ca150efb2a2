/*
 * Read-only value pairing a voiceLang string with a word_id string.
 */
package com.branotor.branotor.Models.Responses

data class AddWordResponse(val voiceLang: String, val word_id: String)
