/*
 * Opens the app's SQLite database by file name and schema version, creating the three DBContract
 * tables on the first open. When the stored version differs from DATABASE_VERSION in either
 * direction, every table is dropped and rebuilt, and all stored rows are lost. The tutorial
 * content is then written back through TutorialManager, but only when AppConfig.isTutorialComplete
 * is true.
 */
package com.branotor.branotor.DataBase

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

import com.branotor.branotor.AppConfig
import com.branotor.branotor.Manager.TutorialManager

public class DBHelper(context: Context) : SQLiteOpenHelper(
    context,
    DATABASE_NAME,
    null,
    DATABASE_VERSION
) {
    /**
     * Besides the first open, onUpgrade and onDowngrade also call this right after dropping the
     * tables.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(DBContract.SQL_CREATE_DAY_TABLE)
        db.execSQL(DBContract.SQL_CREATE_PHRASE_TABLE)
        db.execSQL(DBContract.SQL_CREATE_PERSONAL_PHRASE_TABLE)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Drop all tables and recreate them
        db.execSQL(DBContract.SQL_DELETE_DAY_TABLE)
        db.execSQL(DBContract.SQL_DELETE_PHRASE_TABLE)
        db.execSQL(DBContract.SQL_DELETE_PERSONAL_PHRASE_TABLE)
        // The tables must exist again before TutorialManager writes its rows into them.
        onCreate(db)
        if(AppConfig.isTutorialComplete){
            Log.v("DB_TAG", "adding tutorial");
            TutorialManager.addTutorialToDB(db)
        }
    }

    /**
     * The parameter is nullable here. When it is null, every safe call is skipped and nothing is
     * dropped or recreated.
     */
    override fun onDowngrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        db?.execSQL(DBContract.SQL_DELETE_DAY_TABLE)
        db?.execSQL(DBContract.SQL_DELETE_PHRASE_TABLE)
        db?.execSQL(DBContract.SQL_DELETE_PERSONAL_PHRASE_TABLE)
        db?.let {
            onCreate(it)
            if(AppConfig.isTutorialComplete){
                Log.v("DB_TAG", "adding tutorial");
                TutorialManager.addTutorialToDB(it)
            }
        }
    }

    companion object {
        // If you change the database schema, you must increment the database version.
        public const val DATABASE_VERSION = 17
        /**
         * This is the file name inside the app's database directory. Changing it opens a new,
         * empty file and leaves the old file in place.
         */
        public const val DATABASE_NAME = "BranoTorDB.db"
    }
}
