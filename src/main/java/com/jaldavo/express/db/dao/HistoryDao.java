/*
 * Reads and writes query-history rows in History.db as WaybillInfo objects, looked up by track
 * number. The table does not make track numbers unique, so every method here matches on track_num
 * alone. Each call gets its own database handle from the shared helper. Most calls close it
 * afterwards, but deleteAll, updateQueryTime and deleteByTrackNum leave it open.
 */
package com.jaldavo.express.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jaldavo.express.bean.WaybillInfo;
import com.jaldavo.express.db.HistoryDbHelper;

import java.util.ArrayList;
import java.util.List;

public class HistoryDao{
    private HistoryDbHelper dbHelper;

	public HistoryDao(Context context) {
		dbHelper = new HistoryDbHelper(context);
	}

    /**
     * 根据快递单号，查找订单
     */
    public WaybillInfo findByTrackNum(String trackNum) {

        // If several rows share the number, the loop keeps the last one read. The result is null
        // when nothing matches.
        WaybillInfo history = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from history where track_num=?", new String[]{trackNum});

        while (cursor.moveToNext()) {
            history = new WaybillInfo();
            history.track_num = cursor.getString(cursor.getColumnIndex("track_num"));
            history.is_collect = cursor.getInt(cursor.getColumnIndex("is_collect"));
            history.status = cursor.getString(cursor.getColumnIndex("status"));
            history.des = cursor.getString(cursor.getColumnIndex("des"));
            history.query_time = cursor.getString(cursor.getColumnIndex("query_time"));
        }
        cursor.close();

        return history;
    }

    /**
     * 按查询时间倒序查找所有记录
     */
    public List<WaybillInfo> findAll() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<WaybillInfo> historyList = new ArrayList<WaybillInfo>();
        // query_time is text, so the order is by string. It is newest-first only if times use a
        // sortable pattern such as yyyy-MM-dd HH:mm:ss.
        Cursor cursor = db.rawQuery("select * from history order by query_time desc", null);
        while (cursor.moveToNext()) {
            WaybillInfo history = new WaybillInfo();
            history.track_num = cursor.getString(cursor.getColumnIndex("track_num"));
            // The collect flag is stored in a text column and read back as an int through SQLite
            // conversion.
            history.is_collect = cursor.getInt(cursor.getColumnIndex("is_collect"));
            history.status = cursor.getString(cursor.getColumnIndex("status"));
            history.des = cursor.getString(cursor.getColumnIndex("des"));
            history.query_time = cursor.getString(cursor.getColumnIndex("query_time"));
            historyList.add(history);
        }
        cursor.close();
        db.close();
        return historyList;
    }

    /**
     * 插入数据
     */
    public void insert(WaybillInfo history) {

        SQLiteDatabase db = dbHelper.getWritableDatabase() ;
        ContentValues values = new ContentValues();
        values.put("track_num", history.track_num);
        values.put("des", history.des);
        values.put("status", history.status);
        values.put("is_collect", history.is_collect);
        values.put("query_time", history.query_time);
        db.insert("history", null, values);
        db.close();
    }

    /**
     * 删除所有单号
     */
    public void deleteAll() {
        // Deleting through getReadableDatabase works because it normally returns the same writable
        // connection. This handle is not closed here.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        db.delete("history", null, null);
    }

    /**
	 * 更新描述、状态和收藏标记
	 */
	public void updateInfo(WaybillInfo history) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();

		// A null des or status is left out, so those stored values survive a partial update.
		// is_collect is always written, so the caller must pass its current value.
		if (history.des != null) {
            values.put("des", history.des);
        }

        if (history.status != null) {
            values.put("status", history.status);
        }

        values.put("is_collect", history.is_collect);

		// Updates every row with this track number. If none exist, nothing changes and no row is
		// inserted.
		db.update("history", values, "track_num = ?", new String[] { history.track_num });

		db.close();
	}

    /**
     * 查找数据是否存在
     */
     public boolean exists(String trackNum) {
        // Both branches close the cursor and database. The result depends only on whether at least
        // one row matched.
        boolean found = true;
        SQLiteDatabase  database = dbHelper.getReadableDatabase();
        Cursor cursor = database.rawQuery("select * from history where track_num = ? ", new String[] {trackNum});

        if (cursor.moveToNext()) {
            found = true;
            cursor.close();
            database.close();
        } else {
            found = false;
            cursor.close();
            database.close();
        }
        return found;
    }

    /**
     * 更新最后查找时间
     */
    public void updateQueryTime(WaybillInfo history) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("query_time", history.query_time);
        // Only the query time changes; the description, status and collect flag stay as stored.
        db.update("history", values, "track_num=?", new String[] { history.track_num });
    }

    /**
     * 删除某一条
     */
    public void deleteByTrackNum(String trackNum) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Removes every row with this track number, and does nothing if none match.
        db.delete("history", "track_num = ?", new String[]{trackNum});
    }
}
