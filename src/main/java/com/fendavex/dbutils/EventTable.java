/*
 * Stores one event row per camera, card and event index, and serves the rows back for listing.
 * Rows are written through save and upsert, which look the key up first and update in place, so
 * the table itself has no unique constraint. The list Save and the instance Save fill different
 * columns of the same row. Readers take a list of event types, build an in-clause from it and
 * return rows as string maps, which the static getters turn back into ints with defaults.
 */
package com.fendavex.dbutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.fendavex.bean.EventBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The camera's card events, one row per did, fileID (the card) and eventIndex, with the picture
 * downloaded for each. fileID -1 marks events seen without a card.
 */
public class EventTable {

    public static final String DATABASE_EVENT_TABLE = "event";

    public static final String KEY_ID = "id";

    public static final String KEY_DID = "did";

    public static final String FILE_ID = "fileID";

    public static final String EVENT_INDEX = "eventIndex";

    public static final String EVENT_TIME = "eventTime";

    public static final String EVENT_TYPE = "eventType";

    public static final String RECORD_INDEX = "recordIndex";

    public static final String EVENT_VALUE = "eventValue";

    public static final String IS_END = "isEnd";

    public static final String UPDATE_TIME = "update_time";

    public static final String PICTURE_PATH = "picturePath";

    public static final String HAVE_PICTURE = "havePicture";

    /**
     * Only havePicture has a default. Other columns that a write leaves out stay null, and getInt
     * turns a null into its default.
     */
    private static final String CREATE_EVENT_TABLE = String.format(
            "create table %s(%s integer primary key autoincrement, %s text not null, %s int, %s int, %s int, %s int, %s int, %s int, %s int, %s int, %s text, %s int default 0)",
            DATABASE_EVENT_TABLE, KEY_ID, KEY_DID, FILE_ID, EVENT_INDEX, EVENT_TIME, EVENT_TYPE,
            RECORD_INDEX, EVENT_VALUE, IS_END, UPDATE_TIME, PICTURE_PATH, HAVE_PICTURE);

    private static final String EVENT_SELECTION = String.format("%s = ? and %s = ? and %s = ?", KEY_DID, FILE_ID, EVENT_INDEX);

    private SQLiteDatabase db;

    /**
     * A new object around the database given, every call: DBHelper.SaveEvent passes a fresh
     * connection each time and closes it afterwards.
     */
    public static EventTable getInstance(SQLiteDatabase database) {
        return new EventTable(database);
    }

    private EventTable(SQLiteDatabase db) {
        this.db = db;
    }

    void CreateTable() {
        db.execSQL(CREATE_EVENT_TABLE);
    }

    /**
     * Inserts the event, or updates its row when the did, fileID and eventIndex are stored
     * already. Returns the row id, or -1 when the insert fails.
     */
    public long Save(String did, int fileID, int eventIndex, int eventTime, int isEnd, int updateTime) {
        // Writes only the time, the end flag and the update time, so updating a row keeps the
        // type, record index and value that the list Save stored. The database belongs to the
        // caller and stays open.
        ContentValues values = new ContentValues();
        values.put(EVENT_TIME, eventTime);
        values.put(IS_END, isEnd);
        values.put(UPDATE_TIME, updateTime);
        return save(db, did, fileID, eventIndex, values);
    }

