/*
 * Exercises the app's SQLite layer under Robolectric. Event, record, event-index, camera and media
 * rows are written through DBHelper's static savers and the table classes, then read back and
 * cleared. Each test takes the DBHelper singleton for the application context and counts rows
 * directly on its database with DatabaseUtils.queryNumEntries. It closes the helper at the end,
 * and every row belongs to the one camera id CAM1.
 */
package com.fendavex.dbutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.fendavex.bean.EventBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

	/**
	 * Builds an EventBean from four numbers, so each saved event can be told apart by index, time,
	 * type and record index.
	 */
	private static EventBean event(int index, int time, int type, int record) {
		EventBean e = new EventBean();
		e.setIndex(index);
		e.setEventTime(time);
		e.setEventType(type);
		e.setRecordIndex(record);
		return e;
	}

	// each test installs afresh: DBHelper.onCreate runs in both, on a new database
	@Test
	public void eventRowsSaveReadBackAndClear() {
		Context context = RuntimeEnvironment.getApplication();
		DBHelper helper = DBHelper.getInstance(context);
		SQLiteDatabase db = helper.getDatabase();

		// SaveEvent opens and closes a new connection on every call
		long row = DBHelper.SaveEvent(context, "CAM1", -1, 3, 100, 0, 100);
		// This save differs from the first only in its last two arguments and returns the same row
		// id, so it rewrote that row instead of adding one. With the third save, under file 7, the
		// table holds two rows.
		assertEquals(row, DBHelper.SaveEvent(context, "CAM1", -1, 3, 100, 1, 160));
		DBHelper.SaveEvent(context, "CAM1", 7, 4, 200, 1, 200);
		assertEquals(2, DatabaseUtils.queryNumEntries(db, "event"));

		List<Integer> types = Arrays.asList(0x22, 0x01);
		// Only two of these three events match the type filter; the one of type 0x28 is left out
		// of both count and getAt.
		EventTable.Save(context, "CAM1", 7, Arrays.asList(event(5, 300, 0x22, -1), event(6, 400, 0x01, 2), event(8, 500, 0x28, 3)));
		assertEquals(2, EventTable.count(context, "CAM1", types));
		// Position 0 is event 6, the one with the later time (400 against 300), and its map also
		// carries its record index 2 and file id 7.
		Map<String, String> newest = EventTable.getAt(context, "CAM1", types, 0);
		assertEquals(6, EventTable.getEventIndex(newest));
		assertEquals(2, EventTable.getRecordIndex(newest));
		assertEquals(7, EventTable.getFileID(newest));
		// Past the two matching rows, getAt answers null rather than an empty map.
		assertNull(EventTable.getAt(context, "CAM1", types, 2));
		// Marks event 6 of file 7 as having a picture at that path, while event 5, at position 1,
		// keeps a have-picture value of 0.
		EventTable.Update(context, "CAM1", 7, 6, "/pic/6.jpg");
		newest = EventTable.getAt(context, "CAM1", types, 0);
		assertEquals(1, EventTable.getHavePicture(newest));
		assertEquals("/pic/6.jpg", EventTable.getPicturePath(newest));
		assertEquals(0, EventTable.getHavePicture(EventTable.getAt(context, "CAM1", types, 1)));

		// the events kept without a card survive the card's clearing
		helper.clearEventTableExcludeNoSDCardEvent();
		// Of all the rows written above, the partial clear leaves exactly one.
		assertEquals(1, DatabaseUtils.queryNumEntries(db, "event"));
		helper.clearEventTable();
		assertEquals(0, DatabaseUtils.queryNumEntries(db, "event"));
		helper.close();
	}

	@Test
	public void recordAndEventIndexRowsSaveReadBackAndClear() {
		Context context = RuntimeEnvironment.getApplication();
		DBHelper helper = DBHelper.getInstance(context);

		EventIndexTable.saveEventFileID(context, "CAM1", 7);
		EventIndexTable.saveEventFileID(context, "CAM1", 9);
		// getEventFileID answers 9, not 7, and file 9's event count starts at -1 before any
		// update.
		assertEquals(9, EventIndexTable.getEventFileID(context, "CAM1"));
		assertEquals(Integer.valueOf(-1), EventIndexTable.getEventCount(context, "CAM1", 9).first);
		EventIndexTable.updateEventCount(context, "CAM1", 9, 42, 43);
		// updateEventCount stores two numbers for the file, and the second one, 43, comes back as
		// the pair's second.
		assertEquals(Integer.valueOf(43), EventIndexTable.getEventCount(context, "CAM1", 9).second);

		RecordTable.Update(context, "CAM1", 9, 2, "/rec/old.avi");
		RecordTable.Update(context, "CAM1", 9, 2, "/rec/2.avi");
		// After a second Update for the same camera, file and index, get returns the newer path.
		assertEquals("/rec/2.avi", RecordTable.getVideoPath(RecordTable.get(context, "CAM1", 9, 2)));

		helper.clearRecordTable();
		helper.clearEventIndexTable();
		// After both clears the record lookup yields no path and the file id falls back to -1.
		assertNull(RecordTable.getVideoPath(RecordTable.get(context, "CAM1", 9, 2)));
		assertEquals(-1, EventIndexTable.getEventFileID(context, "CAM1"));
		helper.close();
	}

	@Test
	public void cameraUserUpdateAndMediaByDate() {
		Context context = RuntimeEnvironment.getApplication();
		DBHelper.addCamera(context, "Door", "CAM1", "admin", "admin");
		// updateCameraUser changes only the credentials; the name given to addCamera stays.
		DBHelper.updateCameraUser(context, "CAM1", "user", "pwd");
		Map<String, String> camera = DBHelper.getAllCameras(context).get(0);
		assertEquals(Arrays.asList("Door", "user", "pwd"), Arrays.asList(camera.get("name"), camera.get("user"), camera.get("pwd")));

		DBHelper helper = DBHelper.getInstance(context);
		helper.createVideoOrPic("CAM1", "/v/1.mp4", DBHelper.TYPE_VIDEO, "20240501");
		helper.createVideoOrPic("CAM1", "/p/1.jpg", DBHelper.TYPE_PICTURE, "20240501");
		// Both rows share the camera and the day string, and asking by TYPE_VIDEO returns only the
		// video row.
		Cursor videos = helper.queryVideoOrPictureByDate("CAM1", "20240501", DBHelper.TYPE_VIDEO);
		assertTrue(videos.moveToFirst());
		assertEquals("/v/1.mp4", videos.getString(videos.getColumnIndex(DBHelper.KEY_FILEPATH)));
		assertEquals(1, videos.getCount());
		// The cursor is closed before the helper.
		videos.close();
		helper.close();
	}
}
