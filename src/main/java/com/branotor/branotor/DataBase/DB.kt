/*
 * Keeps the app's learning data in SQLite: dated days, the phrases belonging to them, and
 * user-entered personal phrases, all reached through one shared DBHelper. Write methods first
 * check whether a row with the same ID is already there, then insert or update it, and most of
 * them finish by calling updateCallBack. Read methods run SQL queries and turn each row into a
 * model through the create*FromCursor helpers; a helper returns null for a row it cannot parse,
 * and callers skip that row. Favorites are collected from three tables in a fixed order: personal
 * phrases, then phrases, then days. The optional dbl parameter lets a caller use a database it
 * already holds for the write itself.
 */
package com.branotor.branotor.DataBase

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import com.google.gson.Gson
import com.branotor.branotor.AppConfig
import com.branotor.branotor.Models.Day
import com.branotor.branotor.Models.DifficultyLevel
import com.branotor.branotor.Models.Language
import com.branotor.branotor.Models.LanguagePair
import com.branotor.branotor.Models.Phrase
import com.branotor.branotor.BranoTor

object DB {

    /**
     * Set by init() or, on first use, by getDbHelper(); every query in this object goes through
     * getDbHelper() so that a missing init() does not throw.
     */
    lateinit var mDbHelper: DBHelper
    /**
     * Listener called synchronously after insert, update, favorite toggle, delete and
     * resetProgress; clearHistory and clearData do not call it.
     */
    var updateCallBack: (()->Unit)? = null

    fun init() {
        mDbHelper = DBHelper(BranoTor.context)
    }

    /**
     * Creates the helper lazily when init() has not run yet. Both paths use BranoTor.context.
     */
    fun getDbHelper(): DBHelper {
        // Checking isInitialized first stops the lateinit property from throwing
        // UninitializedPropertyAccessException on first access.
        if (!(::mDbHelper.isInitialized)) {
            mDbHelper = DBHelper(BranoTor.context)
        }

        return mDbHelper
    }

    fun insertPhrase(phrase: Phrase, day: Day, dbl: SQLiteDatabase? = null) {
        // The existence check always reads through the helper, not dbl; a phrase whose dayId is -1
        // skips it (see isPhraseExist), so it always goes on to the insert.
        if (isPhraseExist(phrase)) {
            return
        }

        val db = (dbl ?: getDbHelper().writableDatabase)
        val values = ContentValues()

        // A missing action is stored as the text "null"; createPhraseFromCursor fails to parse
        // that back into an enum, catches the error and sets action to null, so the round trip
        // works.
        values.put("action", phrase.action?.name ?: "null")
        values.put("phraseID", phrase.phraseID)
        values.put("learningText", phrase.learningText)
        values.put("phrase_order", phrase.order)
        values.put("showDate", "null")
        values.put("translationText", phrase.translatedText)
        values.put("type", phrase.type.name)
        // dayNumber is the join key that read queries match against day.number to get language
        // codes for the phrase.
        values.put("dayNumber", day.number)

        db?.insert("phrase", null, values)

        Log.v("DB_TAG","inserting phrase: ${Gson().toJson(phrase)}")
        // The owning day is created if it is missing, using the same dbl. insertDay calls
        // updateCallBack itself, so adding a new day makes the callback fire once there and once
        // more below.
        if (!DB.isDayExist(day, dbl)) {
            DB.insertDay(day, false, dbl)
        }
        updateCallBack?.invoke()
    }

    fun insertPersonalPhrase(learningText: String, translationText: String, voiceLang: String, phraseID: String, dbl: SQLiteDatabase? = null) {

        // Personal phrases are unique by phraseID; a repeated ID returns early without writing and
        // without calling updateCallBack.
        if (isPersonalPhraseExist(phraseID)) return

        val db = (dbl ?: getDbHelper().writableDatabase)
        val values = ContentValues()
        // New personal phrases start out not favorite, which keeps them out of the
        // "personal_phrase_isFavorite==1" favorite queries until setPhraseIsFavorite changes them.
        values.put("personal_phrase_isFavorite", false)
        values.put("learningText", learningText)
        values.put("translationText", translationText)
        values.put("phraseID", phraseID)
        values.put("voiceLang", voiceLang)


        db?.insert("personal_phrase", null, values)
        Log.v("DB_TAG","inserting personal phrase")
        updateCallBack?.invoke()
    }


