/*
 * Drives the app's Messages and Mine screens under Robolectric against SimCamera devices, checking
 * how motion events are listed, paged, played, saved and deleted, and how media kept on the phone
 * is counted, viewed and shared. setUp stores two cameras: the first is marked shared and the
 * second is the own camera, with a recording from 09:30 to 09:31. Tests reach the screens through
 * the launcher path (events(), Jobs.land) or by opening an activity directly with a camera's ID.
 * The private helpers find rows, grids and pager pages, wait for the refresh spinner, write media
 * files and build drags. Jobs.tearDown stops every camera after each test, and the RealSleep
 * shadow lets SystemClock.sleep on worker threads take real time.
 */
package com.obrerix.hicamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.fendavex.camera.ICamera;
import com.fendavex.dbutils.MotionEventTable;
import com.fendavex.utils.CommonUtils;
import com.obrerix.hicamera.activity.DirectMediaActivity;
import com.obrerix.hicamera.activity.MediaListActivity;
import com.obrerix.hicamera.activity.MotionEventActivity;
import com.obrerix.hicamera.activity.VideoPlayActivity;
import com.obrerix.hicamera.adapter.DirectMediaFileAdapter;
import com.obrerix.hicamera.camera.CameraPrefs;
import com.obrerix.hicamera.playback_1.MotionEventActivity_1;
import com.obrerix.hicamera.playback_1.VideoPlayBackActivity_1;
import com.obrerix.jh_HiSi_Lib.JH_HiSi;
import com.scwang.smartrefresh.layout.api.RefreshLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import sim.camera.SimCamera;

