/*
 * Maps each downloaded card recording, keyed by camera, card and record index, to its local file
 * path. Update writes through EventTable.upsert, so downloading the same recording again replaces
 * the path in place rather than adding a row. get returns the row as a string map, and
 * getVideoPath reads the path from it. Each static method opens its own connection and closes it
 * before returning.
 */
package com.fendavex.dbutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

/**
 * Card recordings downloaded to the phone: one local file per did, fileID (the card) and
 * recordIndex.
 */
public class RecordTable {

    public static final String DATABASE_RECORD_TABLE = "record";

    public static final String KEY_ID = "id";

    public static final String KEY_DID = "did";

    public static final String FILE_ID = "fileID";

    public static final String RECORD_INDEX = "recordIndex";

    public static final String FILE_PATH = "filePath";

    /**
     * There is no unique constraint on the key columns; rows stay one per key only because Update
     * looks the row up before inserting.
     */
    private static final String CREATE_RECORD_TABLE = String.format(
            "create table %s(%s integer primary key autoincrement, %s text not null, %s int, %s int, %s text)",
            DATABASE_RECORD_TABLE, KEY_ID, KEY_DID, FILE_ID, RECORD_INDEX, FILE_PATH);

    private static final String RECORD_SELECTION = String.format("%s = ? and %s = ? and %s = ?", KEY_DID, FILE_ID, RECORD_INDEX);

    private SQLiteDatabase db;

    /**
     * A new object around the database given, every call.
     */
    public static RecordTable getInstance(SQLiteDatabase database) {
        return new RecordTable(database);
    }

    private RecordTable(SQLiteDatabase db) {
        this.db = db;
    }

    void CreateTable() {
        db.execSQL(CREATE_RECORD_TABLE);
    }

    /**
     * Stores the local file of the recording, replacing the one stored before.
     */
    public static void Update(Context context, String did, int fileID, int recordIndex, String filePath) {
        SQLiteDatabase database = DBHelper.getWritableDB(context);
        String[] args = {did, String.valueOf(fileID), String.valueOf(recordIndex)};
        ContentValues keys = new ContentValues();
        keys.put(KEY_DID, did);
        keys.put(FILE_ID, fileID);
        keys.put(RECORD_INDEX, recordIndex);
        ContentValues values = new ContentValues();
        values.put(FILE_PATH, filePath);
        // On a match only filePath changes; otherwise a row is inserted with the three keys and
        // the path.
        EventTable.upsert(database, DATABASE_RECORD_TABLE, RECORD_SELECTION, args, keys, values);
        database.close();
    }

    /**
     * The recording's row as column name to value, or null when none is stored.
     */
    public static Map<String, String> get(Context context, String did, int fileID, int recordIndex) {
        SQLiteDatabase database = DBHelper.getReadableDB(context);
        String[] args = {did, String.valueOf(fileID), String.valueOf(recordIndex)};
        Map<String, String> map = null;
        // The first matching row is taken, and its values, the id included, are read as strings.
        Cursor cursor = database.query(DATABASE_RECORD_TABLE, null, RECORD_SELECTION, args, null, null, null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                map = new HashMap<String, String>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    map.put(cursor.getColumnName(i), cursor.getString(i));
                }
            }
            cursor.close();
        }
        database.close();
        return map;
    }

    /** Null when no file is stored. */
    public static String getVideoPath(Map<String, String> map) {
        // A null map gives null, so the result of get can be passed in without a check.
        return map == null ? null : map.get(FILE_PATH);
    }

    public static void Delete(Context context, String did) {
        SQLiteDatabase database = DBHelper.getWritableDB(context);
        // Removes every recording row of the camera, across all of its cards.
        database.delete(DATABASE_RECORD_TABLE, KEY_DID + " = ?", new String[] { did });
        database.close();
    }
}
