/*
 * Keeps the last event index reached for each camera file, one (did, fileID) pair per row. save
 * updates the existing row for a pair, or inserts one when none is present, and getEventIndex
 * reads the index back. DBHelper.onCreate creates the table through the instance's CreateTable.
 * The static methods each open their own database through DBHelper and close it before returning;
 * the private isExist instead reuses the database save already holds.
 */
package com.fendavex.dbutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Date;

public class EventDownloadedIndexTable {

    public static final String DATABASE_EVENT_DOWNLOADED_INFO_TABLE = "event_downloaded_info"; // item name

    public static final String KEY_ID = "id"; // id

    public static final String KEY_DID = "did";

    public static final String FILE_ID = "fileID";

    public static final String EVENT_INDEX = "eventIndex";

    public static final String EVENT_TIME = "eventTime";

    public static final String UPDATE_TIME = "update_time";

    private static final String CREATE_EVENT_DOWNLOADED_INFO_TABLE = String.format(
            "create table %s(%s integer primary key autoincrement, %s text not null, %s int, %s int, %s int, %s int)",
            DATABASE_EVENT_DOWNLOADED_INFO_TABLE,
            KEY_ID,
            KEY_DID,
            FILE_ID,
            EVENT_INDEX,
            EVENT_TIME,
            UPDATE_TIME);

    private SQLiteDatabase db;

    private static EventDownloadedIndexTable instance;

    /**
     * The object is kept while calls pass the same database, and made anew for another one.
     */
    public static EventDownloadedIndexTable getInstance(SQLiteDatabase database) {
        if(instance == null || instance.db != database) {
            instance = new EventDownloadedIndexTable(database);
        }
        return instance;
    }

    private EventDownloadedIndexTable(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Called from DBHelper.onCreate within the same package; skipped when the database is null.
     */
    protected void CreateTable() {
        if (this.db != null) {
            this.db.execSQL(CREATE_EVENT_DOWNLOADED_INFO_TABLE);
        }
    }

    public static void save(Context context, String did, int fileID, int eventIndex, int eventTime ) {
        // Whole seconds since the epoch, cast to int.
        int updateTime = (int) ((new Date()).getTime() / 1000);
        SQLiteDatabase database = DBHelper.getWritableDB(context);
        // The existence check runs on the same open database that the update or insert then uses.
        if(isExist(database, did, fileID)) {
            ContentValues values = new ContentValues();
            // Only index, time and update_time change; did and fileID stay as they are, and every
            // row matching the pair is updated.
            values.put(EVENT_INDEX, eventIndex);
            values.put(EVENT_TIME, eventTime);
            values.put(UPDATE_TIME, updateTime);
            String whereClause = String.format("%s = ? and %s = ?", KEY_DID, FILE_ID);
            String[] whereArgs = {did, String.valueOf(fileID)};
            long result = database.update(DATABASE_EVENT_DOWNLOADED_INFO_TABLE, values, whereClause, whereArgs);
            // result is the number of rows updated.
            Log.d("Event", String.format("update event index: %s fileID:%d result:%d", did, fileID, result));
        } else {
            // 不存在
            ContentValues values = new ContentValues();
            values.put(KEY_DID, did);
            values.put(FILE_ID, fileID);
            values.put(EVENT_INDEX, eventIndex);
            values.put(EVENT_TIME, eventTime);
            values.put(UPDATE_TIME, updateTime);
            // result is the new row id, or -1 if the insert failed.
            long result = database.insert(DATABASE_EVENT_DOWNLOADED_INFO_TABLE, null, values);
            Log.d("Event", String.format("insert event index: %s fileID:%d result:%d", did, fileID, result));
        }
        database.close();
    }

    /**
     * Returns the stored eventIndex for the pair, or -1 when none is stored; for example, a did
     * with no row for fileID 3 gives -1.
     */
    public static int getEventIndex(Context context, String did, int fileID) {
        SQLiteDatabase database = DBHelper.getReadableDB(context);
        int neweventIndex = -1;
        String selection = String.format("%s = ? and %s = ?", KEY_DID, FILE_ID);
        String[] args = {did, String.valueOf(fileID)};
        String[] columns = new String[] { EVENT_INDEX };
        Cursor cursor = database.query(DATABASE_EVENT_DOWNLOADED_INFO_TABLE, columns, selection, args, null, null, null);
        if(cursor != null) {
            // Only the first matching row is read.
            if(cursor.moveToNext()) {
                neweventIndex = cursor.getInt(0);
            }
            cursor.close();
        }
        database.close();
        return neweventIndex;
    }

    /**
     * Takes an already open database, so save does not open a second one; null columns means every
     * column is fetched, though only row presence is used.
     */
    private static boolean isExist(SQLiteDatabase database, String did, int fileID) {
        String selection = String.format("%s = ? and %s = ?", KEY_DID, FILE_ID);
        String[] args = {did, String.valueOf(fileID)};
        boolean isExist = false;
        Cursor cursor = database.query(DATABASE_EVENT_DOWNLOADED_INFO_TABLE, null, selection, args, null, null, null);
        if(cursor != null) {
            isExist = cursor.moveToNext();
            cursor.close();
        }
        return isExist;
    }

    /**
     * Clears every file's stored index for the did; true if any row was removed.
     */
    public static boolean delete(Context context, String did) {
        SQLiteDatabase database = DBHelper.getWritableDB(context);
        String selection = String.format("%s = ?", KEY_DID);
        String[] args = {did};
        int affectRows = database.delete(DATABASE_EVENT_DOWNLOADED_INFO_TABLE, selection, args);
        database.close();
        return affectRows > 0;
    }
}
