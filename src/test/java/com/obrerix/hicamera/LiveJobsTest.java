/*
 * Exercises MainActivity's device tab, the full-screen PlayActivity_4 and DirectModeActivity under
 * Robolectric against SimCamera devices, checking what each control does both to the camera and to
 * the screen. Before each test, setUp gives a fresh install, mounted storage, granted permissions,
 * one device from Jobs.camera() and login type 0. land() then stores that device, opens the main
 * screen and waits for the connection. play() starts the first row's stream and waits until a
 * frame has written the thumbnail file. Most tests call land() and then play() before using a
 * row's buttons, and they poll with Jobs.await because frames, audio and status changes arrive
 * asynchronously.
 */
package com.obrerix.hicamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.fendavex.camera.ICamera;
import com.fendavex.dbutils.DBHelper;
import com.fendavex.utils.CommonUtils;
import com.obrerix.hicamera.activity.DirectModeActivity;
import com.obrerix.hicamera.activity.PlayActivity_4;
import com.obrerix.hicamera.adapter.DeviceListViewAdapter;
import com.obrerix.hicamera.camera.CameraPrefs;
import com.obrerix.hicamera.service.CameraStatusEvent;
import com.obrerix.hicamera.service.DeviceNoticeEvent;

import java.io.File;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import sim.camera.SimCamera;