    fun updatePersonalPhrase(learningText: String, translationText: String, voiceLang: String, phraseID: String, dbl: SQLiteDatabase? = null) {
        val db = (dbl ?: getDbHelper().writableDatabase)
        val values = ContentValues()
        values.put("learningText", learningText)
        values.put("translationText", translationText)
        values.put("voiceLang", voiceLang)

        // Only text and voice language change here; the favorite flag is left as it is. An unknown
        // phraseID updates zero rows and raises no error.
        db?.update("personal_phrase", values, "phraseID = ?", arrayOf(phraseID))
        Log.v("DB_TAG","updating personal phrase")
        updateCallBack?.invoke()

    }

    /**
     * Result order is: favorite personal phrases (newest _id first), then favorite phrases
     * (highest day, then highest order), then favorite days. Each item is marked as not first-time
     * showing.
     */
    fun getAllFavorites(): ArrayList<Phrase> {
        val favorites = ArrayList<Phrase>()
        val db = getDbHelper().readableDatabase

        val cursorPersonal = db.rawQuery("SELECT * FROM personal_phrase WHERE personal_phrase_isFavorite==1 ORDER BY _id DESC", arrayOf())
        while (cursorPersonal.moveToNext()) {
            val phr = createPersonalPhraseFromCursor(cursorPersonal)
            if (phr != null) {
                phr.isFirstTimeShowing = false
                favorites.add(phr)
            }
        }


        cursorPersonal.close()

        // The LEFT JOIN supplies the day's language codes. A phrase with no matching day gets null
        // codes, parsing throws, and the row is left out.
        val cursor = db.rawQuery("SELECT * FROM phrase LEFT JOIN day ON phrase.dayNumber=day.number WHERE phrase.phrase_isFavorite==1 ORDER BY phrase.dayNumber DESC, phrase.phrase_order DESC", arrayOf())
        while (cursor.moveToNext()) {
            val phrase = createPhraseFromCursor(cursor)
            if (phrase != null) {
                phrase.isFirstTimeShowing = false
                favorites.add(phrase)
            }
        }

        cursor.close()

        // Favorite days come back as Phrase objects whose phraseID is the dayID, so
        // setPhraseIsFavorite and isPhraseFavorite can look them up by that ID.
        val cursorDay = db.rawQuery("SELECT * FROM day WHERE day_isFavorite==1 ORDER BY _id DESC", arrayOf())
        while (cursorDay.moveToNext()) {
            val day = createDayPhraseFromCursor(cursorDay)
            if (day != null) {
                day.isFirstTimeShowing = false
                favorites.add(day)
            }
        }

        cursorDay.close()


        return favorites
    }

    /**
     * Looks up the ID in personal_phrase, phrase and day, in that order, and returns the favorite
     * flag of the first row it finds. For example, if the ID is a non-favorite personal phrase and
     * also a favorite day, the result is false.
     */
    fun isPhraseFavorite(phrase: Phrase): Boolean {
        val allPhrases = ArrayList<Phrase>()
        val db = getDbHelper().readableDatabase

        val cursorPersonal = db.rawQuery("SELECT * FROM personal_phrase WHERE phraseID==? ORDER BY _id DESC", arrayOf(phrase.phraseID ?: ""))
        while (cursorPersonal.moveToNext()) {
            val phr = createPersonalPhraseFromCursor(cursorPersonal)
            if (phr != null) {
                phr.isFirstTimeShowing = false
                allPhrases.add(phr)
            }
        }


        cursorPersonal.close()

        val cursor = db.rawQuery("SELECT * FROM phrase LEFT JOIN day ON phrase.dayNumber=day.number WHERE phraseID==? ORDER BY phrase.dayNumber DESC, phrase.phrase_order DESC", arrayOf(phrase.phraseID ?: ""))
        while (cursor.moveToNext()) {
            val phr = createPhraseFromCursor(cursor)
            if (phr != null) {
                phr.isFirstTimeShowing = false
                allPhrases.add(phr)
            }
        }

        cursor.close()

        // The phrase's ID is compared against day.dayID, to match the Phrase objects built by
        // createDayPhraseFromCursor.
        val cursorDay = db.rawQuery("SELECT * FROM day WHERE dayID==? ORDER BY _id DESC", arrayOf(phrase.phraseID ?: ""))
        while (cursorDay.moveToNext()) {
            val day = createDayPhraseFromCursor(cursorDay)
            if (day != null) {
                day.isFirstTimeShowing = false
                allPhrases.add(day)
            }
        }

        cursorDay.close()

        if(allPhrases.size>0){
            return  allPhrases[0].isFavorite
        } else{
            return false
        }

    }

