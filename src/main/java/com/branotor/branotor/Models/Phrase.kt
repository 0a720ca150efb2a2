/*
 * Models one study phrase with its translation, language pair, display type and playback, favorite
 * and first-showing flags, so a sticky-header list can show it as StickyMainData and other code
 * can read it through ISimplePhrase.
 */
package com.branotor.branotor.Models

import com.saber.stickyheader.stickyData.StickyMainData

class Phrase(
    var isFirstTimeShowing: Boolean = true,
    var isPlaying: Boolean = false,
    var phraseID: String? = null,
    var learningText: String,
    var translatedText: String,
    var languagePair: LanguagePair,
    var type: PhraseType = PhraseType.regular,
    var action: PhraseAction? = null,
    var order: Int = 0,
    var headerText: String? = null,
    var dayId: Int = -1,
    var isFavorite: Boolean = false,
    var voiceLang: String = ""
) : StickyMainData, ISimplePhrase {

    /**
     * These overrides only forward existing fields, so changing learningText, translatedText,
     * headerText, isFirstTimeShowing or voiceLang changes what the interface members return.
     */
    override val originalText: String
        get() = learningText

    override val translateText: String
        get() = translatedText

    override val dayText: String?
        get() = headerText

    override fun getIsFirstTime(): Boolean {
        return isFirstTimeShowing
    }

    override val phraseVoiceLang: String
        get() = voiceLang

    /**
     * openSettings is the only action, and the action field stays null unless one is set.
     */
    enum class PhraseAction{
        openSettings,
    }

    /**
     * type defaults to regular, and a new kind of row needs a new constant here.
     */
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
