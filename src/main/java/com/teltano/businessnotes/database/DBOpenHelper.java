package com.teltano.businessnotes.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the app database in the usual databases folder. main holds folders (type 1) and notes
 * (type 2); notes holds the contents of each note (type 0 text, 1 audio, 2 image, 3 table,
 * 4 task list).
 */
public class DBOpenHelper extends SQLiteOpenHelper {

    private static final int DB_VERSION = 1;

    public DBOpenHelper(Context context, String name) {
        super(context, name, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table main (id integer primary key autoincrement, title CHAR, date INTEGER, parent INTEGER, type INTEGER, status INTEGER, color INTEGER);");
        db.execSQL("create table notes (id integer primary key autoincrement, note_id INTEGER, type INTEGER, text CHAR, path CHAR, inner INTEGER);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public SQLiteDatabase openDataBase() {
        return getWritableDatabase();
    }
}