    fun setPhraseIsFavorite(phrase: Phrase, isFavorite: Boolean) {
        val db = getDbHelper().writableDatabase

        // Passing false finds tutorial phrases too (dayId -1), which the default check in
        // isPhraseExist would report as missing.
        var exist = isPhraseExist(phrase, false)

        // Each of the three tables is updated on its own, so an ID present in several tables gets
        // the new flag in all of them.
        if (exist) {
            val values = ContentValues()
            values.put("phrase_isFavorite", if(isFavorite) 1 else 0)

            db?.update("phrase", values, "phraseID = ?", arrayOf(phrase.phraseID ?: ""))
        }

        exist = isPersonalPhraseExist(phrase.phraseID ?: "")
        if (exist) {
            val values = ContentValues()
            values.put("personal_phrase_isFavorite", if(isFavorite) 1 else 0)

            db?.update("personal_phrase", values, "phraseID = ?", arrayOf(phrase.phraseID ?: ""))
        }

        // isDayExist is true only when exactly one day row has this dayID; with duplicate rows,
        // the day's flag is left unchanged.
        exist = isDayExist(phrase.phraseID ?: "")
        if (exist) {
            val values = ContentValues()
            values.put("day_isFavorite", if(isFavorite) 1 else 0)

            db?.update("day", values, "dayID = ?", arrayOf(phrase.phraseID ?: ""))
        }
        Log.v("DB_TAG", "updating personal phrase")
        updateCallBack?.invoke()

    }


    /**
     * Returns every personal phrase, newest _id first; unlike the favorites lists,
     * isFirstTimeShowing keeps the value set by the Phrase constructor.
     */
    fun getAllPersonalPhrases(): ArrayList<Phrase> {
        val personalPhrases = ArrayList<Phrase>()
        val db = getDbHelper().readableDatabase

        val cursor = db.rawQuery("SELECT * FROM personal_phrase ORDER BY _id DESC", arrayOf())
        while (cursor.moveToNext()) {
            val phrase = createPersonalPhraseFromCursor(cursor)
            if (phrase != null) {
                personalPhrases.add(phrase)
            }
        }
        cursor.close()

        return personalPhrases
    }

    fun deletePersonalPhrase(phraseId: String) {
        val db = getDbHelper().writableDatabase
        db.execSQL("DELETE FROM  personal_phrase  WHERE  phraseID =?", arrayOf(phraseId))
        updateCallBack?.invoke()

    }


    /**
     * The language pair comes from AppConfig.currentLanguagePair, not from the day row's stored
     * codes, and order is fixed at 0. Any column error is logged and gives null.
     */
    fun createDayPhraseFromCursor(cursor: Cursor): Phrase? {
        return try {
            val dayID = cursor.getString(cursor.getColumnIndexOrThrow("dayID"))
            val learningWord = cursor.getString(cursor.getColumnIndexOrThrow("learningWord"))
            val translationWord = cursor.getString(cursor.getColumnIndexOrThrow("translationWord"))
            val isFavorite = cursor.getInt(cursor.getColumnIndexOrThrow("day_isFavorite"))==1
            Phrase(phraseID = dayID, learningText = learningWord, translatedText = translationWord, languagePair = AppConfig.currentLanguagePair, order = 0, isFavorite = isFavorite)
        } catch (e: java.lang.Exception) {
            Log.e("DB", "Phrase read ERROR, log:")
            e.printStackTrace()
            null
        }
    }