    public static void Save(Context context, String did, int fileID, List<EventBean> events) {
        SQLiteDatabase database = DBHelper.getWritableDB(context);
        // One transaction covers the whole list: if any save throws, endTransaction rolls back
        // every row written so far, so the list is stored all or nothing.
        database.beginTransaction();
        try {
            for (EventBean event : events) {
                ContentValues values = new ContentValues();
                values.put(EVENT_TIME, event.getEventTime());
                values.put(EVENT_TYPE, event.getEventType());
                values.put(RECORD_INDEX, event.getRecordIndex());
                values.put(EVENT_VALUE, event.getEventValue());
                save(database, did, fileID, event.getIndex(), values);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            database.close();
        }
    }

    private static long save(SQLiteDatabase database, String did, int fileID, int eventIndex, ContentValues values) {
        // The argument order follows EVENT_SELECTION: did, fileID, eventIndex.
        String[] args = {did, String.valueOf(fileID), String.valueOf(eventIndex)};
        ContentValues keys = new ContentValues();
        keys.put(KEY_DID, did);
        keys.put(FILE_ID, fileID);
        keys.put(EVENT_INDEX, eventIndex);
        return upsert(database, DATABASE_EVENT_TABLE, EVENT_SELECTION, args, keys, values);
    }

    /**
     * Updates the row the selection finds, or inserts keys and values. Returns the row id.
     */
    static long upsert(SQLiteDatabase database, String table, String selection, String[] args, ContentValues keys, ContentValues values) {
        // Reads the id of the first matching row. With no match, id stays -1 and the row is
        // inserted instead.
        Cursor cursor = database.query(table, new String[] { KEY_ID }, selection, args, null, null, null);
        long id = -1;
        if (cursor != null) {
            if (cursor.moveToNext()) {
                id = cursor.getLong(0);
            }
            cursor.close();
        }
        if (id != -1) {
            // The update is made by id and changes only the columns in values; the key columns
            // need no rewrite because the selection already matched them.
            database.update(table, values, KEY_ID + " = ?", new String[] { String.valueOf(id) });
            return id;
        }
        // The caller's values gains the key columns here, so the inserted row holds both. The
        // result is insert's row id, or -1 when the insert fails.
        values.putAll(keys);
        return database.insert(table, null, values);
    }

    /**
     * Marks the event's picture as downloaded to picturePath.
     */
    public static void Update(Context context, String did, int fileID, int eventIndex, String picturePath) {
        SQLiteDatabase database = DBHelper.getWritableDB(context);
        ContentValues values = new ContentValues();
        values.put(PICTURE_PATH, picturePath);
        values.put(HAVE_PICTURE, 1);
        String[] args = {did, String.valueOf(fileID), String.valueOf(eventIndex)};
        // This only updates; when no event row matches, no row changes.
        database.update(DATABASE_EVENT_TABLE, values, EVENT_SELECTION, args);
        database.close();
    }

    public static int count(Context context, String did, List<Integer> eventTypes) {
        SQLiteDatabase database = DBHelper.getReadableDB(context);
        // Counts the rows of did whose eventType is in eventTypes. For example, types [1, 3]
        // select with did = ? and eventType in (?,?) and the args did, 1, 3.
        int count = (int) DatabaseUtils.queryNumEntries(database, DATABASE_EVENT_TABLE,
                typeSelection(eventTypes), typeArgs(did, eventTypes));
        database.close();
        return count;
    }

    /**
     * The index-th event of these types, newest first, as column name to value; null past the end.
     */
    public static Map<String, String> getAt(Context context, String did, List<Integer> eventTypes, int index) {
        SQLiteDatabase database = DBHelper.getReadableDB(context);
        Map<String, String> map = null;
        Cursor cursor = database.query(DATABASE_EVENT_TABLE, null, typeSelection(eventTypes), typeArgs(did, eventTypes),
                null, null, EVENT_TIME + " desc, " + EVENT_INDEX + " desc", index + ",1");
        if (cursor != null) {
            if (cursor.moveToNext()) {
                map = new HashMap<String, String>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // Every column, the id included, is read as a string, and a null column gives
                    // a null value.
                    map.put(cursor.getColumnName(i), cursor.getString(i));
                }
            }
            cursor.close();
        }
        database.close();
        return map;
    }

    /**
     * Adds one placeholder per type, so three types give ?,?,?.
     */
    private static String typeSelection(List<Integer> eventTypes) {
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < eventTypes.size(); i++) {
            marks.append(i == 0 ? "?" : ",?");
        }
        return String.format("%s = ? and %s in (%s)", KEY_DID, EVENT_TYPE, marks);
    }

    private static String[] typeArgs(String did, List<Integer> eventTypes) {
        // did comes first, then the types as strings, matching the placeholders that typeSelection
        // builds.
        String[] args = new String[eventTypes.size() + 1];
        args[0] = did;
        for (int i = 0; i < eventTypes.size(); i++) {
            args[i + 1] = String.valueOf(eventTypes.get(i));
        }
        return args;
    }

    static int getInt(Map<String, String> map, String key, int defaultValue) {
        String value = map == null ? null : map.get(key);
        // A missing map or key gives defaultValue; a stored value that is not an integer makes
        // parseInt throw NumberFormatException.
        return value == null ? defaultValue : Integer.parseInt(value);
    }

    /** Null when the picture has not been downloaded. */
    public static String getPicturePath(Map<String, String> map) {
        return map == null ? null : map.get(PICTURE_PATH);
    }

    /** Below 0 when the event has no recording. */
    public static int getRecordIndex(Map<String, String> map) {
        return getInt(map, RECORD_INDEX, -1);
    }

    public static int getFileID(Map<String, String> map) {
        return getInt(map, FILE_ID, -1);
    }

    /** 0 while the picture is missing. */
    public static int getHavePicture(Map<String, String> map) {
        return getInt(map, HAVE_PICTURE, 0);
    }

    public static int getEventIndex(Map<String, String> map) {
        return getInt(map, EVENT_INDEX, -1);
    }

    public static void Delete(Context context, String did) {
        SQLiteDatabase database = DBHelper.getWritableDB(context);
        // Removes only the event rows; the camera's event_index and record rows are left to the
        // deletes in their own tables.
        database.delete(DATABASE_EVENT_TABLE, KEY_DID + " = ?", new String[] { did });
        database.close();
    }
}
