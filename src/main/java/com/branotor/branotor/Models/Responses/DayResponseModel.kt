/*
 * One day's data: two Ints, a word_of_day pair, and phrases, which may be null.
 */
package com.branotor.branotor.Models.Responses

data class DayResponseModel(val day_num: Int, val id: Int, val phrases: ArrayList<PhraseModel>?, val word_of_day: String, val word_of_day_translation: String)
