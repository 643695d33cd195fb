/*
 * Keeps one event_index row per camera and card. getEventCount and updateEventCount read and write
 * how far that card's event list was fetched, and saveEventFileID and getEventFileID set and read
 * which card is current. Each static method opens its own connection from DBHelper and closes it
 * before returning. Writes go through EventTable.upsert, so a row is created on its first write,
 * with the column defaults filling whatever was not given.
 */
package com.fendavex.dbutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

/**
 * How far each camera's event list has been downloaded: per did and fileID (the card), the last
 * event index and the number of events fetched. One row per did is marked as its current card.
 */
public class EventIndexTable {

    public static final String DATABASE_EVENT_INDEX_TABLE = "event_index";

    public static final String KEY_ID = "id";

    public static final String KEY_DID = "did";

    public static final String FILE_ID = "fileID";

    public static final String EVENT_INDEX = "eventIndex";

    public static final String TOTAL = "total";

    public static final String IS_CURRENT = "isCurrent";

    /**
     * The defaults of -1 for eventIndex, 0 for total and 0 for isCurrent match the (-1, 0) pair
     * that getEventCount returns when a card has no row, so a fresh row and a missing one read
     * alike.
     */
    private static final String CREATE_EVENT_INDEX_TABLE = String.format(
            "create table %s(%s integer primary key autoincrement, %s text not null, %s int, %s int default -1, %s int default 0, %s int default 0)",
            DATABASE_EVENT_INDEX_TABLE, KEY_ID, KEY_DID, FILE_ID, EVENT_INDEX, TOTAL, IS_CURRENT);

    private static final String CARD_SELECTION = String.format("%s = ? and %s = ?", KEY_DID, FILE_ID);

    private SQLiteDatabase db;

    /**
     * A new object around the database given, every call.
     */
    public static EventIndexTable getInstance(SQLiteDatabase database) {
        return new EventIndexTable(database);
    }

    private EventIndexTable(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * The statement has no if-not-exists clause, so running it where the table already exists
     * throws SQLException.
     */
    void CreateTable() {
        db.execSQL(CREATE_EVENT_INDEX_TABLE);
    }

    private static ContentValues keys(String did, int fileID) {
        ContentValues keys = new ContentValues();
        keys.put(KEY_DID, did);
        keys.put(FILE_ID, fileID);
        return keys;
    }

    /**
     * Makes fileID the camera's current card, keeping the counts stored for it.
     */
    public static void saveEventFileID(Context context, String did, int fileID) {
        // Clearing and setting the current card share one transaction. An exception before
        // setTransactionSuccessful makes endTransaction roll back the clearing too, so the old
        // current card stays marked. values first holds isCurrent 0 for every row of did, then
        // isCurrent 1 for the chosen row only.
        SQLiteDatabase database = DBHelper.getWritableDB(context);
        database.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put(IS_CURRENT, 0);
            database.update(DATABASE_EVENT_INDEX_TABLE, values, KEY_DID + " = ?", new String[] { did });
            values.put(IS_CURRENT, 1);
            // An existing row keeps its eventIndex and total; a new row gets the defaults of -1
            // and 0.
            EventTable.upsert(database, DATABASE_EVENT_INDEX_TABLE, CARD_SELECTION,
                    new String[] { did, String.valueOf(fileID) }, keys(did, fileID), values);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            database.close();
        }
    }

    /**
     * The camera's current card, or -1 when none was saved.
     */
    public static int getEventFileID(Context context, String did) {
        SQLiteDatabase database = DBHelper.getReadableDB(context);
        int fileID = -1;
        Cursor cursor = database.query(DATABASE_EVENT_INDEX_TABLE, new String[] { FILE_ID },
                KEY_DID + " = ? and " + IS_CURRENT + " = 1", new String[] { did }, null, null, null);
        if (cursor != null) {
            // Only the first matching row is read.
            if (cursor.moveToNext()) {
                fileID = cursor.getInt(0);
            }
            cursor.close();
        }
        database.close();
        return fileID;
    }

    /**
     * first: the last event index fetched (-1 for none), second: the number of events fetched.
     */
    public static Pair<Integer, Integer> getEventCount(Context context, String did, int fileID) {
        SQLiteDatabase database = DBHelper.getReadableDB(context);
        Pair<Integer, Integer> count = new Pair<Integer, Integer>(-1, 0);
        Cursor cursor = database.query(DATABASE_EVENT_INDEX_TABLE, new String[] { EVENT_INDEX, TOTAL },
                CARD_SELECTION, new String[] { did, String.valueOf(fileID) }, null, null, null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                count = new Pair<Integer, Integer>(cursor.getInt(0), cursor.getInt(1));
            }
            cursor.close();
        }
        database.close();
        return count;
    }

    public static void updateEventCount(Context context, String did, int fileID, int index, int total) {
        SQLiteDatabase database = DBHelper.getWritableDB(context);
        ContentValues values = new ContentValues();
        values.put(EVENT_INDEX, index);
        values.put(TOTAL, total);
        // A row inserted here keeps isCurrent at its default of 0, so storing counts for a card
        // does not make it the current one.
        EventTable.upsert(database, DATABASE_EVENT_INDEX_TABLE, CARD_SELECTION,
                new String[] { did, String.valueOf(fileID) }, keys(did, fileID), values);
        database.close();
    }

    public static void deleteDevice(Context context, String did) {
        SQLiteDatabase database = DBHelper.getWritableDB(context);
        // Removes every card of the camera, whether current or not.
        database.delete(DATABASE_EVENT_INDEX_TABLE, KEY_DID + " = ?", new String[] { did });
        database.close();
    }
}
