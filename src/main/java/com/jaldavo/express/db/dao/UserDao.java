/*
 * Keeps the logged-in user as the single row of the user table. getUser, update and deleteAll all
 * run without a where clause, so the class assumes at most one row. The password column is always
 * written as empty, so only the mobile number, session id and icon URL are kept. An empty table
 * means no one is logged in, and deleteAll is how the activities clear that state.
 */
package com.jaldavo.express.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.jaldavo.express.bean.User;
import com.jaldavo.express.db.UserDbHelper;

public class UserDao {
    private UserDbHelper dbHelper;

    public UserDao(Context context) {
        dbHelper = new UserDbHelper(context);
    }
    public User getUser() {
        User user = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = db.query("user", null, null, null, null, null, null);

        // If several rows existed, the last one read wins. With an empty table this returns null,
        // which callers treat as logged out.
        while (cursor.moveToNext()) {
            user = new User();
            user.mobileNo = cursor.getString(cursor.getColumnIndex("mobileNo"));
            user.passWord = cursor.getString(cursor.getColumnIndex("passWord"));
            user.sessionId = cursor.getString(cursor.getColumnIndex("sessionId"));
            user.iconUrl = cursor.getString(cursor.getColumnIndex("iconUrl"));
        }
        cursor.close();
        db.close();
        return user;
    }

    /**
     * 插入用户信息
     */
    public void insert(User user) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("mobileNo", user.mobileNo);
        // The password column is always set to an empty string, whatever the User holds.
        values.put("passWord", "");
        // An empty or null icon URL is stored as "" rather than null.
        values.put("iconUrl", TextUtils.isEmpty(user.iconUrl) ? "" : user.iconUrl);
        values.put("sessionId", user.sessionId);
        db.insert("user", null, values);
        db.close();
    }

    /**
     * 更新用户信息
     */
    public void update(User user) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();

        // An empty mobile number or icon URL keeps the stored value. sessionId is always
        // overwritten, even with null.
        if (!TextUtils.isEmpty(user.mobileNo)) {
            values.put("mobileNo", user.mobileNo);
        }

        values.put("passWord", "");

        if (!TextUtils.isEmpty(user.iconUrl)) {
            values.put("iconUrl", user.iconUrl);
        }

        values.put("sessionId", user.sessionId);
        // With no where clause, every row in the table is updated.
        db.update("user", values, null, null);
        db.close();
    }

    /**
     * 用户是否存在
     */
    public boolean exists() {
        boolean isExist = true;
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        Cursor cursor = database.query("user", null, null, null, null, null, null);
        // Any row at all counts as an existing user; the row's content is not checked.
        if (cursor.moveToNext()) {
            isExist = true;
            cursor.close();
            database.close();
        } else {
            isExist = false;
            cursor.close();
            database.close();
        }
        return isExist;
    }

    public void deleteAll() {
        // Removes the stored user without closing the database handle it opens.
        dbHelper.getWritableDatabase().delete("user", null, null);
    }

}