/** Motion events (jobs F1 to F3) and the media kept on the phone (G1 to G4), through the screens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Jobs.RealSleep.class)
public class EventMediaJobsTest {
	/**
	 * Formats times as the 14-digit strings addMotionEvent takes; 09:30 on 1 May 2024 becomes
	 * 20240501093000.
	 */
	private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
	/**
	 * device is the own camera's SimCamera and other is the one marked shared; camera and shared
	 * are the app's ICamera objects for them.
	 */
	private SimCamera device, other;
	private ICamera camera, shared;

	/** Two cameras: first one shared to this phone, then the user's own, which recorded at 9:30. */
	@Before
	public void setUp() {
		// Runs first, so prefs and statics left by an earlier test do not reach this one.
		Jobs.freshInstall();
		Jobs.grantPermissions();
		other = Jobs.camera();
		shared = Jobs.store("Shared", other, "admin", "admin");
		// Marks other's ID as shared; events() then asserts that the Messages tab lists one
		// camera, the own one.
		CameraPrefs.getInstance(Jobs.app()).setDeviceSharedProperty(other.getDid(), 1);
		device = Jobs.camera().addRecording("20240501/A_093000_093100.avi");
		// Stored after the shared camera, so the media list shows Shared before Porch.
		camera = Jobs.store("Porch", device, "admin", "admin");
	}

	@After
	public void tearDown() {
		Jobs.tearDown();
	}

	@Test
	public void theMessagesTabOpensTheOwnCamerasEventsWhichRefreshAndLoadMorePages() throws Exception {
		// With this build time the events screen is MotionEventActivity, as asserted below.
		device.setFirmware("SIM", "20200420235959");
		LocalDateTime t = LocalDateTime.of(2024, 5, 1, 9, 30);
		// 130 events of 30 s each, one minute apart going back from 09:30, so the newest (row 0)
		// is 09:30.
		for (int i = 0; i < 130; i++, t = t.minusMinutes(1)) {
			device.addMotionEvent(t.format(STAMP), t.plusSeconds(30).format(STAMP));
		}
		// The first load brings 120 rows; the last 10 come only with a load-more.
		Activity events = events(120);
		assertEquals(MotionEventActivity.class, events.getClass());
		assertEquals("2024-05-01 09:30:00", Jobs.text(row(events, 0), R.id.event_time));

		RecyclerView list = events.findViewById(R.id.list_event);
		// Scrolls to the last loaded row (index 119) so that a pull up reaches the end of the
		// list.
		list.scrollToPosition(119);
		Jobs.pass(100);
		drag((View) list.getParent(), 400, 0); // pull up at the end
		// The drag goes from y 400 to y 0 on the refresh layout, which is the list's parent;
		// loading more brings the count to 130.
		Jobs.await(() -> list.getAdapter().getItemCount() == 130);
		// All 130 events are also kept in the phone's MotionEventTable for this camera.
		assertEquals(130, MotionEventTable.count(Jobs.app(), device.getDid()));
	}

	@Test
	public void aBuildTimeThatIsNoDateOpensTheOlderEventsScreen() throws Exception {
		// Even with a build time that is not a date, the screen opened is MotionEventActivity.
		device.setFirmware("SIM", "V2").addMotionEvent("20240501093010", "20240501093040");
		assertEquals(MotionEventActivity.class, events(1).getClass());
	}

	@Test
	public void anEventPlaysFromTheCameraIsSavedAndThenPlaysOnThePhoneOneWithoutRecordingShowsNoFile() throws Exception {
		// No firmware is set, so events open in MotionEventActivity_1; only the 09:30:10 event
		// lies inside setUp's recording, and the 08:00 one has none.
		device.addMotionEvent("20240501093010", "20240501093040").addMotionEvent("20240501080000", "20240501080030");
		Activity events = events(2);
		assertEquals(MotionEventActivity_1.class, events.getClass());
		row(events, 0).findViewById(R.id.image_event).performClick();
		Activity play = Jobs.opened(events);
		assertEquals(VideoPlayBackActivity_1.class, play.getClass());
		TextView time = play.findViewById(R.id.tv_playtime);
		// The clock reaching 00:03 shows that playback from the camera is running.
		Jobs.await(() -> time.getText().toString().equals("00:03"));
		Jobs.await(() -> play.findViewById(R.id.iv_play).getVisibility() == View.VISIBLE); // the 6 s are over
		play.findViewById(R.id.playback_exit).performClick();
		// The clip is kept under Message/<did>/<event start>.mp4 in the save path and must hold
		// data once the player has exited.
		File saved = new File(CommonUtils.getSavePath(play), "Message/" + device.getDid() + "/20240501093010.mp4");
		assertTrue(saved.length() > 0);

		Jobs.pass(600); // the screens' double-tap guard
		// A second tap on the same row finds the saved file and opens the local VideoPlayActivity
		// on that path instead of playing from the camera.
		row(events, 0).findViewById(R.id.image_event).performClick();
		Activity local = Jobs.opened(events);
		assertEquals(VideoPlayActivity.class, local.getClass());
		assertEquals(saved.getPath(), shadowOf((VideoView) local.findViewById(R.id.videoView)).getVideoPath());

		// The 08:00 event has no recording, so the activity it starts shows the no_file toast.
		row(events, 1).findViewById(R.id.image_event).performClick();
		Jobs.opened(events);
		Jobs.await(() -> ShadowToast.getLatestToast() != null);
		assertEquals(events.getString(R.string.no_file), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void selectedEventsAreDeletedOnTheCameraAndFromTheList() throws Exception {
		// Checking rows 0 and 2 of the three events leaves only 08:00.
		device.setFirmware("SIM", "20200101120000").addMotionEvent("20240501093010", "20240501093040")
				.addMotionEvent("20240501080000", "20240501080030").addMotionEvent("20240501070000", "20240501070030");
		Activity events = events(3);
		events.findViewById(R.id.tv_edit).performClick();
		row(events, 0).findViewById(R.id.checkbox_event).performClick();
		row(events, 2).findViewById(R.id.checkbox_event).performClick();
		events.findViewById(R.id.button_delete).performClick();
		RecyclerView list = events.findViewById(R.id.list_event);
		Jobs.await(() -> list.getAdapter().getItemCount() == 1);
		assertEquals("2024-05-01 08:00:00", Jobs.text(row(events, 0), R.id.event_time));
		// Asks the camera directly; one event left there shows the delete reached the camera, not
		// just the list.
		assertEquals(1, ((List<?>) Jobs.ask(l -> camera.queryEventList(0, 30, l))).size());

		// a row picked before newer events come in is still the one deleted
		device.addMotionEvent("20240501110000", "20240501110030").addMotionEvent("20240501100000", "20240501100030");
		// Checks 08:00 (row 0) before refreshing; the refresh puts 11:00 and 10:00 above it, so it
		// moves to row 2.
		events.findViewById(R.id.tv_edit).performClick();
		row(events, 0).findViewById(R.id.checkbox_event).performClick();
		((RefreshLayout) events.findViewById(R.id.refreshLayout)).autoRefresh();
		// Waits for all three rows and for the spinner to go, so the delete works on the refreshed
		// list; the delete must remove 08:00, leaving 10:00 at row 1.
		Jobs.await(() -> list.getAdapter().getItemCount() == 3 && !refreshing(events));
		events.findViewById(R.id.button_delete).performClick();
		Jobs.await(() -> list.getAdapter().getItemCount() == 2);
		assertEquals("2024-05-01 10:00:00", Jobs.text(row(events, 1), R.id.event_time));
	}

	/** An event's playback from the camera waits for the event to end; a screen left before that starts nothing. */
	@Test
	public void anEventsPlaybackLeftBeforeItBeginsStartsNoRecording() throws Exception {
		// The recording starts a minute from now and lasts a minute, so the event has not ended
		// when the screen is left.
		LocalDateTime t = LocalDateTime.now().plusMinutes(1).withNano(0);
		// Builds the recording name the same way as setUp's: yyyyMMdd/A_HHmmss_HHmmss.avi.
		device.addRecording(t.format(DateTimeFormatter.ofPattern("yyyyMMdd/'A'_HHmmss_")) + t.plusMinutes(1).format(DateTimeFormatter.ofPattern("HHmmss")) + ".avi");
		camera.Start();
		// Waits for the same camera status that events() waits for before the screen talks to the
		// camera.
		Jobs.await(() -> camera.getStatus() == 2);
		// Epoch seconds of the recording's start; STOP_TIME is six seconds later.
		int start = (int) t.atZone(ZoneId.systemDefault()).toEpochSecond();
		ActivityController<VideoPlayBackActivity_1> play = Robolectric.buildActivity(VideoPlayBackActivity_1.class,
				Jobs.cameraIntent(device.getDid()).putExtra("START_TIME", start).putExtra("STOP_TIME", start + 6)).setup();
		play.get().findViewById(R.id.playback_exit).performClick();
		// The screen is destroyed before the event starts; 7 s on the main looper covers the 6 s
		// the playback would span.
		play.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		// JH_HiSi's static recordPath, read by reflection, must not point into this camera's
		// Message folder, so no recording was started.
		Object recording = ReflectionHelpers.getStaticField(JH_HiSi.class, "recordPath");
		assertFalse(String.valueOf(recording).contains("/Message/" + device.getDid() + "/"));
	}

	/** An event's playback opened for a camera the list no longer has plays and records nothing and closes. */
	@Test
	public void anEventsPlaybackWithoutItsCameraPlaysNothingAndCloses() throws Exception {
		// An ID that is not stored on the phone, with START_TIME and STOP_TIME six seconds apart
		// as in the test above.
		Activity play = Jobs.open(VideoPlayBackActivity_1.class,
				Jobs.cameraIntent("GONE-123456-ABCDE").putExtra("START_TIME", 1714555810).putExtra("STOP_TIME", 1714555816));
		// A tap on play must do nothing that stops the back press from finishing the screen.
		play.findViewById(R.id.iv_play).performClick();
		play.onBackPressed();
		assertTrue(play.isFinishing());
	}

	/** After a delete the list has fewer rows; an event that comes in then moves the checked row down with its event. */
	@Test
	public void aCheckedEventStaysCheckedAfterADeleteWhenANewOneComesIn() throws Exception {
		// No firmware is set, so MotionEventActivity_1 opens; deleting rows 0 and 2 leaves only
		// 08:00.
		device.addMotionEvent("20240501093010", "20240501093040").addMotionEvent("20240501080000", "20240501080030")
				.addMotionEvent("20240501070000", "20240501070030");
		Activity events = events(3);
		assertEquals(MotionEventActivity_1.class, events.getClass());
		RecyclerView list = events.findViewById(R.id.list_event);
		events.findViewById(R.id.tv_edit).performClick();
		row(events, 0).findViewById(R.id.checkbox_event).performClick();
		row(events, 2).findViewById(R.id.checkbox_event).performClick();
		events.findViewById(R.id.button_delete).performClick();
		Jobs.await(() -> list.getAdapter().getItemCount() == 1);

		events.findViewById(R.id.tv_edit).performClick();
		row(events, 0).findViewById(R.id.checkbox_event).performClick(); // 08:00
		// The new 10:00 event goes above 08:00 after the refresh, so the checked event moves to
		// row 1 and deleting it leaves 10:00 at row 0.
		device.addMotionEvent("20240501100000", "20240501100030");
		((RefreshLayout) events.findViewById(R.id.refreshLayout)).autoRefresh();
		Jobs.await(() -> list.getAdapter().getItemCount() == 2 && !refreshing(events));
		events.findViewById(R.id.button_delete).performClick();
		Jobs.await(() -> list.getAdapter().getItemCount() == 1);
		assertEquals("2024-05-01 10:00:00", Jobs.text(row(events, 0), R.id.event_time));
	}

	@Test
	public void theMineTabListsTheMediaFoldersWithTheirCountsAndACamerasVideosAndPhotos() throws Exception {
		// Files for Porch: a video with its picture in Records and two photos in Photos.
		media();
		CameraPrefs.getInstance(Jobs.app()).setLoginType(0);
		Activity main = Jobs.land().get();
		// btn_wode opens the Mine tab and ll_item5 opens the list of media folders.
		main.findViewById(R.id.btn_wode).performClick();
		Jobs.pass(100);
		main.findViewById(R.id.ll_item5).performClick();
		Activity list = Jobs.next(main);
		ListView rows = list.findViewById(R.id.device_listview);
		shadowOf(rows).populateItems();
		List<String> seen = new ArrayList<>();
		for (int i = 0; i < rows.getChildCount(); i++) {
			seen.add(Jobs.text(rows.getChildAt(i), R.id.deviceID) + " " + Jobs.text(rows.getChildAt(i), R.id.fileNum));
		}
		// Rows in order: direct mode, Download, the shared camera, then Porch; Porch counts 3, the
		// video and two photos, and the picture beside the video does not count, as the 2 after
		// deleting the video shows below.
		assertEquals(List.of(list.getString(R.string.direct_mode) + " 0", "Download 0", "Shared 0", "Porch 3"), seen);

		shadowOf(rows).performItemClick(3);
		Activity media = Jobs.next(list);
		// Video grid (0) has one item and photo grid (1) has two.
		assertEquals(1, grid(media, 0).getAdapter().getCount());
		assertEquals(2, grid(media, 1).getAdapter().getCount());
		assertEquals(View.GONE, media.findViewById(R.id.no_file).getVisibility());
		Jobs.pass(600); // the screens' double-tap guard
		// Row 2 is Shared, whose folders media() leaves empty, so its screen shows no_file.
		shadowOf(rows).performItemClick(2);
		assertEquals(View.VISIBLE, Jobs.next(list).findViewById(R.id.no_file).getVisibility());
	}

	@Test
	public void aShortJoyNameShowsWholeAndFoldersNotMadeYetCountNoFiles() throws Exception {
		SimCamera joy = Jobs.camera();
		Jobs.store("JOYCAM", joy, "admin", "admin");
		Activity list = Jobs.open(MediaListActivity.class, new Intent()); // no folder made yet
		ListView rows = list.findViewById(R.id.device_listview);
		shadowOf(rows).populateItems();
		// JOYCAM is added after the four rows seen above, so it is row 4; its name shows in full
		// and it counts 0 although no folder exists.
		assertEquals("JOYCAM 0", Jobs.text(rows.getChildAt(4), R.id.deviceID) + " " + Jobs.text(rows.getChildAt(4), R.id.fileNum));
		// Row 0, direct mode, also counts 0 without its folders.
		assertEquals("0", Jobs.text(rows.getChildAt(0), R.id.fileNum));
		// Both events screens show the name in full.
		Activity events = Jobs.open(MotionEventActivity.class, Jobs.cameraIntent(joy.getDid()));
		assertEquals("JOYCAM", Jobs.text(events, R.id.tv_camera_name));
		assertEquals("JOYCAM", Jobs.text(Jobs.open(MotionEventActivity_1.class, Jobs.cameraIntent(joy.getDid())), R.id.tv_camera_name));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aCamerasRowInTheMediaListShowsItsPicture() throws Exception {
		media();
		// 32×18 pixels at two bytes each for RGB 565.
		byte[] red = new byte[32 * 18 * 2];
		for (int i = 1; i < red.length; i += 2) {
			red[i] = (byte) 0xf8; // little-endian RGB 565 0xf800: pure red
		}
		CommonUtils.saveDevicePhoto(Jobs.app(), device.getDid(), red, 32, 18); // left by an earlier live view
		Activity list = Jobs.open(MediaListActivity.class, new Intent());
		ListView rows = list.findViewById(R.id.device_listview);
		shadowOf(rows).populateItems();
		ImageView icon = rows.getChildAt(3).findViewById(R.id.deviceIcon);
		Bitmap shown = ((BitmapDrawable) icon.getDrawable()).getBitmap();
		// The centre pixel as an ARGB int: bits 16 to 23 are red and the low byte is blue, so high
		// red and low blue mean the saved red picture is the one shown.
		int pixel = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
		assertTrue((pixel >> 16 & 0xff) > 200 && (pixel & 0xff) < 50);
	}

	@Test
	public void aPhotoShowsInThePagerAndTheShownOneIsShared() throws Exception {
		File[] files = media();
		Activity media = mediaOf(device.getDid());
		GridView photos = grid(media, 1);
		// The photo grid's order is not assumed; indexOf finds where files[3] is.
		int i = indexOf(photos, files[3]);
		shadowOf(photos).performItemClick(i);
		Activity view = Jobs.next(media);
		TextView page = view.findViewById(R.id.text_time);
		// The label is the one-based position over the total; if i is 0, it reads "1 / 2" and,
		// after moving to item 1, "2 / 2".
		assertEquals((i + 1) + " / 2", page.getText().toString());
		((ViewPager) view.findViewById(R.id.viewpager)).setCurrentItem(1 - i); // a swipe
		assertEquals((2 - i) + " / 2", page.getText().toString());
		view.findViewById(R.id.btn_share).performClick();
		Intent send = Jobs.shared(view);
		assertEquals("image/*", send.getType());
		// The photo shown after the swipe is the other one, files[2], and that is what gets
		// shared.
		assertTrue(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith(files[2].getName()));
	}

	@Test
	public void aPhotoSwipedOutOfReachLetsGoOfItsPicture() throws Exception {
		File[] files = media();
		// A third photo, so the pager has three pages to move over.
		Files.copy(files[3].toPath(), new File(files[3].getParentFile(), "20240501093300.jpg").toPath());
		Activity media = mediaOf(device.getDid());
		shadowOf(grid(media, 1)).performItemClick(0);
		ViewPager pager = Jobs.next(media).findViewById(R.id.viewpager);
		Jobs.pass(10);
		List<View> pages = pages(pager);
		// At the first page the pager holds two pages.
		assertEquals(2, pages.size());
		pager.setCurrentItem(2, false); // two swipes on
		Jobs.pass(10);
		// Removing the pages held now leaves only those dropped by the move.
		pages.removeAll(pages(pager));
		assertEquals(1, pages.size()); // the first page, left out of reach
		// The dropped page's ImageView no longer holds a bitmap.
		assertNull(((BitmapDrawable) ((ImageView) pages.get(0).findViewById(R.id.img)).getDrawable()).getBitmap());
	}

	@Test
	public void aSavedVideoPlaysAndIsShared() throws Exception {
		File[] files = media();
		Activity media = mediaOf(device.getDid());
		// Item 0 of the video grid is the only video, files[0], and the player gets its path.
		shadowOf(grid(media, 0)).performItemClick(0);
		Activity player = Jobs.next(media);
		assertEquals(files[0].getPath(), shadowOf((VideoView) player.findViewById(R.id.videoView)).getVideoPath());
		player.findViewById(R.id.btn_share).performClick();
		Intent send = Jobs.shared(player);
		assertEquals("video/*", send.getType());
		assertTrue(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith(files[0].getName()));
	}

	@Test
	public void selectedFilesAreSharedTogetherOrDeletedWithTheirPictureAndTheListCountsAgain() throws Exception {
		File[] files = media();
		Activity list = Jobs.open(MediaListActivity.class, new Intent());
		ListView rows = list.findViewById(R.id.device_listview);
		// Row 3 is Porch; the intent is kept so that receiveResult can answer it later.
		shadowOf(rows).performItemClick(3);
		Intent open = shadowOf(list).getNextStartedActivity();
		Activity media = Jobs.open(DirectMediaActivity.class, open);
		GridView photos = grid(media, 1);
		media.findViewById(R.id.tv_edit).performClick();
		// In edit mode a tap selects the item rather than opening it, so both photos are selected.
		shadowOf(photos).performItemClick(0);
		shadowOf(photos).performItemClick(1);
		media.findViewById(R.id.btn_share).performClick();
		Intent send = Jobs.shared(media);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
		// A second tap on tv_edit leaves edit mode.
		media.findViewById(R.id.tv_edit).performClick();

		GridView videos = grid(media, 0);
		media.findViewById(R.id.tv_edit).performClick();
		// Selects the only video; after the confirm, the video and its picture (files[1]) are both
		// deleted.
		shadowOf(videos).performItemClick(0);
		media.findViewById(R.id.button_delete).performClick();
		Jobs.confirm();
		Jobs.pass(10);
		assertFalse(files[0].exists());
		assertFalse(files[1].exists());
		// no_file shows because the video grid is now empty.
		assertEquals(View.VISIBLE, media.findViewById(R.id.no_file).getVisibility());
		media.findViewById(R.id.btn_back).performClick();
		// Back returns RESULT_OK; passing it to the list makes it count again, so Porch drops from
		// 3 to 2.
		assertEquals(Activity.RESULT_OK, shadowOf(media).getResultCode());
		shadowOf(list).receiveResult(open, Activity.RESULT_OK, null);
		shadowOf(rows).populateItems();
		assertEquals("2", Jobs.text(rows.getChildAt(3), R.id.fileNum));
	}

	/**
	 * The Messages tab with the shared camera first: it lists only the own camera, whose events
	 * screen opens with count events fetched and its refresh over (a pull waits for it, as on a phone).
	 */
	private Activity events(int count) throws Exception {
		CameraPrefs.getInstance(Jobs.app()).setLoginType(0);
		// Goes from the launcher through the splash to the main screen.
		Activity main = Jobs.land().get();
		// Waits until the camera is connected and reports a build time, which the tests above show
		// decides the events screen.
		Jobs.await(() -> camera.getStatus() == 2 && !TextUtils.isEmpty(camera.getSystemInfoBean().getBuildtime()));
		// btn_xiaoxi opens the Messages tab.
		main.findViewById(R.id.btn_xiaoxi).performClick();
		Jobs.pass(100);
		ListView cameras = main.findViewById(R.id.list_device);
		assertEquals(1, cameras.getAdapter().getCount());
		shadowOf(cameras).performItemClick(0);
		// The row opens the own camera, as its device_did shows.
		assertEquals(device.getDid(), shadowOf(main).peekNextStartedActivity().getStringExtra("device_did"));
		Activity events = Jobs.next(main);
		RecyclerView list = events.findViewById(R.id.list_event);
		// Returns only once count rows are shown and the spinner is gone, so callers start from a
		// list that is not refreshing.
		Jobs.await(() -> list.getAdapter().getItemCount() == count && !refreshing(events));
		return events;
	}

	/** Whether the events screen's pull-to-refresh layout shows its spinner: a refresh or load is under way. */
	private static boolean refreshing(Activity events) {
		// Checks only the layout's direct children; with no visible ProgressBar, or no children,
		// it returns false.
		ViewGroup layout = events.findViewById(R.id.refreshLayout);
		for (int i = 0; i < layout.getChildCount(); i++) {
			if (layout.getChildAt(i) instanceof ProgressBar && layout.getChildAt(i).getVisibility() == View.VISIBLE) {
				return true;
			}
		}
		return false;
	}

	private static View row(Activity events, int i) throws Exception {
		// Waits until the row at position i is laid out.
		return Jobs.row(events.findViewById(R.id.list_event), i);
	}

	/** A video (with its picture beside it) and two photos of the own camera, as live view keeps them. */
	private File[] media() throws Exception {
		File root = new File(CommonUtils.getSavePath(Jobs.app()));
		// Empty folders for direct mode, Download and the shared camera, so their rows count 0.
		for (String folder : new String[] {"Direct/VIDEO", "Direct/PHOTO", "Download", "Records/" + other.getDid(),
				"Photos/" + other.getDid()}) {
			new File(root, folder).mkdirs(); // what the device tab makes when it shows
		}
		String did = device.getDid();
		// files[0] is the video, files[1] its picture with the same time, files[2] and files[3]
		// photos at 09:31 and 09:32; the tests index into this order.
		File[] files = {new File(root, "Records/" + did + "/20240501093000.mp4"), new File(root, "Records/" + did + "/20240501093000.jpg"),
				new File(root, "Photos/" + did + "/20240501093100.jpg"), new File(root, "Photos/" + did + "/20240501093200.jpg")};
		for (File f : files) {
			f.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(f)) {
				// A real JPEG of a blank 32×18 bitmap, so the grids and the pager can decode a
				// picture.
				Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
			}
		}
		return files;
	}

	private static Activity mediaOf(String did) {
		// Opens the media screen for a camera ID directly, without going through the list.
		return Jobs.open(DirectMediaActivity.class, Jobs.cameraIntent(did));
	}

	/** The media screen's grid after a tap on its video (0) or photo (1) switch. */
	private static GridView grid(Activity media, int type) throws Exception {
		((ViewGroup) media.findViewById(R.id.mySwitch)).getChildAt(type).performClick();
		// Lets the switch take effect before the shared grid is read; populateItems lays out its
		// children for item clicks.
		Jobs.pass(10);
		GridView grid = media.findViewById(R.id.grid_video);
		shadowOf(grid).populateItems();
		return grid;
	}

	private static int indexOf(GridView grid, File f) {
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// Compares each adapter path with the file's path; returns -1 if none matches.
			if (((DirectMediaFileAdapter) grid.getAdapter()).getPath(i).equals(f.getPath())) {
				return i;
			}
		}
		return -1;
	}

	/** The pages the pager holds now. */
	private static List<View> pages(ViewGroup pager) {
		List<View> pages = new ArrayList<>();
		// Collects the pager's children as they are now; later moves do not change the list.
		for (int i = 0; i < pager.getChildCount(); i++) {
			pages.add(pager.getChildAt(i));
		}
		return pages;
	}

	/** A finger's drag on the view from y0 to y1. */
	private static void drag(View v, float y0, float y1) {
		// Sends DOWN at y0, a MOVE halfway, a MOVE at y1 and UP, 100 ms apart with x fixed at 100;
		// drag(v, 400, 0) passes through 200 to 0, a pull up.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, (y0 + y1) / 2, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, 100, y1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 100, y1, 0));
	}
}