    /**
     * voiceLang is read only here; phrases read from the phrase or day tables get no voiceLang.
     */
    fun createPersonalPhraseFromCursor(cursor: Cursor): Phrase? {
        return try {
            val phraseID = cursor.getString(cursor.getColumnIndexOrThrow("phraseID"))
            val learningText = cursor.getString(cursor.getColumnIndexOrThrow("learningText"))
            val translationText = cursor.getString(cursor.getColumnIndexOrThrow("translationText"))
            val isFavorite = cursor.getInt(cursor.getColumnIndexOrThrow("personal_phrase_isFavorite"))==1
            val voiceLang = cursor.getString(cursor.getColumnIndexOrThrow("voiceLang"))
            Phrase(phraseID = phraseID, learningText = learningText, translatedText = translationText, languagePair = AppConfig.currentLanguagePair, order = 0, isFavorite = isFavorite, voiceLang = voiceLang)
        } catch (e: java.lang.Exception) {
            Log.e("DB", "Phrase read ERROR, log:")
            e.printStackTrace()
            null
        }
    }


    /**
     * Deletes every day and phrase except those numbered -1; personal phrases are kept. SQLite's
     * integer affinity makes the text '-1' compare equal to the number -1.
     */
    fun resetProgress() {
        val db = getDbHelper().writableDatabase
        db.execSQL("DELETE FROM  day  WHERE  number !='-1'")
        db.execSQL("DELETE FROM  phrase  WHERE  dayNumber !='-1'")
        updateCallBack?.invoke()

    }

    fun getRegularWordsNumber(): Int {

        val db = getDbHelper().readableDatabase
        val cursor = db.query("day", arrayOf("_id"), null, null, null, null, null)

        // One row is subtracted from the day count, so 5 day rows give 4 and an empty table gives
        // -1.
        return cursor.use { it.count - 1 }
    }

    fun getPersonalPhrasesNumber(): Int {

        val db = getDbHelper().readableDatabase
        val cursor = db.query("personal_phrase", arrayOf("_id"), null, null, null, null, null)

        return cursor.use { it.count }
    }

    /**
     * Counts rows from the same three queries as getAllFavorites without parsing them, so the
     * total can be larger than that list when some rows fail to parse.
     */
    fun getFavoritesPhrasesNumber(): Int {

        var ret = 0

        val db = getDbHelper().readableDatabase

        val cursorPersonal = db.rawQuery("SELECT * FROM personal_phrase WHERE personal_phrase_isFavorite==1 ORDER BY _id DESC", arrayOf())
        ret+=cursorPersonal.use { it.count }

        val cursor = db.rawQuery("SELECT * FROM phrase LEFT JOIN day ON phrase.dayNumber=day.number WHERE phrase.phrase_isFavorite==1 ORDER BY phrase.dayNumber DESC, phrase.phrase_order DESC", arrayOf())
        ret+=cursor.use { it.count }

        val cursorDay = db.rawQuery("SELECT * FROM day WHERE day_isFavorite==1 ORDER BY _id DESC", arrayOf())
        ret+=cursorDay.use { it.count }


        return ret
    }


    fun getPayedDaysNumber(): Int {

        val db = getDbHelper().readableDatabase
        // Days whose type is NULL are also left out, because in SQL a comparison with NULL is
        // never true.
        val cursor = db.query("day", arrayOf("_id"), "type != ? AND type != ?", arrayOf(Day.DayType.demo.name, Day.DayType.tutorial.name), null, null, null)

        return cursor.use { it.count }
    }

    fun isDayExist(dayId: String, dbl: SQLiteDatabase? = null): Boolean {
        val db = (dbl ?: getDbHelper().readableDatabase)
        val cursor = db.query("day", arrayOf("_id"), "dayID = ?", arrayOf(dayId), null, null, null)
        // Requires exactly one match: zero or two or more rows with this dayID both give false.
        return cursor.use { it.count == 1 }
    }

    fun isDayExist(day: Day, dbl: SQLiteDatabase? = null): Boolean {
        val db = (dbl ?: getDbHelper().readableDatabase)
        // Same check as the String overload, with the day's numeric dayID converted to text for
        // the binding.
        val cursor = db.query("day", arrayOf("_id"), "dayID = ?", arrayOf(day.dayID.toString()), null, null, null)
        return cursor.use { it.count == 1 }
    }

    fun isPersonalPhraseExist(phraseId: String): Boolean {

        val db = getDbHelper().readableDatabase
        val cursor = db.query("personal_phrase", arrayOf("_id"), "phraseID = ?", arrayOf(phraseId), null, null, null)
        return cursor.use { it.count > 0 }

    }

