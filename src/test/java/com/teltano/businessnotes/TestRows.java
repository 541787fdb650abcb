package com.teltano.businessnotes;

import android.content.ContentValues;

import com.teltano.businessnotes.database.DBLib;

/** Inserts a folder (type 1) or note (type 2) row into the table main, as the main screen does */
public class TestRows {
    public static int addFile(DBLib db, int type, String title, int parent, int status, int color) {
        ContentValues cv = new ContentValues();
        cv.put("title", title);
        cv.put("date", System.currentTimeMillis());
        cv.put("parent", parent);
        cv.put("type", type);
        cv.put("status", status);
        cv.put("color", color);
        return (int) db.addFile(cv);
    }
}
