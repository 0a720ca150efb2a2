/*
 * Holds one numbered day's word and its translation, with its difficulty, language pair and a type
 * that defaults to regular.
 */
package com.branotor.branotor.Models

/**
 * dayID is nullable and defaults to null, so a Day can be built before it has an ID.
 */
data class Day (var dayID: Int? = null,
           var number: Int,
           var difficulty: DifficultyLevel,
           var learningWord: String,
           var translatedWord: String,
           var type: DayType = DayType.regular,
           var languagePair: LanguagePair) {

    enum class DayType {
        regular,
        demo,
        tutorial
    }
}