    fun isPhraseExist(phrase: Phrase, exceptTutorial: Boolean = true): Boolean {
        // With the default exceptTutorial, a phrase from day -1 is reported missing without
        // querying, which lets insertPhrase go ahead with it.
        if (phrase.dayId == -1 && exceptTutorial) {
            return false
        }
        val db = getDbHelper().readableDatabase
        val cursor = db.query("phrase", arrayOf("_id"), "phraseID = ?", arrayOf(phrase.phraseID), null, null, null)
        return cursor.use { it.count > 0 }

    }

    /**
     * Skips the insert, and the callback, when a row with this dayID already exists, checked
     * through dbl when one is given.
     */
    fun insertDay(day: Day, needNotification: Boolean = false, dbl: SQLiteDatabase? = null) {
        if (isDayExist(day, dbl)) {
            return
        }

        // Day 0 is always stored as the demo day
        if (day.number == 0) {
            // This changes the type on the Day object the caller passed in, not just on the stored
            // row.
            day.type = Day.DayType.demo
        }
        val db = (dbl ?: getDbHelper().writableDatabase)
        val values = ContentValues()
        // Enums are stored by name and read back with valueOf in createDayFromCursor;
        // day_isFavorite is not set, so it takes the column default.
        values.put("difficulty", day.difficulty.name)
        values.put("dayID", day.dayID)
        values.put("learningLanguageCode", day.languagePair.learningLanguage.code.name)
        values.put("learningWord", day.learningWord)
        values.put("number", day.number)
        values.put("translationLanguageCode", day.languagePair.translationLanguage.code.name)
        values.put("translationWord", day.translatedWord)
        values.put("type", day.type.name)

        db?.insert("day", null, values)

        updateCallBack?.invoke()

    }

    /**
     * Keyed by day number, in descending number order. If two rows share a number, the later row
     * replaces the value but the key keeps its first position.
     */
    fun getAllDays(): LinkedHashMap<Int, Day> {
        val days = LinkedHashMap<Int, Day>()

        val db = getDbHelper().readableDatabase

        val cursor = db.rawQuery("SELECT * FROM day ORDER BY number DESC", arrayOf())
        while (cursor.moveToNext()) {
            val day = createDayFromCursor(cursor)
            if (day != null) {
                days[day.number] = day
            }
        }
        cursor.close()

        return days
    }

    /**
     * Includes phrases from every day, tutorial ones too, sorted by day number and then by phrase
     * order, highest first.
     */
    fun getAllPhrases(): ArrayList<Phrase> {
        val allPhrases = ArrayList<Phrase>()
        val db = getDbHelper().readableDatabase

        val cursor = db.rawQuery("SELECT * FROM phrase LEFT JOIN day ON phrase.dayNumber=day.number ORDER BY phrase.dayNumber DESC, phrase.phrase_order DESC", arrayOf())
        while (cursor.moveToNext()) {
            val phrase = createPhraseFromCursor(cursor)
            if (phrase != null) {
                allPhrases.add(phrase)
            }
        }
        cursor.close()

        return allPhrases
    }

    /**
     * Returns at most 10 days, excluding dayID -1: a random set, or the highest numbers. Because
     * results are keyed by number, rows with duplicate numbers give fewer than 10 entries.
     */
    fun getRegularWordsForCards(isRandom: Boolean): LinkedHashMap<Int, Day> {
        val allDays = LinkedHashMap<Int, Day>()

        val db = getDbHelper().readableDatabase

        val cursor = if (isRandom) db.rawQuery("SELECT * FROM day WHERE day.dayID!=-1 ORDER BY RANDOM() LIMIT 10", arrayOf())
        else db.rawQuery("SELECT * FROM day WHERE day.dayID!=-1 ORDER BY number DESC LIMIT 10", arrayOf())

        while (cursor.moveToNext()) {
            val day = createDayFromCursor(cursor)
            if (day != null) {
                allDays[day.number] = day
            }
        }
        cursor.close()

        return allDays
    }

