/*
 * Keeps an SQLite table of motion events per device id, each row holding a start and stop time in
 * epoch seconds plus picture and record path columns. The save methods turn time beans into
 * timestamps and insert rows; the list form updates the stop time instead when a row with the same
 * id and start time already exists. A stop time of 0 marks an event that has not finished, and the
 * count and clear methods that filter on a non-zero stop time act only on finished events. getAt
 * reads one row back as a column-name map, which the getEvent helpers then read or parse.
 */
package com.fendavex.dbutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.fendavex.bean.MDTimeBean;
import com.fendavex.bean.MotionEventBean;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MotionEventTable {

	// 数据库中创建表的名字
	public static final String DATABASE_MOTION_EVENT_TABLE = "motion_event";

	//表中所有数据项的名称;
	public static final String KEY_ID = "id";
	public static final String KEY_DID = "did";
	public static final String FILE_ID = "fileID";
	/**
	 * Start and stop times are stored as int seconds since the epoch; a stop time of 0 means the
	 * event has no end yet.
	 */
	public static final String EVENT_START_TIME = "eventStartTime";
	public static final String EVENT_STOP_TIME = "eventStopTime";
	public static final String EVENT_PICTURE_PATH = "eventPicturePath";
	public static final String EVENT_RECORD_PATH = "eventRecordPath";

	/*
	数据表 CREATE 语句
	 */
	private static final String CREATE_MOTION_EVENT_TABLE =String.format(
			"create table %s (%s integer primary key autoincrement, %s text not null, %s int, %s int, %s int, %s text, %s text);",
			DATABASE_MOTION_EVENT_TABLE,
			KEY_ID, KEY_DID, FILE_ID, EVENT_START_TIME, EVENT_STOP_TIME, EVENT_PICTURE_PATH,EVENT_RECORD_PATH);
		/**
		 * Database the instance methods run against; getInstance compares it by reference to
		 * decide whether to rebuild the instance.
		 */
		private SQLiteDatabase _db;
	
	private static MotionEventTable motionEventTable = null;
	
	private MotionEventTable(SQLiteDatabase db){
		_db = db;
	}
	
	/**
	 * The instance is kept while calls pass the same database, and made anew for another one.
	 */
	public synchronized static MotionEventTable getInstance(SQLiteDatabase db){
		// The comparison is by reference, so a second handle to the same database file still
		// produces a new instance.
		if (motionEventTable == null || motionEventTable._db != db) {
			motionEventTable = new MotionEventTable(db);
		}
		return motionEventTable;
	}
	
	/**
	 * The statement has no "if not exists", so calling this twice on the same database makes
	 * SQLite throw; an instance built with a null database does nothing.
	 */
	public void createTable() {
		if (_db != null){
			_db.execSQL(CREATE_MOTION_EVENT_TABLE);
		}
	}
	
	/**
	 * Stores an open event, using 0 as the stop time.
	 */
	public static long save(SQLiteDatabase db, String did, 
	        int startTime) {
		return save(db, did, startTime, 0);
	}
	
	public static long save(SQLiteDatabase db, String did, 
	        int startTime, int stopTime) {

	    long result = -1;
	    
	    ContentValues initialValues = new ContentValues();
	    
	    initialValues.put(KEY_DID, did);
	    initialValues.put(EVENT_START_TIME, startTime);
	    initialValues.put(EVENT_STOP_TIME, stopTime);
	    
	    // Only the id and the two times are written, so the path columns of the new row stay null;
	    // insert returns the new row id, or -1 on failure, for example when did is null, since
	    // that column is not null.
	    result = db.insert(
	            DATABASE_MOTION_EVENT_TABLE, null, initialValues);
	    
	    return result;
	}

    public static long save(Context context, String did, MotionEventBean motionEvent) {
        SQLiteDatabase db = DBHelper.getWritableDB(context);

        long result = -1;

        // Transform Start Time to Timestamp
        Calendar startCal = Calendar.getInstance();
        MDTimeBean startMDTime = motionEvent.getStartTime();
        // Calendar months are zero-based, so a bean month of 1 becomes 0 (January); the fields are
        // read in the device's default time zone, and the current milliseconds left in the
        // calendar are dropped by the division below.
        startCal.set(startMDTime.getYear(),
                startMDTime.getMonth() - 1,
                startMDTime.getDay(),
                startMDTime.getHour(),
                startMDTime.getMinute(),
                startMDTime.getSecond());

        // Milliseconds divided by 1000 give epoch seconds, e.g. 1500000000123 ms becomes
        // 1500000000; the int cast keeps the value only while it fits in 32 bits.
        int startTime = (int)(startCal.getTimeInMillis() / 1000);

        // Transform Stop Time to Timestamp
        int stopTime = 0;
        Calendar stopCal = Calendar.getInstance();
        // A stop year of 0 means the event is still open, so stopTime stays 0 and the row counts
        // as unfinished.
        if (motionEvent.getStopTime().getYear() != 0) {
            // event is complete
            MDTimeBean stopMDTime = motionEvent.getStopTime();
            stopCal.set(stopMDTime.getYear(),
                    stopMDTime.getMonth() - 1,
                    stopMDTime.getDay(),
                    stopMDTime.getHour(),
                    stopMDTime.getMinute(),
                    stopMDTime.getSecond());

            stopTime = (int)(stopCal.getTimeInMillis() / 1000);
        }

        Log.d("EventDownloadTest", "save: " + startTime + "   " + stopTime);

        ContentValues initialValues = new ContentValues();

        initialValues.put(KEY_DID, did);
        initialValues.put(EVENT_START_TIME, startTime);
        initialValues.put(EVENT_STOP_TIME, stopTime);

        result = db.insert(DATABASE_MOTION_EVENT_TABLE, null, initialValues);

        return result;
    }

    /**
     * For each bean it updates or inserts, keyed on id and start time, so a repeat download of an
     * event only refreshes its stop time; two beans with the same start in one list give one row
     * carrying the later bean's stop time.
     */
    public static void save(Context context, String did, List<MotionEventBean> eventList) {

        SQLiteDatabase db = DBHelper.getWritableDB(context);

        for (MotionEventBean motionEvent: eventList) {

            // Transform Start Time to Timestamp
            Calendar startCal = Calendar.getInstance();
            MDTimeBean startMDTime = motionEvent.getStartTime();
            startCal.set(startMDTime.getYear(),
                    startMDTime.getMonth() - 1,
                    startMDTime.getDay(),
                    startMDTime.getHour(),
                    startMDTime.getMinute(),
                    startMDTime.getSecond());

            int startTime = (int)(startCal.getTimeInMillis() / 1000);
            Log.d("EventDownloadTest", "save: start  " + startCal.get(Calendar.YEAR) + "   " + (startCal.get(Calendar.MONTH) + 1 ) + "   " + startCal.get(Calendar.DATE) + "   " + startCal.get(Calendar.HOUR_OF_DAY) + "   " + startCal.get(Calendar.MINUTE) + "   " + startCal.get(Calendar.SECOND));

            // Transform Stop Time to Timestamp
            int stopTime = 0;
            Calendar stopCal = Calendar.getInstance();
            if (motionEvent.getStopTime().getYear() != 0) {
                // event is complete
                MDTimeBean stopMDTime = motionEvent.getStopTime();
                stopCal.set(stopMDTime.getYear(),
                        stopMDTime.getMonth() - 1,
                        stopMDTime.getDay(),
                        stopMDTime.getHour(),
                        stopMDTime.getMinute(),
                        stopMDTime.getSecond());

                stopTime = (int)(stopCal.getTimeInMillis() / 1000);
            }
            // For an open event stopCal was never set, so this line shows the current time while 0
            // is what gets stored.
            Log.d("EventDownloadTest", "save: stop  " + stopCal.get(Calendar.YEAR) + "   " + (stopCal.get(Calendar.MONTH) + 1 ) + "   " + stopCal.get(Calendar.DATE) + "   " + stopCal.get(Calendar.HOUR_OF_DAY) + "   " + stopCal.get(Calendar.MINUTE) + "   " + stopCal.get(Calendar.SECOND));

            // hasRecord and the update or insert below are separate statements with no transaction
            // around them.
            if (hasRecord(db, did, startTime)) {

                Log.d("EventDownloadTest", "save1: " + startTime + "   " + stopTime);
                updateMotionEventStopTime(db, did, startTime, stopTime);
            } else {
                Log.d("EventDownloadTest", "save2: " + startTime + "   " + stopTime);
                save(db, did, startTime, stopTime);
            }
        }
    }

    /**
     * Returns true when at least one row matches the id and start time; the start time is bound as
     * its decimal string.
     */
    public static boolean hasRecord(SQLiteDatabase db, String did, int startTime) {
        boolean result = false;

        Cursor cursor = db.query(DATABASE_MOTION_EVENT_TABLE,
                null,
                String.format("%s = ? and %s = ?", KEY_DID, EVENT_START_TIME),
                new String[] {did, String.valueOf(startTime)},
                null,
                null,
                null);

        if(cursor != null){
            result = cursor.moveToNext();
            cursor.close();
        }

        return result;
    }

	/**
	 * Changes the stop time of every row with this id and start time; the update's count of
	 * changed rows is returned as a long.
	 */
	private static long updateMotionEventStopTime(SQLiteDatabase db, String did, int startTime, int stopTime) {
		ContentValues args = new ContentValues();
		
		args.put(EVENT_STOP_TIME, stopTime);
		
		return db.update(DATABASE_MOTION_EVENT_TABLE, args, 
				String.format("%s = ? AND %s = ?", KEY_DID, EVENT_START_TIME), 
				new String[] {did, String.valueOf(startTime)});
	}
	
	/**
	 * Counts all rows for the device, open and finished.
	 */
	public static int count(Context context, String did){
		SQLiteDatabase db = DBHelper.getReadableDB(context);

		Cursor cursor = db.rawQuery(
		        String.format(
		                "select count(*) from %s where %s = ? ",
		                DATABASE_MOTION_EVENT_TABLE,
		                KEY_DID),
		        new String[] {did});
		cursor.moveToFirst();
		int num = cursor.getInt(0);
		cursor.close();
		// The database from DBHelper is closed once the count has been read.
		db.close();

		return num;
	}

    /**
     * Counts only finished events, that is rows whose stop time is not 0.
     */
    public static int countAllSDEvent(Context context, String did) {
        SQLiteDatabase db = DBHelper.getReadableDB(context);

        Cursor cursor = db.rawQuery(
                String.format(
                        "select count(*) from %s where %s = ? and %s != 0", DATABASE_MOTION_EVENT_TABLE, KEY_DID, EVENT_STOP_TIME),
                new String[] {did});
        cursor.moveToFirst();
        int num = cursor.getInt(0);
        cursor.close();
        db.close();

        return num;
    }

    public static void clearSDEvent(Context context, String did) {
        SQLiteDatabase db = DBHelper.getWritableDB(context);
        // Removes this device's finished events and keeps open ones, whose stop time is 0.
        db.delete(DATABASE_MOTION_EVENT_TABLE, String.format("%s = ? AND %s != 0", KEY_DID, EVENT_STOP_TIME),
                new String[] {did});
    }

    public static void clearAllEvent(Context context, String did) {
        SQLiteDatabase db = DBHelper.getWritableDB(context);
        db.delete(DATABASE_MOTION_EVENT_TABLE, String.format("%s = ?", KEY_DID), new String[] {did});
    }

    public static void clearAllDevicesSDEvent(Context context) {
        SQLiteDatabase db = DBHelper.getWritableDB(context);
        // The where clause has no placeholders, hence the empty argument array; this removes
        // finished events of every device.
        db.delete(DATABASE_MOTION_EVENT_TABLE, String.format("%s != 0", EVENT_STOP_TIME), new String[] {});
    }

    /**
     * Returns the row at position index when the device's events are sorted newest start first, so
     * index 0 is the latest event and index 2 the third latest.
     */
    public static Map<String, String> getAt(Context context, String did,
            int index) {
		SQLiteDatabase db = DBHelper.getReadableDB(context);
		
		String sql = String.format("select * from %s where %s = ? ", 
				DATABASE_MOTION_EVENT_TABLE, 
				KEY_DID);
		sql += String.format("order by %s desc ", EVENT_START_TIME); 
		// The index goes into the SQL as a number rather than a bound argument; a negative OFFSET
		// is treated by SQLite as 0.
		sql += String.format("LIMIT 1 OFFSET %d", index);
		Log.i("sql", sql);

		Cursor cursor = db.rawQuery(sql, new String[] {did});
	
		Map<String, String> eventData = null;
		// eventData stays null when index is at or past the row count, so callers must check for
		// null.
		if (cursor.moveToFirst()){
			eventData = new HashMap<String, String>();
			
			for (int i = 0; i < cursor.getColumnCount(); i++) {
                // Integer columns come back as their decimal text, e.g. a stop time of 0 as "0",
                // and null columns as null.
                eventData.put(cursor.getColumnName(i), cursor.getString(i));
            }
		}
		cursor.close();
		db.close();
		
		return eventData;
	}

	/**
	 * Deletes only rows matching the id, start time and stop time exactly, so an open event must
	 * be passed with stopTime 0.
	 */
	public static void delete(Context context, String did, int startTime, int stopTime) {
        Log.d("EventDownloadTest", "delete: " + startTime + "   " + stopTime);

        SQLiteDatabase db = DBHelper.getWritableDB(context);
		
		db.delete(DATABASE_MOTION_EVENT_TABLE, 
				String.format("%s = ? and %s = ? and %s = ?", KEY_DID, EVENT_START_TIME, EVENT_STOP_TIME), 
				new String[] {did, String.valueOf(startTime), String.valueOf(stopTime)});
		db.close();
	}

    /**
     * A key missing from the map yields null, which parseInt rejects with NumberFormatException; a
     * null map throws NullPointerException.
     */
    public static int getEventStartTime(Map<String, String> eventData)
            throws NumberFormatException, ClassCastException, NullPointerException {
        return Integer.parseInt(eventData.get(EVENT_START_TIME));
    }

    public static int getEventStopTime(Map<String, String> eventData) {
        return Integer.parseInt(eventData.get(EVENT_STOP_TIME));
    }

    /**
     * The path getters return null when the column was never filled, as is the case for rows
     * written by the save methods.
     */
    public static String getEventPicturePath(Map<String, String> eventData) {
        return eventData.get(EVENT_PICTURE_PATH);
    }

    public static String getEventRecordPath(Map<String, String> eventData) {
        return eventData.get(EVENT_RECORD_PATH);
    }


    private boolean isExist(String did, int decibel, int time) {
        boolean result = false;
        
        String sql = String.format("select * from %s where %s = '%s' and %s %d", 
                DATABASE_MOTION_EVENT_TABLE, 
                KEY_DID, did, 
                EVENT_START_TIME, time);
                
        Cursor cursor = _db.rawQuery(sql, null);
        
        if(cursor != null){
            result = cursor.moveToNext();
            cursor.close();
        }
        
        return result;
    }

    /**
     * True when a row matches the id, start time and stop time, all three compared as quoted
     * strings.
     */
    private static boolean isExist(SQLiteDatabase db, String did, int startTime, int stopTime) {
        boolean result = false;

        String sql = String.format("select * from %s where %s = '%s' and %s = '%s' and %s = '%s'",
                DATABASE_MOTION_EVENT_TABLE,
                KEY_DID, did,
                EVENT_START_TIME, startTime,
                EVENT_STOP_TIME, stopTime);

        Cursor cursor = db.rawQuery(sql, null);

        if(cursor != null){
            result = cursor.moveToNext();
            cursor.close();
        }

        return result;
    }

    /**
     * Returns "0" for a zero year; otherwise it joins the fields as zero-padded digits, year four
     * wide and the rest two wide, with the month kept as given and not shifted to zero-based.
     */
    private static String formatDate(MDTimeBean date) {
        if (date.getYear() == 0) {
            return "0";
        } else {
            return String.format("%04d%02d%02d%02d%02d%02d",
                    date.getYear(),
                    date.getMonth(),
                    date.getDay(),
                    date.getHour(),
                    date.getMinute(),
                    date.getSecond());
        }
    }
}
