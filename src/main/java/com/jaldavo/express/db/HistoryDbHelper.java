/*
 * Creates History.db at version 1, holding one history table keyed by an autoincrement id. Each
 * row has a track number, status, query time, description and collect flag, all stored as text
 * columns. onUpgrade is empty, so raising the version leaves the existing table as it is.
 */
package com.jaldavo.express.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class HistoryDbHelper extends SQLiteOpenHelper {

    public HistoryDbHelper(Context context) {
        super(context, "History.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // is_collect is declared as text, but HistoryDao writes and reads it as an int, and SQLite
        // converts it both ways.
        final String SQL = "create table history( " +
                "id integer primary key autoincrement," +
                "track_num varchar(20)," +
                "status varchar(10)," +
                "query_time varchar(20)," +
                "des varchar(100)," +
                "is_collect varchar(2)" +
                ")";
        db.execSQL(SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