/** The device tab's live view (row and full screen), through the screens, against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1800dp")
public class LiveJobsTest {
	/**
	 * The device that setUp gets from Jobs.camera(); tests read its frame size, talk byte count
	 * and ID, and change its state.
	 */
	private SimCamera device;
	/**
	 * The app's camera object for that device; it stays null until land() stores it, and tests
	 * check its connection and video flags.
	 */
	private ICamera camera;
	private ActivityController<MainActivity> screen;
	private Activity main;

	@Before
	public void setUp() throws Exception {
		Jobs.freshInstall();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Jobs.grantPermissions();
		device = Jobs.camera();
		// Login type 0 is set before any screen opens, so every test begins from the same login
		// mode.
		CameraPrefs.getInstance(Jobs.app()).setLoginType(0);
	}

	@After
	public void tearDown() {
		Jobs.tearDown();
	}

	/** Stores the camera first in the list (once) and opens the app on the device tab. */
	private void land() throws Exception {
		// JUnit makes a new test object for each test, so this guard only matters within one test:
		// c6 calls land() twice and must not store the camera a second time.
		if (camera == null) {
			camera = Jobs.store("Porch", device, "admin", "admin");
		}
		screen = Jobs.land();
		main = screen.get();
		// Waiting for the connection lets row state and the play button reflect a connected camera
		// before the test reads them.
		Jobs.await(camera::isConnected);
	}

	/**
	 * Looks up a row of the device list by position through Jobs.row, so the row is built even if
	 * it is not on screen yet.
	 */
	private View row(int position) throws Exception {
		return Jobs.row(main.findViewById(R.id.lv_shebei), position);
	}

	/** Plays the first row and waits for the frame that saves its thumbnail. */
	private View play() throws Exception {
		View row = row(0);
		row.findViewById(R.id.img_play).performClick();
		// The thumbnail file is written from the first live frame, so its appearance shows that
		// frames have reached the row.
		File thumb = new File(CommonUtils.getDevicePhotoFileName(main, device.getDid()));
		Jobs.await(thumb::exists);
		return row;
	}

	@Test
	public void c1TheListShowsStatesThumbnailAndSharedMarkOffersSharingAndExplainsAnUnplayableRow() throws Exception {
		// This adds Porch to the database directly, and land() later stores the same device. The
		// list still shows Porch as row 0 and the other cameras after it.
		DBHelper.addCamera(Jobs.app(), "Porch", device.getDid(), "admin", "admin");
		SimCamera shared = Jobs.camera();
		SimCamera other = Jobs.camera();
		// Built directly rather than through Jobs.camera(), with an ID in the same JOBS…ABCDE
		// shape. The test expects its row to stay on connecting and its play button to show the
		// connecting dialog.
		SimCamera absent = new SimCamera("JOBS" + (System.nanoTime() % 400000 + 600000) + "ABCDE");
		Jobs.store("Garden", shared, "admin", "admin");
		// Stored with user "nobody" rather than "admin"; the test expects this row to show
		// invalid_match.
		Jobs.store("Gate", other, "nobody", "admin");
		Jobs.store("JOYSHED", absent, "admin", "admin");
		// Marking Garden as shared is what makes its shared_device mark visible and its share
		// button do nothing.
		CameraPrefs.getInstance(Jobs.app()).setDeviceSharedProperty(shared.getDid(), 1);
		// a thumbnail saved by an earlier live view
		byte[] rgb = new byte[32 * 18 * 2];
		CommonUtils.saveDevicePhoto(Jobs.app(), device.getDid(), rgb, 32, 18);
		land();
		ICamera guest = Jobs.app().getCameraList().getCamera(shared.getDid());
		// Garden's row status is only read after its camera object reaches status 2.
		Jobs.await(() -> guest.getStatus() == 2);
		View porch = row(0), garden = row(1), gate = row(2), shed = row(3);
		Jobs.await(() -> Jobs.text(gate, R.id.tv_device_status).equals(main.getString(R.string.invalid_match)));
		Jobs.await(() -> Jobs.text(garden, R.id.tv_device_status).equals(main.getString(R.string.online)));
		assertEquals(main.getString(R.string.online), Jobs.text(porch, R.id.tv_device_status));
		assertEquals(main.getString(R.string.connecting), Jobs.text(shed, R.id.tv_device_status));
		assertEquals(32, ((BitmapDrawable) ((ImageView) porch.findViewById(R.id.videoBG)).getDrawable()).getBitmap().getWidth());
		assertEquals(View.GONE, porch.findViewById(R.id.shared_device).getVisibility());
		assertEquals(View.VISIBLE, garden.findViewById(R.id.shared_device).getVisibility());
		// a name starting with JOY but too short to cut shows whole, here and on the Messages tab
		assertEquals("JOYSHED", Jobs.text(shed, R.id.tv_deviceName));
		ListView own = main.findViewById(R.id.list_device);
		// The shadow fills the Messages tab's list so its child views exist without a layout pass.
		shadowOf(own).populateItems();
		assertEquals("JOYSHED", Jobs.text(own.getChildAt(2), R.id.device_name));

		// C13: the shared camera's share button does nothing; the owner's opens the share screen
		garden.findViewById(R.id.tv_device_share).performClick();
		// A null result means the click started no activity at all.
		assertNull(shadowOf(main).getNextStartedActivity());
		porch.findViewById(R.id.tv_device_share).performClick();
		assertEquals(ShareDeviceActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// C2: an offline camera's play button says it is connecting, a refused one that it does not match
		shed.findViewById(R.id.img_play).performClick();
		assertEquals(main.getString(R.string.device_connecting), Jobs.dialogTitle());
		gate.findViewById(R.id.img_play).performClick();
		assertEquals(main.getString(R.string.invalid_match), Jobs.dialogTitle());
	}

	@Test
	public void c2PlayingARowDrawsTheFramesAndSavesTheThumbnailThenStops() throws Exception {
		land();
		View row = play();
		int[] size = device.frameSize();
		// The adapter keeps the decoded frame size in static fields; they must match the size the
		// device sends.
		assertEquals(size[0], DeviceListViewAdapter.yuv_width);
		assertEquals(size[1], DeviceListViewAdapter.yuv_height);
		assertEquals(size[0], BitmapFactory.decodeFile(CommonUtils.getDevicePhotoFileName(main, device.getDid())).getWidth());
		// While the stream plays, the status text shows the resolution instead of the online
		// state.
		Jobs.await(() -> Jobs.text(row, R.id.tv_device_status).equals("640P"));
		assertEquals(View.VISIBLE, row.findViewById(R.id.camera_action).getVisibility());

		// A second tap on the same play button stops the stream. The row then goes back to online
		// and hides its action bar.
		row.findViewById(R.id.img_play).performClick();
		assertFalse(camera.isStartVideo());
		Jobs.await(() -> Jobs.text(row, R.id.tv_device_status).equals(main.getString(R.string.online)));
		assertEquals(View.GONE, row.findViewById(R.id.camera_action).getVisibility());
	}

	@Test
	@Config(qualifiers = "w400dp-h600dp")
	public void c2ARowScrolledHalfOutOfSightStopsItsStreamWithAnIdTheListLeavesOutBeforeIt() throws Exception {
		// The refused ID is left out of the list, so Porch is still at position 0 where play()
		// looks for it.
		DBHelper.addCamera(Jobs.app(), "Old", "OLD-1", "admin", "admin"); // an ID the SDK refuses
		DBHelper.addCamera(Jobs.app(), "Porch", device.getDid(), "admin", "admin");
		Jobs.store("Garden", new SimCamera("JOBS" + (System.nanoTime() % 400000 + 600000) + "ABCDE"), "admin", "admin");
		land();
		View row = play();
		// Scrolling by 3/4 of the row height leaves only a quarter of the playing row visible, and
		// that alone must stop the camera's video.
		main.findViewById(R.id.lv_shebei).scrollBy(0, row.getHeight() * 3 / 4);
		assertFalse(camera.isStartVideo());
	}

	@Test
	public void c3FullScreenShowsTheStreamKeepsItOnBackAndClosesWhenTheCameraDisconnects() throws Exception {
		land();
		View row = play();
		ActivityController<PlayActivity_4> full = fullScreen(row);
		// its own listener gets the frames: a snapshot there is taken from them
		full.get().findViewById(R.id.btn_snap2).performClick();
		Jobs.awaitToast(R.string.take_success);
		full.get().findViewById(R.id.btn_exit_full).performClick();
		assertTrue(full.get().isFinishing());
		// The full screen is torn down before the paused list resumes, the same order a phone uses
		// when going back.
		full.pause().stop().destroy();
		screen.resume();
		assertTrue(camera.isStartVideo());
		File thumb = new File(CommonUtils.getDevicePhotoFileName(main, device.getDid()));
		// Deleting the thumbnail and waiting for it to reappear proves that the row's own frames
		// started again after the return.
		thumb.delete();
		Jobs.await(thumb::exists); // the row's frames again

		ActivityController<PlayActivity_4> again = fullScreen(row);
		// Cutting the device's links must close the full screen without any tap. After the return,
		// the camera's video flag is off.
		device.dropLinks();
		Jobs.await(again.get()::isFinishing);
		again.pause().stop().destroy();
		screen.resume();
		assertFalse(camera.isStartVideo());
	}

	@Test
	public void c3BackFromFullScreenKeepsTheRecordingAndLeavesNoTimerBehind() throws Exception {
		land();
		View row = play();
		ActivityController<PlayActivity_4> full = fullScreen(row);
		// Recording starts in the full screen and must still be running in the list after going
		// back.
		full.get().findViewById(R.id.btn_redict_record2).performClick();
		full.get().findViewById(R.id.btn_exit_full).performClick();
		assertTrue(full.get().isFinishing());
		full.pause().stop().destroy();
		// These fields are read by name through reflection, so renaming RecHandler or
		// RecTimeRunable in PlayActivity_4 breaks this test.
		Handler timer = ReflectionHelpers.getField(full.get(), "RecHandler");
		assertFalse(timer.hasCallbacks(ReflectionHelpers.getField(full.get(), "RecTimeRunable")));
		screen.resume();
		// bRecording is a static flag on the adapter, shared by the list and the full screen; the
		// list's record button turns it off.
		assertTrue(DeviceListViewAdapter.bRecording);
		row.findViewById(R.id.btn_record).performClick(); // the list's record button stops it
		assertFalse(DeviceListViewAdapter.bRecording);
	}

	/** The row's full-screen button, with the list screen paused under the opened screen as on a phone. */
	private ActivityController<PlayActivity_4> fullScreen(View row) {
		row.findViewById(R.id.fullScreen).performClick();
		// The started intent carries whatever the row passes. It is reused to build the real
		// PlayActivity_4, so the full screen receives the same extras.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(PlayActivity_4.class.getName(), intent.getComponent().getClassName());
		// The list is paused before the new screen is set up, matching the lifecycle order on a
		// device.
		screen.pause();
		return Robolectric.buildActivity(PlayActivity_4.class, intent).setup();
	}

	@Test
	public void c4TheResolutionMenuRestartsTheStreamAtTheChosenLevel() throws Exception {
		land();
		View row = play();
		row.findViewById(R.id.tv_device_status).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		// Calls the menu's item listener directly, as tapping the 720 entry would.
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.resolution_720));
		Jobs.await(() -> Jobs.text(row, R.id.tv_device_status).equals("720P"));
		// After the switch, the device sends frames 160 wide, and the adapter's static width must
		// follow.
		assertEquals(160, device.frameSize()[0]);
		Jobs.await(() -> DeviceListViewAdapter.yuv_width == 160);
	}

	@Test
	public void c5TheSpeakerPlaysTheCamerasSound() throws Exception {
		land();
		View row = play();
		AtomicLong played = new AtomicLong();
		// Counts every byte any AudioTrack writes. It is removed in finally so a failing wait
		// cannot leave it attached for later tests.
		ShadowAudioTrack.OnAudioDataWrittenListener sink = (track, data, format) -> played.addAndGet(data.length);
		ShadowAudioTrack.addAudioDataListener(sink);
		try {
			row.findViewById(R.id.btn_sperker).performClick();
			// Waits for more than 6400 bytes of played sound, not just for the first write.
			Jobs.await(() -> played.get() > 6400);
			assertEquals(R.mipmap.speaker2x, Jobs.image(row, R.id.btn_sperker));
			row.findViewById(R.id.btn_sperker).performClick();
			Jobs.await(() -> Jobs.image(row, R.id.btn_sperker) == R.mipmap.speaker_disabled2x);
			// Turning the speaker off is also stored per device in CameraPrefs.
			assertFalse(CameraPrefs.getInstance(main).isSpeakerOn(device.getDid()));
		} finally {
			ShadowAudioTrack.removeAudioDataListener(sink);
		}
	}

	@Test
	public void c6HoldingTheMicSendsThePhonesSoundToTheCamera() throws Exception {
		// The recorder source is installed before the screens open, so every read the app makes
		// goes through it. Each read sleeps for as long as the sound takes, so a 640-byte read
		// takes 40 ms, and an interrupted read returns 0 bytes.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] audioData, int offset, int size, boolean blocking) {
				try {
					Thread.sleep(size / 16); // 8 kHz, 16 bit: 16 bytes a millisecond
				} catch (InterruptedException e) {
					return 0;
				}
				return size;
			}
		});
		land();
		// The second land() reuses the stored camera because camera is no longer null, so talking
		// must still work after the first screen is gone.
		screen.pause().stop().destroy(); // the app closed and opened again, in the same process
		land();
		View row = play();
		View mic = row.findViewById(R.id.btn_mic);
		// The mic reacts to touch down and up rather than clicks. The arguments are down time,
		// event time, action, x, y and meta state.
		mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertEquals(View.VISIBLE, row.findViewById(R.id.iv_voice).getVisibility());
		// At 16 bytes a millisecond, 3200 bytes is 200 ms of the phone's sound arriving at the
		// camera.
		Jobs.await(() -> device.getTalkBytes() > 3200);
		mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertEquals(View.GONE, row.findViewById(R.id.iv_voice).getVisibility());
		// The previous reading lives in an array because the lambda cannot assign a local.
		// Starting at -1 makes the first pass fail against any real count. The wait ends once two
		// readings 300 ms apart are equal.
		long[] sent = {-1};
		Jobs.await(() -> { // no more sound once released
			long before = sent[0];
			Thread.sleep(300);
			return before == (sent[0] = device.getTalkBytes());
		});
	}

	@Test
	public void c7ASnapshotIsAJpegInThePhotosFolderAndTheTable() throws Exception {
		land();
		View row = play();
		row.findViewById(R.id.btn_snap).performClick();
		Jobs.awaitToast(R.string.take_success);
		// Photos are saved under Photos/<device ID> below the app's save path, and exactly one
		// must exist after one snapshot.
		File[] photos = new File(CommonUtils.getSavePath(main), "Photos/" + device.getDid()).listFiles();
		assertEquals(1, photos.length);
		assertEquals(device.frameSize()[0], BitmapFactory.decodeFile(photos[0].getPath()).getWidth());
		// The picture table must also hold exactly one row for this device.
		Cursor table = DBHelper.getInstance(main).queryAllPicture(device.getDid());
		assertEquals(1, table.getCount());
		table.close();
	}

	@Test
	public void c8RecordingRunsItsTimerRefusesOtherActionsAndWritesTheFile() throws Exception {
		land();
		View row = play();
		row.findViewById(R.id.btn_record).performClick();
		assertEquals(View.VISIBLE, row.findViewById(R.id.layout_record_time1).getVisibility());
		// The timer must reach one second, which shows it counts while recording.
		Jobs.await(() -> Jobs.text(row, R.id.record_time1).equals("00:00:01"));
		// Opening the resolution menu during a recording is refused with the notice_3 toast.
		row.findViewById(R.id.tv_device_status).performClick();
		assertEquals(main.getString(R.string.notice_3), ShadowToast.getTextOfLatestToast());
		row.findViewById(R.id.btn_record).performClick();
		assertFalse(DeviceListViewAdapter.bRecording);
		File[] records = new File(CommonUtils.getSavePath(main), "Records/" + device.getDid()).listFiles();
		assertEquals(1, records.length);
		int[] size = device.frameSize();
		// The file must be bigger than 20 frames at 1.5 bytes per pixel, the YUV 4:2:0 frame size.
		// For a 640 by 360 frame that is more than 6,912,000 bytes.
		assertTrue(records[0].length() > 20 * size[0] * size[1] * 3 / 2);
	}

	@Test
	public void c9to12LedIrMirrorFlipAndBatteryFollowTheCamera() throws Exception {
		land();
		View row = play();
		// The LED and battery icons must first show the camera's starting state once the stream
		// plays.
		Jobs.await(() -> Jobs.image(row, R.id.btn_liangdu) == R.mipmap.led_on);
		Jobs.await(() -> Jobs.image(row, R.id.iv_power) == R.mipmap.power_5);
		row.findViewById(R.id.btn_liangdu).performClick();
		Jobs.await(() -> Jobs.image(row, R.id.btn_liangdu) == R.mipmap.led_off);

		row.findViewById(R.id.btn_hongwai).performClick();
		Jobs.await(() -> Jobs.image(row, R.id.btn_hongwai) == R.mipmap.b_setting_light);
		Jobs.tap(row.findViewById(R.id.btn_hongwai));
		Jobs.await(() -> Jobs.image(row, R.id.btn_hongwai) == R.mipmap.b_setting_light_h);

		row.findViewById(R.id.btn_video_lr).performClick();
		Jobs.await(() -> Jobs.image(row, R.id.btn_video_lr) == R.mipmap.b_video_left_right_h);
		row.findViewById(R.id.btn_video_fb).performClick();
		Jobs.await(() -> Jobs.image(row, R.id.btn_video_fb) == R.mipmap.b_video_upsidedown_h);

		// The row must follow a change the camera makes itself, not only changes made by its own
		// buttons.
		device.setBattery(2);
		Jobs.await(() -> Jobs.image(row, R.id.iv_power) == R.mipmap.power_1);
	}

	@Test
	@Config(shadows = Jobs.RealSleep.class)
	public void directModeWhileItSearchesLeavesThePhonesOwnCamerasEventsAlone() throws Exception {
		device.setSearchCode("other"); // not the camera it looks for
		Jobs.bindStartService();
		// No Intent is passed; the screen searches for a camera by itself.
		DirectModeActivity direct = Jobs.open(DirectModeActivity.class, null);
		assertNull(ReflectionHelpers.getField(direct, "camera")); // none found yet
		// what the service posts for the phone's own cameras, which it starts again meanwhile
		direct.getIRespondListenerMessage(new CameraStatusEvent(device.getDid(), 2));
		direct.getDeviceNoticeEvent(new DeviceNoticeEvent(device.getDid(), 2004, 5));
	}

	@Test
	@Config(shadows = Jobs.RealSleep.class)
	public void directModePlaysTheCameraItFindsAndItsControlsActOnIt() throws Exception {
		Jobs.bindStartService();
		DirectModeActivity direct = Jobs.open(DirectModeActivity.class, null);
		TextView name = direct.findViewById(R.id.tv_name);
		// The name shown is the six characters after the device ID's four-character prefix. The
		// power icon must have no background and show power_5.
		Jobs.await(() -> name.getText().toString().equals(device.getDid().substring(4, 10)));
		Jobs.await(() -> direct.findViewById(R.id.iv_power).getBackground() == null
				&& Jobs.image(direct, R.id.iv_power) == R.mipmap.power_5);

		direct.findViewById(R.id.tv_quality).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.resolution_480));
		// The quality label changes at once, without waiting for the camera.
		assertEquals("480P", Jobs.text(direct, R.id.tv_quality));

		direct.findViewById(R.id.btn_led).performClick();
		Jobs.await(() -> Jobs.res(direct.findViewById(R.id.btn_led).getBackground()) == R.mipmap.led_off);

		direct.findViewById(R.id.btn_snap).performClick();
		Jobs.awaitToast(R.string.take_success);
		// Direct mode saves snapshots under Direct/PHOTO, not under a per-device folder.
		File[] photos = new File(CommonUtils.getSavePath(direct), "Direct/PHOTO").listFiles();
		assertEquals(1, photos.length);
		assertEquals(106, BitmapFactory.decodeFile(photos[0].getPath()).getWidth());
	}
}