    /**
     * At most 10 personal phrases: a random sample or the 10 newest by _id.
     */
    fun getPersonalPhrasesForCards(isRandom: Boolean): ArrayList<Phrase> {
        val personalPhrases = ArrayList<Phrase>()
        val db = getDbHelper().readableDatabase

        val cursor = if (isRandom) db.rawQuery("SELECT * FROM personal_phrase ORDER BY RANDOM() LIMIT 10", arrayOf())
        else db.rawQuery("SELECT * FROM personal_phrase ORDER BY _id DESC LIMIT 10", arrayOf())

        while (cursor.moveToNext()) {
            val phrase = createPersonalPhraseFromCursor(cursor)
            if (phrase != null) {
                personalPhrases.add(phrase)
            }
        }
        cursor.close()

        return personalPhrases
    }


    /**
     * Builds the same combined list as getAllFavorites, then trims it to at most 10 entries.
     */
    fun getFavoritesForCards(isRandom: Boolean): ArrayList<Phrase> {
        val allPhrases = ArrayList<Phrase>()
        val db = getDbHelper().readableDatabase

        val cursorPersonal = db.rawQuery("SELECT * FROM personal_phrase WHERE personal_phrase_isFavorite==1 ORDER BY _id DESC", arrayOf())
        while (cursorPersonal.moveToNext()) {
            val phr = createPersonalPhraseFromCursor(cursorPersonal)
            if (phr != null) {
                phr.isFirstTimeShowing = false
                allPhrases.add(phr)
            }
        }


        cursorPersonal.close()

        val cursor = db.rawQuery("SELECT * FROM phrase LEFT JOIN day ON phrase.dayNumber=day.number WHERE phrase.phrase_isFavorite==1 ORDER BY phrase.dayNumber DESC, phrase.phrase_order DESC", arrayOf())
        while (cursor.moveToNext()) {
            val phrase = createPhraseFromCursor(cursor)
            if (phrase != null) {
                phrase.isFirstTimeShowing = false
                allPhrases.add(phrase)
            }
        }

        cursor.close()

        val cursorDay = db.rawQuery("SELECT * FROM day WHERE day_isFavorite==1 ORDER BY _id DESC", arrayOf())
        while (cursorDay.moveToNext()) {
            val day = createDayPhraseFromCursor(cursorDay)
            if (day != null) {
                day.isFirstTimeShowing = false
                allPhrases.add(day)
            }
        }

        cursorDay.close()

        val retList = ArrayList<Phrase>()
        // The random branch draws without repeats. Each picked item is removed from the list, so
        // with 4 favorites all 4 come back in shuffled order, and the loop ends when the list is
        // empty.
        if (isRandom) while (retList.size < 10) {
            if (allPhrases.size < 1) break
            val phrase = allPhrases.random()
            retList.add(phrase)
            allPhrases.remove(phrase)
        } else {
            // The non-random branch takes the first 10 items in the combined order (personal,
            // phrase, day); a shorter list is returned whole.
            for (i in 0..9) {
                if (i < allPhrases.size) {
                    retList.add(allPhrases.get(i))
                }
            }
        }

        return retList
    }

