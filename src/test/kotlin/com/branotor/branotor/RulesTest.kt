/*
 * Tests rules the screens depend on, without driving them. Stored settings, levels per language
 * pair, how many words the cards need, which request failures raise dialogs, and locale-dependent
 * texts are each called directly. Every test works on the shared `AppConfig` and `DB` state that
 * `AppTest` provides. The locale test runs under a Spanish device configuration and reinitialises
 * `ContentManager` from it first.
 */
package com.branotor.branotor

import com.branotor.branotor.DataBase.DB
import com.branotor.branotor.Manager.CardsDataManager
import com.branotor.branotor.Manager.LocalizationManager
import com.branotor.branotor.Manager.TutorialManager
import com.branotor.branotor.Models.Day
import com.branotor.branotor.Models.DifficultyLevel
import com.branotor.branotor.Models.Language
import com.branotor.branotor.Models.LanguagePair
import com.branotor.branotor.Models.NotificationsPeriod
import com.branotor.branotor.Models.RemoteConfig.TranslatableText
import com.branotor.branotor.Utils.Networking.API
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** The rules the screens rest on: stored settings, levels, the cards' threshold, error routing, locales. */
class RulesTest : AppTest() {

    @Test
    fun aStoredNotificationWindowSurvivesAndACorruptOneFallsBackToNineHours() {
        val start = DateTime(2026, 1, 5, 7, 30, DateTimeZone.UTC)
        AppConfig.currentNotificationsPeriod = NotificationsPeriod(start, start.plusHours(12))
        // A window read back from preferences must equal the one stored, by `isTheSameAs`.
        assertTrue(AppConfig.currentNotificationsPeriod.isTheSameAs(NotificationsPeriod(start, start.plusHours(12))))

        // The window is stored as JSON under this key. Writing an unparseable value there makes
        // the getter fall back to a default window.
        AppConfig.getPreferences().edit().putString("currentNotificationsPeriod", "{\"start\":\"x\"}").commit()
        val fallback = AppConfig.currentNotificationsPeriod
        // Dividing the millisecond span by 3,600,000 gives hours, so a nine-hour default yields 9.
        assertEquals(9, (fallback.endTimeUTC.millis - fallback.startTimeUTC.millis) / 3_600_000)
    }

    @Test
    fun levelsDependOnTheLanguagePair() {
        val enEn = LanguagePair(LanguagePair.PairType.learnEnWithEn)
        val levels = DifficultyLevel.getLevels(enEn).toList()
        assertEquals(listOf(DifficultyLevel.intermediate, DifficultyLevel.advanced, DifficultyLevel.phrasalVerbs), levels)
        // After `getLevels` for English with English, the advanced level carries a second line.
        assertEquals("IELTS • TOEFL • TOEIC ", DifficultyLevel.advanced.secondLine)

        val ru = DifficultyLevel.getLevels(LanguagePair(LanguagePair.PairType.learnEnWithRu)).toList()
        assertEquals(4, ru.size)
        // After `getLevels` for the Russian pair, the same level has no second line, so it
        // reflects the pair last passed to `getLevels`.
        assertNull(DifficultyLevel.advanced.secondLine)

        AppConfig.currentLanguagePair = enEn
        // Setting the pair changes the default level: advanced for English with English,
        // intermediate for the French pair.
        assertEquals(DifficultyLevel.advanced, AppConfig.currentDifficultyLevel)
        AppConfig.currentLanguagePair = LanguagePair(LanguagePair.PairType.learnEnWithFr)
        assertEquals(DifficultyLevel.intermediate, AppConfig.currentDifficultyLevel)
        assertEquals(7, AppConfig.currentLanguagePair.identifier)
    }

    @Test
    fun cardsNeedTwoWordsBesidesTheTutorialDay() {
        TutorialManager.addTutorialToDB(DB.getDbHelper().writableDatabase)
        fun day(n: Int) = DB.insertDay(Day(dayID = n, number = n, difficulty = DifficultyLevel.advanced,
            learningWord = "w$n", translatedWord = "t$n", languagePair = AppConfig.currentLanguagePair))
        day(0)
        // The tutorial day does not count. With it and day 0, the regular deck has one word and is
        // not available; day 1 makes two.
        assertFalse(CardsDataManager.isCardsAvailable(CardsDataManager.DictType.Regular))
        day(1)
        assertTrue(CardsDataManager.isCardsAvailable(CardsDataManager.DictType.Regular))
        assertEquals(2, CardsDataManager.getPhrasesForDict(CardsDataManager.DictType.Regular).size)

        DB.insertPersonalPhrase("a", "b", "en", "1")
        DB.insertPersonalPhrase("c", "d", "en", "2")
        // The user's own list needs three words, so two are not enough.
        assertFalse(CardsDataManager.isCardsAvailable(CardsDataManager.DictType.MyPushList))
        DB.insertPersonalPhrase("e", "f", "en", "3")
        assertTrue(CardsDataManager.isCardsAvailable(CardsDataManager.DictType.MyPushList))
    }

    @Test
    fun onlyServerFaultsReachTheErrorDialogAndNeverForUiTexts() {
        // UI-text requests never raise the error dialog, even on a 500, and a 404 does not either;
        // a 503 on words does.
        assertFalse(API.shouldHandleError("/api/v1/ui/translations", 500))
        assertFalse(API.shouldHandleError("/api/v1/words", 404))
        assertTrue(API.shouldHandleError("/api/v1/words", 503))
        // The no-internet handling skips the push/next path but applies to user status.
        assertFalse(API.shouldHandleNoInternetError("/api/v1/push/next", 500))
        assertTrue(API.shouldHandleNoInternetError("/api/v1/user/status", 500))
    }

    @Test
    @Config(qualifiers = "es-rES")
    fun textsFollowTheDeviceLanguage() {
        com.branotor.branotor.Manager.ContentManager.init(RuntimeEnvironmentApp.app.resources.configuration)
        // Under es-ES the locale code is 4, yet the UI file stays English.
        assertEquals(4, LocalizationManager.getLocaleCode())
        assertEquals("ui_en.json", LocalizationManager.getUiFileName())
        // With the device in Spanish, `localized` returns the fifth constructor argument.
        assertEquals("Hola", TranslatableText("Привет", "Hello", "Salut", "Ni hao", "Hola", "Qué onda").localized())
        assertEquals(LanguagePair.PairType.learnEnWithEs, com.branotor.branotor.Manager.ContentManager.inferredLanguagePair().type)
        // A language's English name is its own, whatever the device's language.
        assertEquals("Russian", Language(Language.LanguageCode.ru).englishName)
        assertEquals("Spanish (Mexico)", Language(Language.LanguageCode.es_MX).englishName)
    }
}
