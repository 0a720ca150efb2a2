/*
 * Defines the SQLite schema for three tables as compile-time string constants. The nested entry
 * objects hold the table and column names, and the CREATE and DROP statements are assembled from
 * those names. DBHelper runs the create statements for a new database. On a version change it runs
 * the drop statements and then the create statements, so a column added here only takes effect
 * after that rebuild. Every table gets an INTEGER PRIMARY KEY under the BaseColumns._ID name, next
 * to its own columns.
 */
package com.branotor.branotor.DataBase

import android.provider.BaseColumns

public object DBContract  {

    /**
     * SQLite has no boolean type, so the favorite flag is an INTEGER that defaults to 0. Any
     * insert that leaves it out gets 0.
     */
    public const val SQL_CREATE_DAY_TABLE = "CREATE TABLE ${DayEntry.TABLE_NAME} (" +
            "${BaseColumns._ID} INTEGER PRIMARY KEY," +
            "${DayEntry.COLUMN_NAME_DIFFICULTY} TEXT," +
            "${DayEntry.COLUMN_NAME_DAY_ID} TEXT," +
            "${DayEntry.COLUMN_NAME_LEARNING_LANGUAGE_CODE} TEXT," +
            "${DayEntry.COLUMN_NAME_LEARNING_WORD} TEXT," +
            "${DayEntry.COLUMN_NAME_NUMBER} INTEGER," +
            "${DayEntry.COLUMN_NAME_TRANSLATION_LANGUAGE_CODE} TEXT," +
            "${DayEntry.COLUMN_NAME_TRANSLATION_WORD} TEXT," +
            "${DayEntry.COLUMN_NAME_IS_FAVORITE} INTEGER DEFAULT 0," +
            "${DayEntry.COLUMN_NAME_TYPE} TEXT" +
            ")"

    /**
     * phraseID is the only UNIQUE column in the schema. A second phrase row with the same phraseID
     * violates the constraint, and how that shows up depends on the conflict handling of the
     * insert call. The dayID column above and the personal phrase phraseID below accept
     * duplicates.
     */
    public const val SQL_CREATE_PHRASE_TABLE = "CREATE TABLE ${PhraseEntry.TABLE_NAME} (" +
            "${BaseColumns._ID} INTEGER PRIMARY KEY," +
            "${PhraseEntry.COLUMN_NAME_ACTION} TEXT," +
            "${PhraseEntry.COLUMN_NAME_PHRASE_ID} TEXT UNIQUE," +
            "${PhraseEntry.COLUMN_NAME_LEARNING_TEXT} TEXT," +
            "${PhraseEntry.COLUMN_NAME_ORDER} INTEGER," +
            "${PhraseEntry.COLUMN_NAME_SHOW_DATE} TEXT," +
            "${PhraseEntry.COLUMN_NAME_TRANSLATION_TEXT} TEXT," +
            "${PhraseEntry.COLUMN_NAME_TYPE} TEXT," +
            "${PhraseEntry.COLUMN_NAME_IS_FAVORITE} INTEGER DEFAULT 0," +
            "${PhraseEntry.COLUMN_NAME_DAY_NUMBER} INTEGER" +
            ")"
    /**
     * This table has no UNIQUE constraint and no day number column, so any number of rows may
     * share a phraseID.
     */
    public const val SQL_CREATE_PERSONAL_PHRASE_TABLE = "CREATE TABLE ${PersonalPhraseEntry.TABLE_NAME} (" +
            "${BaseColumns._ID} INTEGER PRIMARY KEY," +
            "${PersonalPhraseEntry.COLUMN_NAME_VOICE_LANG} TEXT," +
            "${PersonalPhraseEntry.COLUMN_NAME_PHRASE_ID} TEXT," +
            "${PersonalPhraseEntry.COLUMN_NAME_LEARNING_TEXT} TEXT," +
            "${PersonalPhraseEntry.COLUMN_NAME_IS_FAVORITE} INTEGER DEFAULT 0," +
            "${PersonalPhraseEntry.COLUMN_NAME_TRANSLATION_TEXT} TEXT" +
            ")"

    /**
     * IF EXISTS lets the drop succeed on a database that lacks the table, so the drop-then-create
     * sequence in DBHelper does not stop halfway.
     */
    public const val SQL_DELETE_DAY_TABLE = "DROP TABLE IF EXISTS ${DayEntry.TABLE_NAME}"

    public const val SQL_DELETE_PHRASE_TABLE = "DROP TABLE IF EXISTS ${PhraseEntry.TABLE_NAME}"

    public const val SQL_DELETE_PERSONAL_PHRASE_TABLE = "DROP TABLE IF EXISTS ${PersonalPhraseEntry.TABLE_NAME}"


    public object PhraseEntry : BaseColumns {
        public const val TABLE_NAME = "phrase"
        public const val COLUMN_NAME_ACTION = "action"
        public const val COLUMN_NAME_PHRASE_ID = "phraseID"
        public const val COLUMN_NAME_LEARNING_TEXT = "learningText"
        /**
         * ORDER is an SQL keyword, so naming the column with a prefix keeps unquoted statements
         * that mention it valid.
         */
        public const val COLUMN_NAME_ORDER = "phrase_order"

        public const val COLUMN_NAME_SHOW_DATE = "showDate"
        public const val COLUMN_NAME_TRANSLATION_TEXT = "translationText"
        public const val COLUMN_NAME_TYPE = "type"
        /**
         * The favorite columns of the three tables have distinct names, so a query that joins the
         * tables can select all three flags without aliases.
         */
        public const val COLUMN_NAME_IS_FAVORITE = "phrase_isFavorite"
        public const val COLUMN_NAME_DAY_NUMBER = "dayNumber"
    }

    /**
     * The "type" column name is also used by PhraseEntry, so a join of day and phrase must qualify
     * it with the table name.
     */
    public object DayEntry : BaseColumns {

        public const val TABLE_NAME = "day"
        public const val COLUMN_NAME_IS_FAVORITE = "day_isFavorite"
        public const val COLUMN_NAME_DIFFICULTY = "difficulty"
        public const val COLUMN_NAME_DAY_ID = "dayID"
        public const val COLUMN_NAME_LEARNING_LANGUAGE_CODE = "learningLanguageCode"
        public const val COLUMN_NAME_LEARNING_WORD = "learningWord"
        public const val COLUMN_NAME_NUMBER = "number"
        public const val COLUMN_NAME_TRANSLATION_LANGUAGE_CODE = "translationLanguageCode"
        public const val COLUMN_NAME_TRANSLATION_WORD = "translationWord"
        public const val COLUMN_NAME_TYPE = "type"
    }
    /**
     * learningText, translationText and phraseID repeat the phrase table's column names, so joins
     * between the two tables must qualify them.
     */
    public object PersonalPhraseEntry : BaseColumns {
        public const val TABLE_NAME = "personal_phrase"

        public const val COLUMN_NAME_LEARNING_TEXT = "learningText"
        public const val COLUMN_NAME_IS_FAVORITE = "personal_phrase_isFavorite"
        public const val COLUMN_NAME_TRANSLATION_TEXT = "translationText"
        public const val COLUMN_NAME_PHRASE_ID = "phraseID"
        public const val COLUMN_NAME_VOICE_LANG = "voiceLang"
    }
}
