/*
 * Seeds and advances a five-step in-app tutorial whose steps are stored in the database as
 * ordinary phrases. tutorialPhrases builds the localized tutorial texts for a language pair.
 * nextStep picks the phrase that follows the previous step, writes it through DB.insertPhrase
 * against one shared tutorial Day, and records the new step in AppConfig.currentTutorialStep.
 * addTutorialToDB runs nextStep from a cleared step through all five phrases in one pass. Progress
 * lives in AppConfig rather than in this object, so a caller moves forward by passing the step
 * AppConfig holds back into nextStep.
 */
package com.branotor.branotor.Manager

import android.database.sqlite.SQLiteDatabase

import com.branotor.branotor.AppConfig
import com.branotor.branotor.DataBase.DB
import com.branotor.branotor.Models.Day
import com.branotor.branotor.Models.DifficultyLevel
import com.branotor.branotor.Models.LanguagePair
import com.branotor.branotor.Models.Phrase

/**
 * A singleton whose only own state is the tutorial Day below; the current step and the completion
 * flag are read from and written to AppConfig.
 */
object TutorialManager {

    /**
     * Built once, on first access of TutorialManager. Every tutorial phrase is stored against this
     * same Day, so its -1 IDs and its language pair stay fixed even if
     * AppConfig.currentLanguagePair changes later.
     */
    private var day = Day(
        dayID = -1,
        number = -1,
        difficulty = DifficultyLevel.unknown,
        learningWord = "",
        translatedWord = "",
        type = Day.DayType.tutorial,
        languagePair = AppConfig.currentLanguagePair
    )

    /**
     * Each value matches the order field of the phrase that the step inserts, for example
     * setTimer(1) goes with the guideSetTimer phrase whose order is 1.
     */
    enum class TutorialStep(var value: Int) {
        makeNotificationsUseful(0), setTimer(1), didSetTimer(2), pullDown(3), swipeRight(4)
    }

    /**
     * Inserts every tutorial phrase at once, writing through the given database handle. Because
     * currentTutorialStep is cleared first, the chain always starts at the first phrase, whatever
     * step was stored before.
     */
    fun addTutorialToDB(dbRef: SQLiteDatabase) {
        AppConfig.currentTutorialStep = null
        // Five calls cover the five phrases: null inserts order 0, then makeNotificationsUseful,
        // setTimer, didSetTimer and pullDown insert orders 1 to 4. The loop ends with the step at
        // swipeRight, and isTutorialComplete is not set, since only a sixth call would reach that
        // branch.
        for (i in 0..4) {
            // Each pass reads back the step that the previous call stored, so the calls must run
            // in this order.
            nextStep(prevStep = AppConfig.currentTutorialStep, dbRef = dbRef)
        }
    }

