/*
 * Opens the SQLite database named "User" at version 1 and creates the user table the first time it
 * is opened. The table holds a mobile number, password, session id and icon URL under an
 * autoincrement id. onUpgrade is empty, so later versions keep the original table.
 */
package com.jaldavo.express.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class UserDbHelper extends SQLiteOpenHelper {
    public UserDbHelper(Context context) {
        super(context, "User", null, 1);
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql = "create table user (id integer primary key autoincrement,mobileNo varchare(20),passWord varchar(32),sessionId varchar(256),iconUrl varchar(256))";
        db.execSQL(sql);
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
