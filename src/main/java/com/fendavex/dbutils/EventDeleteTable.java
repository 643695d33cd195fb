/*
 * Records events given to saveDeleteEvent, one row each, keyed by did, fileID, eventIndex and
 * eventTime, so that isExist can later tell whether such an event was recorded. DBHelper.onCreate
 * builds the table through the instance's CreateTable. The static save, lookup and delete methods
 * ignore the instance: each opens a writable database through DBHelper.getWritableDB and closes it
 * before returning.
 */
package com.fendavex.dbutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

public class EventDeleteTable {

    public static final String DATABASE_EVENT_DELETE_TABLE = "event_delete"; // item name

    public static final String KEY_ID = "id"; // id

    public static final String KEY_DID = "did";

    public static final String FILE_ID = "fileID";

    public static final String EVENT_INDEX = "eventIndex";

    public static final String EVENT_TIME = "eventTime";

    public static final String UPDATE_TIME = "update_time";

    /**
     * Has no unique constraint, so saving the same event twice stores two rows; isExist still
     * answers true, and delete removes both.
     */
    private static final String CREATE_EVENT_DELETE_TABLE = String.format(
            "create table %s(%s integer primary key autoincrement, %s text not null, %s int, %s int, %s int, %s int)",
            DATABASE_EVENT_DELETE_TABLE,
            KEY_ID,
            KEY_DID,
            FILE_ID,
            EVENT_INDEX,
            EVENT_TIME,
            UPDATE_TIME);

    private SQLiteDatabase db;

    private static EventDeleteTable instance;

    /**
     * The object is kept while calls pass the same database, and made anew for another one.
     */
    public static EventDeleteTable getInstance(SQLiteDatabase database) {
        if(instance == null || instance.db != database) {
            instance = new EventDeleteTable(database);
        }
        return instance;
    }

    private EventDeleteTable(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Package-private and called from DBHelper.onCreate; does nothing when built with a null
     * database.
     */
    void CreateTable() {
        if (this.db != null) {
            this.db.execSQL(CREATE_EVENT_DELETE_TABLE);
        }
    }

    public static void saveDeleteEvent(Context context, String did, int fileID, int eventIndex, int eventTime ) {
        // Whole seconds since the epoch, cast to int: 1700000000123 ms becomes 1700000000.
        int updateTime = (int) ((new Date()).getTime() / 1000);
        SQLiteDatabase database = DBHelper.getWritableDB(context);
        ContentValues values = new ContentValues();
        values.put(KEY_DID, did);
        values.put(FILE_ID, fileID);
        values.put(EVENT_INDEX, eventIndex);
        values.put(EVENT_TIME, eventTime);
        values.put(UPDATE_TIME, updateTime);
        database.insert(DATABASE_EVENT_DELETE_TABLE, null, values);
        database.close();
    }

    public static boolean isExist(Context context, String did, int fileID, int eventIndex, int eventTime ) {
        SQLiteDatabase database = DBHelper.getWritableDB(context);
        // All four values must match. The numbers are bound as text, but the int columns have
        // integer affinity, so "5" still equals a stored 5.
        String selection = String.format("%s = ? and %s = ? and %s = ? and %s = ? ", KEY_DID, FILE_ID, EVENT_INDEX, EVENT_TIME);
        String[] args = {did, String.valueOf(fileID), String.valueOf(eventIndex), String .valueOf(eventTime)};
        // Only the presence of a row matters, so a single column is fetched.
        String[] columns = new String[] { EVENT_TIME };
        boolean isExist = false;
        Cursor cursor = database.query(DATABASE_EVENT_DELETE_TABLE, columns, selection, args, null, null, null);
        if(cursor != null) {
            isExist = cursor.moveToNext();
            cursor.close();
        }
        database.close();
        return isExist;
    }

    public static boolean delete(Context context, String did) {
        SQLiteDatabase database = DBHelper.getWritableDB(context);
        String selection = String.format("%s = ?", KEY_DID);
        String[] args = {did};
        // Removes every recorded event for the did; true if any row was deleted.
        int affectRows = database.delete(DATABASE_EVENT_DELETE_TABLE, selection, args);
        database.close();
        return affectRows > 0;
    }
}