    /**
     * Moves the tutorial one step past prevStep and inserts the phrase for the new step. With
     * prevStep null it restarts at the first phrase. With prevStep swipeRight it inserts nothing
     * and only marks the tutorial complete. dbRef is passed through to DB.insertPhrase unchanged,
     * so its default of null reaches DB as is.
     */
    fun nextStep(prevStep: TutorialStep? = null, dbRef: SQLiteDatabase? = null) {
        // Read again on every call, so the phrase texts follow the current pair while the stored
        // Day keeps the pair it was built with.
        val languagePair = AppConfig.currentLanguagePair

        var phrase: Phrase? = null
        // tutorialPhrases returns a new array on each call, so the phraseID set below changes only
        // these copies. For PairType.unknown the array is empty, and any of the first lookups
        // below then throws NoSuchElementException.
        val phrases = tutorialPhrases(languagePair)

        if (prevStep == null) {
            phrase = phrases.first { it.type == Phrase.PhraseType.guideMakeNotificationsUseful }
            // The first phrase takes the enum name of its type as its ID, while the later steps
            // use the tutorial_phrase_ form built further down.
            phrase.phraseID = phrase.type.name
            DB.insertPhrase(phrase, day = day, dbl = dbRef)
            // The step is saved only after the insert call returns, so an exception thrown from
            // DB.insertPhrase leaves the stored step unchanged.
            AppConfig.currentTutorialStep = TutorialStep.makeNotificationsUseful
        }

        else {
            // Each branch maps a finished step to the phrase type and stored step that come next.
            // The when must cover every TutorialStep, so a new step needs its own branch here.
            when (prevStep) {
                TutorialStep.makeNotificationsUseful -> {
                    phrase = phrases.first { it.type == Phrase.PhraseType.guideSetTimer };
                    AppConfig.currentTutorialStep = TutorialStep.setTimer
                }
                TutorialStep.setTimer -> {
                    phrase = phrases.first { it.type == Phrase.PhraseType.guideDidSetTimer };
                    AppConfig.currentTutorialStep = TutorialStep.didSetTimer
                }
                TutorialStep.didSetTimer -> {
                    phrase = phrases.first { it.type == Phrase.PhraseType.guidePullDown };
                    AppConfig.currentTutorialStep = TutorialStep.pullDown
                }
                TutorialStep.pullDown -> {
                    phrase = phrases.first { it.type == Phrase.PhraseType.guideSwipeRight };
                    AppConfig.currentTutorialStep = TutorialStep.swipeRight
                }
                TutorialStep.swipeRight -> {
                    // This is the last step: phrase stays null, so neither ID assignment nor
                    // insert runs, and currentTutorialStep stays at swipeRight.
                    AppConfig.isTutorialComplete = true
                }
            }

            if (phrase != null) {
                // The ID comes from the phrase's order, for example the guidePullDown phrase with
                // order 3 gets "tutorial_phrase_3".
                phrase.phraseID = "tutorial_phrase_${phrase.order}"
            }

            if (phrase != null) {
                // Every tutorial phrase is written against the same Day, whose dayID is -1.
                DB.insertPhrase(phrase = phrase, day = this.day, dbl = dbRef)
            }
        }
    }

