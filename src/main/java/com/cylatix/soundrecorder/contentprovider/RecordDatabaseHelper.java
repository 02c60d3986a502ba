/*
 * Creates the SQLite database file that RecordProvider reads and writes, with one saved_recordings
 * table holding each recording's name, file path, length and time added. Its constructor is
 * package-private, so only code in this package can open it.
 */
package com.cylatix.soundrecorder.contentprovider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class RecordDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "saved_recordings.db";
    private static final int VERSION = 1;

    RecordDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("CREATE TABLE saved_recordings (_id INTEGER PRIMARY KEY,recording_name TEXT,file_path TEXT,length INTEGER ,time_added INTEGER )");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
        // An upgrade drops the whole table, losing every saved row, and then rebuilds it empty
        // through onCreate.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS saved_recordings");
        onCreate(sqLiteDatabase);
    }
}
