package com.branotor.branotor.Models

import com.saber.stickyheader.stickyData.StickyMainData

/**
 * All fields are var, so the getters below return current values after any reassignment.
 */
class Phrase(
    var isFirstTimeShowing: Boolean = true,
    var isPlaying: Boolean = false,
    var phraseID: String? = null,
    var learningText: String,
    var translatedText: String,
    var languagePair: LanguagePair,
    var type: PhraseType = PhraseType.regular,
    var action: PhraseAction? = null,
    var order: Int,
    var headerText: String? = null,
    var dayId: Int = -1,
    var isFavorite: Boolean = false,
    var voiceLang: String = ""
) : StickyMainData, ISimplePhrase {

    override fun getOriginalText(): String {
        return learningText
    }

    override fun getTranslateText(): String {
        return translatedText
    }

    /**
     * Returns null unless headerText was given, since it defaults to null.
     */
    override fun getDayText(): String? {
        return headerText
    }

    /**
     * isFirstTimeShowing starts true for every new Phrase unless false is passed.
     */
    override fun getIsFirstTime(): Boolean {
        return isFirstTimeShowing
    }

    override fun getPhraseVoiceLang(): String {
        return voiceLang
    }

    enum class PhraseAction{
        openSettings,
    }

    enum class PhraseType{
        action,
        regular,
        demo,
        tutorial,
        guideMakeNotificationsUseful,
        guideSetTimer,
        guideDidSetTimer,
        guidePullDown,
        guideSwipeRight,
        editable,
    }
}