    /**
     * Builds the five tutorial phrases for a pair, ordered 0 to 4 with one phrase per guide type.
     * nextStep finds entries by type, not by position, so the array order matters only to callers
     * that index it directly.
     */
    fun tutorialPhrases(languagePair: LanguagePair): Array<Phrase> {
        // Used as an expression, so the when has to cover every PairType, and a new pair type
        // needs a branch here.
        return when (languagePair.type) {
            // No texts exist for an unknown pair, so the result is empty.
            LanguagePair.PairType.unknown -> arrayOf()

            // For an English-with-English pair the learning text is the English line, and the
            // translated text is a second English line rather than a translation of it.
            LanguagePair.PairType.learnEnWithEn -> {
                arrayOf(
                    Phrase(
                        learningText = "Hi! It’s time to make notifications useful",
                        translatedText = "It's high time!",
                        languagePair = languagePair,
                        type = Phrase.PhraseType.guideMakeNotificationsUseful,
                        order = 0
                    ),
                    Phrase(
                        learningText = "At first, set the word timer & your level in the settings tab",
                        translatedText = "You can find it at the bottom bar",
                        languagePair = languagePair,
                        type = Phrase.PhraseType.guideSetTimer,
                        order = 1
                    ),
                    Phrase(
                        learningText = "Okay, we have confirmed your settings!",
                        translatedText = "Thanks!",
                        languagePair = languagePair,
                        type = Phrase.PhraseType.guideDidSetTimer,
                        order = 2
                    ),
                    Phrase(
                        learningText = "Pull down to see when your first word comes\uD83D\uDC46",
                        translatedText = "This is how you see time until next notification",
                        languagePair = languagePair,
                        type = Phrase.PhraseType.guidePullDown,
                        order = 3
                    ),
                    Phrase(
                        learningText = "Cool! While you’re waiting, add your own word. Swipe right \uD83D\uDC48",
                        translatedText = "Just follow the emoji direction",
                        languagePair = languagePair,
                        type = Phrase.PhraseType.guideSwipeRight,
                        order = 4
                    ),
                )
            }

            // From here on every pair keeps the same English learning text and puts the
            // target-language version of it in translatedText.
            LanguagePair.PairType.learnEnWithRu -> {
                arrayOf(
                    Phrase(
                        learningText = "Hi! It’s time to make notifications useful",
                        translatedText = "Хээээй! Пора сделать уведомления полезными",
                        languagePair = languagePair,
                        type = Phrase.PhraseType.guideMakeNotificationsUseful,
                        order = 0
                    ),
                    Phrase(
                        learningText = "At first, set the word timer & your level in the settings tab",
                        translatedText = "Для начала установите таймер слов и свой уровень во вкладке настроек",
                        languagePair = languagePair,
                        type = Phrase.PhraseType.guideSetTimer,
                        order = 1
                    ),
                    Phrase(
                        learningText = "Okay, we have confirmed your settings!",
                        translatedText = "Хорошо, мы установили настройки для вас!",
                        languagePair = languagePair,
                        type = Phrase.PhraseType.guideDidSetTimer,
                        order = 2
                    ),
                    Phrase(
                        learningText = "Pull down to see when your first word comes\uD83D\uDC46",
                        translatedText = "Потяните вниз, чтобы увидеть, когда придет ваше первое слово",
                        languagePair = languagePair,
                        type = Phrase.PhraseType.guidePullDown,
                        order = 3
                    ),
                    Phrase(
                        learningText = "Cool! While you’re waiting, add your own word. Swipe right \uD83D\uDC48",
                        translatedText = "Круто! Пока ждешь, добавь свое слово. Проведи пальцем вправо",
                        languagePair = languagePair,
                        type = Phrase.PhraseType.guideSwipeRight,
                        order = 4
                    ),
                )
            }

            // Each phrase here matches the others by type and order, so nextStep finds the same
            // steps whichever pair is active.
            LanguagePair.PairType.learnEnWithEs -> {
                arrayOf(
                    Phrase(
                        learningText = "Hi! It’s time to make notifications useful",
                        translatedText = "¡Hola! Es hora de hacer que las notificaciones sean útiles",
                        languagePair = languagePair,
                        type = Phrase.PhraseType.guideMakeNotificationsUseful,
                        order = 0
                    ),
                    Phrase(
                        learningText = "At first, set the word timer & your level in the settings tab",
                        translatedText = "Al principio, ahora configura el temporizador de palabras y tu nivel en la pestaña de configuración",
                        languagePair = languagePair,
                        type = Phrase.PhraseType.guideSetTimer,
                        order = 1
                    ),
                    Phrase(
                        learningText = "Okay, we have confirmed your settings!",
                        translatedText = "¡Okey, hemos terminado con tu configuración!",
                        languagePair = languagePair,
                        type = Phrase.PhraseType.guideDidSetTimer,
                        order = 2
                    ),
                    Phrase(
                        learningText = "Pull down to see when your first word comes\uD83D\uDC46",
                        translatedText = "Desliza hacia abajo para ver cuando tu primera palabra llegue",
                        languagePair = languagePair,
                        type = Phrase.PhraseType.guidePullDown,
                        order = 3
                    ),
                    Phrase(
                        learningText = "Cool! While you’re waiting, add your own word. Swipe right \uD83D\uDC48",
                        translatedText = "¡Genial! Mientras esperas, añade tu propia palabra. Desliza a la derecha",
                        languagePair = languagePair,
                        type = Phrase.PhraseType.guideSwipeRight,
                        order = 4
                    ),
                )
            }

            // A separate set from learnEnWithEs, so the two pairs can word the same tutorial lines
            // differently.
            LanguagePair.PairType.learnEnWithEs_MX -> {
                arrayOf(
                    Phrase(
                        learningText = "Hi! It’s time to make notifications useful",
                        translatedText = "¡Hola! Es hora de volver útiles esas notificaciones.",
                        languagePair = languagePair,
                        type = Phrase.PhraseType.guideMakeNotificationsUseful,
                        order = 0
                    ),
                    Phrase(
                        learningText = "At first, set the word timer & your level in the settings tab",
                        translatedText = "Al principio, ahora configure las palabras, temporizador y su nivel en la pestaña de Configuración",
                        languagePair = languagePair,
                        type = Phrase.PhraseType.guideSetTimer,
                        order = 1
                    ),
                    Phrase(
                        learningText = "Okay, we have confirmed your settings!",
                        translatedText = "¡Ok, hemos confirmado su configuración!",
                        languagePair = languagePair,
                        type = Phrase.PhraseType.guideDidSetTimer,
                        order = 2
                    ),
                    Phrase(
                        learningText = "Pull down to see when your first word comes\uD83D\uDC46",
                        translatedText = "Deslice hacia abajo para ver cuando su primera palabra aparezca",
                        languagePair = languagePair,
                        type = Phrase.PhraseType.guidePullDown,
                        order = 3
                    ),
                    Phrase(
                        learningText = "Cool! While you’re waiting, add your own word. Swipe right \uD83D\uDC48",
                        translatedText = "¡Genial! Mientras esperas, añade tu propia palabra. Desliza a la derecha",
                        languagePair = languagePair,
                        type = Phrase.PhraseType.guideSwipeRight,
                        order = 4
                    ),

                    )
            }

            // The same five types and orders as the other pairs, with the translations in
            // simplified Chinese.
            LanguagePair.PairType.learnEnWithZh -> {
                arrayOf(
                    Phrase(
                        learningText = "Hi! It’s time to make notifications useful",
                        translatedText = "嗨！是时候让通知变得有用了",
                        languagePair = languagePair,
                        type = Phrase.PhraseType.guideMakeNotificationsUseful,
                        order = 0
                    ),
                    Phrase(
                        learningText = "At first, set the word timer & your level in the settings tab",
                        translatedText = "首先，现在在设置选项中设置单词计数器和您的语言级别",
                        languagePair = languagePair,
                        type = Phrase.PhraseType.guideSetTimer,
                        order = 1
                    ),
                    Phrase(
                        learningText = "Okay, we have confirmed your settings!",
                        translatedText = "好的，我们已经确认您的设置！",
                        languagePair = languagePair,
                        type = Phrase.PhraseType.guideDidSetTimer,
                        order = 2
                    ),
                    Phrase(
                        learningText = "Pull down to see when your first word comes\uD83D\uDC46",
                        translatedText = "下拉以查看您的第一个单词的出现时间",
                        languagePair = languagePair,
                        type = Phrase.PhraseType.guidePullDown,
                        order = 3
                    ),
                    Phrase(
                        learningText = "Cool! While you’re waiting, add your own word. Swipe right \uD83D\uDC48",
                        translatedText = "很酷！在等待期间，请添加您自己的单词。向右滑动",
                        languagePair = languagePair,
                        type = Phrase.PhraseType.guideSwipeRight,
                        order = 4
                    ),
                )
            }

            // The last branch of the when, with the translations in French.
            LanguagePair.PairType.learnEnWithFr -> {
                arrayOf(
                    Phrase(
                        learningText = "Hi! It’s time to make notifications useful",
                        translatedText = "Salut ! Il est temps de rendre les notifications utiles",
                        languagePair = languagePair,
                        type = Phrase.PhraseType.guideMakeNotificationsUseful,
                        order = 0
                    ),
                    Phrase(
                        learningText = "At first, set the word timer & your level in the settings tab",
                        translatedText = "Au début, définissez le minuteur de mots et votre niveau dans l'onglet Paramètres",
                        languagePair = languagePair,
                        type = Phrase.PhraseType.guideSetTimer,
                        order = 1
                    ),
                    Phrase(
                        learningText = "Okay, we have confirmed your settings!",
                        translatedText = "Ok, nous avons confirmé vos paramètres\u00A0!",
                        languagePair = languagePair,
                        type = Phrase.PhraseType.guideDidSetTimer,
                        order = 2
                    ),
                    Phrase(
                        learningText = "Pull down to see when your first word comes\uD83D\uDC46",
                        translatedText = "Descendez pour voir quand votre premier mot apparaît",
                        languagePair = languagePair,
                        type = Phrase.PhraseType.guidePullDown,
                        order = 3
                    ),
                    Phrase(
                        learningText = "Cool! While you’re waiting, add your own word. Swipe right \uD83D\uDC48",
                        translatedText = "Cool ! Pendant que vous attendez, ajoutez votre propre mot. Glissez vers la droite",
                        languagePair = languagePair,
                        type = Phrase.PhraseType.guideSwipeRight,
                        order = 4
                    ),
                )
            }
        }
    }

}