    /**
     * Numeric columns are read as strings and converted with toInt. Any missing column, bad number
     * or unknown enum name makes the method return null without logging.
     */
    fun createDayFromCursor(cursor: Cursor): Day? {
        return try {
            val dayID = cursor.getString(cursor.getColumnIndexOrThrow("dayID")).toInt()
            val number = cursor.getString(cursor.getColumnIndexOrThrow("number")).toInt()
            val difficulty = DifficultyLevel.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("difficulty")))
            val learningWord = cursor.getString(cursor.getColumnIndexOrThrow("learningWord"))
            val translationWord = cursor.getString(cursor.getColumnIndexOrThrow("translationWord"))
            val type = Day.DayType.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("type")))
            val learningLanguage = Language(Language.LanguageCode.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("learningLanguageCode"))))
            val translationLanguage = Language(Language.LanguageCode.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("translationLanguageCode"))))
            val languagePair = LanguagePair(learningLanguage, translationLanguage)

            Day(dayID, number, difficulty, learningWord, translationWord, type, languagePair)
        } catch (e: java.lang.Exception) {
            null
        }

    }

    /**
     * Expects a row from the phrase LEFT JOIN day query: the language codes come from the day
     * columns, and everything else comes from the phrase columns.
     */
    fun createPhraseFromCursor(cursor: Cursor): Phrase? {
        return try {
            val learningLanguage = Language(Language.LanguageCode.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("learningLanguageCode"))))
            val translationLanguage = Language(Language.LanguageCode.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("translationLanguageCode"))))
            val languagePair = LanguagePair(learningLanguage, translationLanguage)

            // The action is parsed in its own try block, so an unknown or "null" action keeps the
            // row with a null action instead of dropping it.
            val action = try {
                Phrase.PhraseAction.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("action")))
            } catch (e: java.lang.Exception) {
                null
            }
            val phraseId = cursor.getString(cursor.getColumnIndexOrThrow("phraseID"))
            val learningText = cursor.getString(cursor.getColumnIndexOrThrow("learningText"))
            val order = cursor.getString(cursor.getColumnIndexOrThrow("phrase_order")).toInt()
            val showDate = cursor.getString(cursor.getColumnIndexOrThrow("showDate"))
            val translationText = cursor.getString(cursor.getColumnIndexOrThrow("translationText"))
            val type = Phrase.PhraseType.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("type")))
            val isFavorite = cursor.getInt(cursor.getColumnIndexOrThrow("phrase_isFavorite"))==1
            // The phrase's dayId is filled from dayNumber, the same value that links the phrase to
            // day.number.
            val dayId = cursor.getString(cursor.getColumnIndexOrThrow("dayNumber")).toInt()

            Phrase(phraseID = phraseId, learningText = learningText, translatedText = translationText, languagePair = languagePair, type = type, action = action, order = order, dayId = dayId, isFavorite = isFavorite)

        } catch (e: java.lang.Exception) {
            Log.e("DB", "Phrase read ERROR, log:")
            e.printStackTrace()
            null
        }
    }

    fun getLastPhrase(): Phrase? {
        var phrase: Phrase? = null
        val db = getDbHelper().readableDatabase

        // Picks the phrase with the highest phrase_order across all days, not the one from the
        // latest day. Returns null when there are no rows or the row fails to parse.
        val cursor = db.rawQuery("SELECT * FROM phrase LEFT JOIN day ON phrase.dayNumber=day.number ORDER BY phrase.phrase_order DESC LIMIT 1", arrayOf())
        if (cursor.moveToNext()) {
            phrase = createPhraseFromCursor(cursor)
        }

        cursor.close()

        return phrase

    }

    fun clearHistory() {
        val db = getDbHelper().writableDatabase
        // Removes the same rows as resetProgress, in the opposite order, but does not call
        // updateCallBack.
        val delCountPhr = db.delete("phrase", "dayNumber != -1", null)
        val delCountDay = db.delete("day", "number != -1", null)
        Log.v("qweqweqwe", "delCountDay: $delCountDay, delCountPhrase: $delCountPhr")
    }

    fun clearData() {

        // Both tables are dropped and created again empty, so the -1 tutorial rows are lost too;
        // personal_phrase is not touched, and no callback runs.
        getDbHelper().writableDatabase.execSQL("DROP TABLE IF EXISTS day")
        getDbHelper().writableDatabase.execSQL("DROP TABLE IF EXISTS phrase")

        getDbHelper().writableDatabase.execSQL("CREATE TABLE day (_id INTEGER PRIMARY KEY,difficulty TEXT,dayID TEXT,learningLanguageCode TEXT,learningWord TEXT,number INTEGER,translationLanguageCode TEXT,translationWord TEXT,day_isFavorite INTEGER DEFAULT 0,type TEXT)")
        // Here phraseID is declared UNIQUE, and the favorite columns default to 0; insertDay and
        // insertPhrase rely on those defaults by not setting the flags.
        getDbHelper().writableDatabase.execSQL("CREATE TABLE phrase (_id INTEGER PRIMARY KEY,action TEXT,phraseID TEXT UNIQUE,learningText TEXT,phrase_order INTEGER,showDate TEXT,translationText TEXT,type TEXT,phrase_isFavorite INTEGER DEFAULT 0,dayNumber INTEGER)")
    }




    fun destroy() {
        // mDbHelper stays set after closing, so later calls get the same helper from getDbHelper,
        // which opens the database again on the next readableDatabase or writableDatabase request.
        getDbHelper().close()
    }

}
