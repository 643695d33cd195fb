/*
 * Drives the TF card's recordings through the app's screens against a SimCamera holding three
 * recordings: two on 20240501 and one on 20240502 that runs past midnight. Each test starts from a
 * fresh install with permissions granted and the camera stored as "Porch". Most tests then start
 * the ICamera and wait for status 2 before opening a screen. The helpers screen, row and seek open
 * a day's file list, fetch a populated list row and drag the playback time bar. download and saved
 * read where a file lands on the phone and what the download table keeps for it.
 */
package com.obrerix.hicamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.fendavex.camera.ICamera;
import com.fendavex.dbutils.DBHelper;
import com.fendavex.dbutils.FileDownloadInfoTable;
import com.obrerix.hicamera.activity.TFDirectoryListActivity;
import com.obrerix.hicamera.activity.TFDirectoryVideoListActivity;
import com.obrerix.hicamera.activity.VideoPlayActivity;
import com.obrerix.hicamera.camera.CameraPrefs;
import com.obrerix.hicamera.utils.Pub;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import sim.camera.SimCamera;

/** The TF card's recordings (jobs E1 to E5), through the screens, against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Jobs.RealSleep.class)
public class TfCardJobsTest {
	/**
	 * Each name is the day folder, then S_ with start and end times as hhmmss. LONG runs 08:00:00
	 * to 10:00:00 (two hours) and SHORT runs 09:30:00 to 09:30:45 (45 seconds). NIGHT runs
	 * 23:59:50 to 00:00:10 of the next day (20 seconds).
	 */
	private static final String LONG = "20240501/S_080000_100000.avi", SHORT = "20240501/S_093000_093045.avi",
			NIGHT = "20240502/S_235950_000010.avi";
	/**
	 * The SimCamera the tests change (card present, links, recordings); camera is the app's
	 * ICamera for it, as Jobs.store returns it.
	 */
	private SimCamera device;
	private ICamera camera;

	@Before
	public void setUp() {
		Jobs.freshInstall();
		Jobs.grantPermissions();
		device = Jobs.camera().addRecording(LONG).addRecording(SHORT).addRecording(NIGHT);
		camera = Jobs.store("Porch", device, "admin", "admin");
	}

	@After
	public void tearDown() {
		Jobs.tearDown();
	}

	@Test
	public void theRowShowsNoCardThenTheDayFoldersThenTheDaysFilesNewestFirstWithTheirLengths() throws Exception {
		CameraPrefs.getInstance(Jobs.app()).setLoginType(0);
		Activity main = Jobs.land().get();
		// The camera must reach status 2, and the device list must have a row, before the row's
		// button is tapped.
		Jobs.await(() -> camera.getStatus() == 2);
		RecyclerView devices = main.findViewById(R.id.lv_shebei);
		Jobs.await(() -> devices.getChildCount() > 0);
		device.setSdCard(false);
		devices.getChildAt(0).findViewById(R.id.btn_photo).performClick();
		Jobs.await(() -> ShadowToast.getLatestToast() != null);
		assertEquals(main.getString(R.string.no_sdcard), ShadowToast.getTextOfLatestToast());

		device.setSdCard(true);
		Jobs.pass(600);
		devices.getChildAt(0).findViewById(R.id.btn_photo).performClick();
		Activity days = Jobs.opened(main);
		GridView grid = days.findViewById(R.id.gridview);
		// Two day folders come back, newest first: 20240502 shows as 2024-05-02 at position 0, so
		// item 1 opens 20240501.
		Jobs.await(() -> grid.getAdapter().getCount() == 2);
		shadowOf(grid).populateItems();
		assertEquals("2024-05-02", Jobs.text(grid.getChildAt(0), R.id.tv_data));
		assertEquals("2024-05-01", Jobs.text(grid.getChildAt(1), R.id.tv_data));
		shadowOf(grid).performItemClick(1);
		Activity files = Jobs.next(days);
		// The day's files come newest first, and each length is end minus start as unpadded h:m:s.
		// SHORT gives 0:0:45; LONG, 10:00:00 minus 08:00:00, gives 2:0:0.
		assertEquals("09:30:00", Jobs.text(row(files, 0), R.id.video_name));
		assertEquals("0:0:45", Jobs.text(row(files, 0), R.id.video_time));
		assertEquals("08:00:00", Jobs.text(row(files, 1), R.id.video_name));
		assertEquals("2:0:0", Jobs.text(row(files, 1), R.id.video_time));
	}

	@Test
	public void aRecordingPlaysFromTheCameraWithItsTimeBarPausesAndSeeks() throws Exception {
		Activity files = files("20240501");
		// Row 0 of 20240501 is SHORT, so the player shows its 45-second length as 00:45.
		row(files, 0).findViewById(R.id.rl_thumbnail).performClick();
		Activity play = Jobs.next(files);
		assertEquals(VideoPlayBackActivity.class, play.getClass());
		assertEquals("00:45", Jobs.text(play, R.id.tv_duration));
		TextView time = play.findViewById(R.id.tv_playtime);
		SeekBar bar = play.findViewById(R.id.playback_seekbar);
		// Playback counts as started once the spinner is gone and the bar has moved.
		Jobs.await(() -> play.findViewById(R.id.progressBar1).getVisibility() == View.GONE && bar.getProgress() > 0);

		// The play control pauses. After 300 ms to settle, the time text must not change over the
		// next 500 ms.
		play.findViewById(R.id.iv_playControl).performClick();
		Jobs.pass(300);
		String paused = time.getText().toString();
		Jobs.pass(500);
		assertEquals(paused, time.getText().toString());

		seek(play, 50);
		// For the 45-second SHORT, 50 on the bar is about 22.5 s, so the text must reach 00:23.
		// Both strings share the mm:ss form, so comparing them orders them as times.
		Jobs.await(() -> bar.getProgress() > 50 && time.getText().toString().compareTo("00:23") >= 0);
	}

	@Test
	public void aRecordingOverMidnightPlaysByTimeAndSeeksAndOneGoneFromTheCardShowsNoFile() throws Exception {
		// Row 0 of 20240502 is NIGHT, whose times cross midnight, and it opens
		// AbnormalVideoPlayBackActivity rather than VideoPlayBackActivity.
		Activity files = files("20240502");
		row(files, 0).findViewById(R.id.rl_thumbnail).performClick();
		Activity play = Jobs.next(files);
		assertEquals(AbnormalVideoPlayBackActivity.class, play.getClass());
		TextView time = play.findViewById(R.id.tv_playtime);
		// The time text leaving 00:00 shows playback has begun before the seek.
		Jobs.await(() -> !time.getText().toString().equals("00:00"));
		SeekBar bar = play.findViewById(R.id.playback_seekbar);
		seek(play, 50);
		Jobs.await(() -> bar.getProgress() > 50, 5000); // on from 10 s in, not from the start again
		play.findViewById(R.id.playback_exit).performClick();

		camera.deleteTFFile(device.getDid(), 0, 0, NIGHT, null); // the card's loop recording took it
		Jobs.await(() -> device.getRecordings().size() == 2);
		Jobs.pass(600);
		// The list is not reopened, so row 0 still names NIGHT. Tapping it now, with the file off
		// the card, must end in the no_file toast.
		row(files, 0).findViewById(R.id.rl_thumbnail).performClick();
		Jobs.next(files);
		Jobs.await(() -> ShadowToast.getLatestToast() != null);
		assertEquals(files.getString(R.string.no_file), ShadowToast.getTextOfLatestToast());
	}

	/** A playback screen opened for a camera the list no longer has (a direct-mode one after a restart) plays nothing and closes. */
	@Test
	public void aPlaybackScreenWithoutItsCameraSeeksToNothingAndCloses() throws Exception {
		// The intent names a camera id that no list holds. Seeking must still go through, and each
		// player must finish when left.
		Activity play = Jobs.open(VideoPlayBackActivity.class, Jobs.cameraIntent("GONE-123456-ABCDE").putExtra("index", SHORT));
		seek(play, 50);
		play.onBackPressed();
		assertTrue(play.isFinishing());
		Activity abnormal = Jobs.open(AbnormalVideoPlayBackActivity.class, Jobs.cameraIntent("GONE-123456-ABCDE").putExtra("index", NIGHT));
		seek(abnormal, 50);
		abnormal.findViewById(R.id.playback_exit).performClick();
		assertTrue(abnormal.isFinishing());
	}

	/** The queue's second file breaks off with the link; the screen left and opened again finishes both. */
	@Test
	public void downloadsLandAsMp4AndTheQueueOutlivesABrokenLinkAndTheScreen() throws Exception {
		camera.Start();
		Jobs.await(() -> camera.getStatus() == 2);
		ActivityController<TFDirectoryVideoListActivity> screen = screen("20240501");
		Activity files = screen.get();
		// Row 0 is SHORT and row 1 is LONG; both are queued, and after the links drop and status
		// reaches 4, LONG has no mp4.
		row(files, 0).findViewById(R.id.img_download).performClick();
		Jobs.pass(600);
		row(files, 1).findViewById(R.id.img_download).performClick();
		device.dropLinks();
		Jobs.await(() -> camera.getStatus() == 4);
		Jobs.pass(100);
		assertFalse(download(LONG.replace(".avi", ".mp4")).exists());
		// LONG's row shows no share button while its mp4 is missing.
		assertEquals(View.GONE, row(files, 1).findViewById(R.id.img_share).getVisibility());

		// The screen is taken down fully, and a new one for the same day opens only after the
		// camera is back at status 2. The queue must then carry on from what the table saved.
		screen.pause().stop().destroy();
		Jobs.await(() -> camera.getStatus() == 2);
		Activity again = screen("20240501").get();
		FileDownloadInfoTable table = DBHelper.getInstance(Jobs.app()).getFileDownloadInfoTable();
		for (String name : Arrays.asList(SHORT, LONG)) {
			File mp4 = download(name.replace(".avi", ".mp4"));
			// converted, the original gone, then saved as finished
			String done = String.valueOf(FileDownloadInfoTable.DOWNLOADED);
			Jobs.await(() -> mp4.exists() && !download(name).exists() && done.equals(saved(table, name, "download_state")));
			// The saved total_size must equal the converted mp4's length in bytes.
			assertEquals(Long.parseLong(saved(table, name, "total_size")), mp4.length());
		}
		Jobs.pass(100);
		// Both rows of the reopened screen offer share, and LONG's row reads 100%.
		assertEquals(View.VISIBLE, row(again, 0).findViewById(R.id.img_share).getVisibility());
		assertEquals(View.VISIBLE, row(again, 1).findViewById(R.id.img_share).getVisibility());
		assertEquals("100%", Jobs.text(row(again, 1), R.id.tv_progress));
	}

	/**
	 * What an earlier visit queued: a file since gone from the card, which is dropped, then one whose
	 * conversion fails (its mp4's place is taken), which is kept and converted once the screen is back.
	 */
	@Test
	public void aQueuedFileGoneFromTheCardIsDroppedAndOneThatFailedToConvertIsKept() throws Exception {
		camera.Start();
		Jobs.await(() -> camera.getStatus() == 2);
		FileDownloadInfoTable table = DBHelper.getInstance(Jobs.app()).getFileDownloadInfoTable();
		for (String name : Arrays.asList("20240501/S_070000_071000.avi", SHORT)) {
			// Two rows are queued as WAIT_FOR_DOWNLOAD with sizes 0. The first names a file the
			// card never had; the second is SHORT.
			table.updateDownloadSize(device.getDid(), "20240501", name, 0, 0, FileDownloadInfoTable.WAIT_FOR_DOWNLOAD);
		}
		File mp4 = download(SHORT.replace(".avi", ".mp4"));
		// A directory in the mp4's place makes the conversion fail, so the downloaded .avi stays.
		assertTrue(mp4.mkdirs());
		ActivityController<TFDirectoryVideoListActivity> screen = screen("20240501");
		// A log under the tag downloadlist marks that the queue has run. The .avi being present
		// then shows the download itself succeeded.
		Jobs.await(() -> !ShadowLog.getLogsForTag("downloadlist").isEmpty());
		assertTrue(download(SHORT).exists());
		assertTrue(mp4.delete());
		// Pausing and resuming runs the queue again. With the directory gone, conversion succeeds
		// and the .avi is removed.
		screen.pause().resume();
		Jobs.await(() -> mp4.isFile() && !download(SHORT).exists());
	}

	/** A column of the saved download queue's row for this file of 20240501, null without one. */
	private String saved(FileDownloadInfoTable table, String name, String column) {
		// Rows match on file_name, which holds the card's full name with its day folder, as SHORT
		// does.
		return table.getAllFileInfoList(device.getDid(), "20240501").stream().filter(row -> row.get("file_name").equals(name))
				.map(row -> row.get(column)).findFirst().orElse(null);
	}

	@Test
	public void aDownloadedRecordingPlaysOnThePhoneAndGoesToTheShareSheet() throws Exception {
		Activity files = files("20240501");
		row(files, 0).findViewById(R.id.img_download).performClick();
		Jobs.await(() -> row(files, 0).findViewById(R.id.img_share).getVisibility() == View.VISIBLE);
		// The share button showing means SHORT's mp4 is in place. Tapping the thumbnail then plays
		// that local file in VideoPlayActivity, not from the camera.
		File mp4 = download(SHORT.replace(".avi", ".mp4"));
		row(files, 0).findViewById(R.id.rl_thumbnail).performClick();
		Activity player = Jobs.next(files);
		assertEquals(VideoPlayActivity.class, player.getClass());
		assertEquals(mp4.getPath(), shadowOf((VideoView) player.findViewById(R.id.videoView)).getVideoPath());

		Jobs.pass(600);
		row(files, 0).findViewById(R.id.img_share).performClick();
		Intent send = Jobs.shared(files);
		assertEquals("video/*", send.getType());
		assertTrue(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("/Download/" + mp4.getName()));
	}

	@Test
	public void filesAndDayFoldersAreDeletedOnTheCameraAndInTheDownloadTable() throws Exception {
		camera.Start();
		Jobs.await(() -> camera.getStatus() == 2);
		String did = device.getDid();
		// what an earlier visit left: a download under way, its part file
		FileDownloadInfoTable table = DBHelper.getInstance(Jobs.app()).getFileDownloadInfoTable();
		// A DOWNLOADING row for LONG, with sizes 6000 and 3000, and an empty .avi at its download
		// path, are what deleting the day must clear.
		table.updateDownloadSize(did, "20240501", LONG, 6000, 3000, FileDownloadInfoTable.DOWNLOADING);
		File part = download(LONG);
		assertTrue(part.createNewFile());

		Activity days = Jobs.open(TFDirectoryListActivity.class, Jobs.cameraIntent(did));
		GridView grid = days.findViewById(R.id.gridview);
		Jobs.await(() -> grid.getAdapter().getCount() == 2);
		// Item 0 is 20240502, newest first, so its only file, NIGHT, is the one checked and
		// deleted.
		shadowOf(grid).performItemClick(0);
		Activity files = Jobs.next(days);
		// Waits for the first row before switching to selection mode, so there is a row to check.
		row(files, 0);
		files.findViewById(R.id.tv_mode).performClick();
		row(files, 0).findViewById(R.id.img_check).performClick();
		files.findViewById(R.id.tv_delete).performClick();
		Jobs.confirm();
		ListView list = files.findViewById(R.id.listview);
		Jobs.await(() -> list.getAdapter().getCount() == 0);
		// Only NIGHT is gone from the card; the other day's recordings stay, in the order SHORT,
		// LONG.
		assertEquals(Arrays.asList(SHORT, LONG), device.getRecordings());
		// The progress dialog added under the tag Delete must reach the deletion_completed title.
		TextView title = ((DialogFragment) files.getFragmentManager().findFragmentByTag("Delete")).getView()
				.findViewById(R.id.progress_title);
		Jobs.await(() -> title.getText().toString().equals(files.getString(R.string.deletion_completed)));

		days.findViewById(R.id.tv_edit).performClick();
		// In edit mode item 1, 20240501, is chosen. Deleting it must empty the card, drop that
		// day's download rows and remove the partial .avi.
		shadowOf(grid).performItemClick(1);
		days.findViewById(R.id.tv_delete).performClick();
		Jobs.confirm();
		Jobs.await(() -> grid.getAdapter().getCount() == 1);
		assertTrue(device.getRecordings().isEmpty());
		assertTrue(table.getAllFileInfoList(did, "20240501").isEmpty());
		assertFalse(part.exists());
	}

	@Test
	public void aDayWithNoFilesLeftShowsAnEmptyListAndTheNextDayStillLists() throws Exception {
		camera.Start();
		Jobs.await(() -> camera.getStatus() == 2);
		camera.deleteTFFile(device.getDid(), 0, 0, NIGHT, null);
		Jobs.await(() -> device.getRecordings().size() == 2);
		Activity empty;
		synchronized (device) { // the camera answers once the list is on screen, as over a network
			empty = screen("20240502").get();
		}
		Jobs.pass(300);
		// The emptied day lists no rows, while the next day's list still opens with SHORT first.
		assertEquals(0, ((ListView) empty.findViewById(R.id.listview)).getAdapter().getCount());
		assertEquals("09:30:00", Jobs.text(row(screen("20240501").get(), 0), R.id.video_name));
	}

	@Test
	public void theCardsScreensCloseForACameraNoLongerListed() {
		Intent gone = Jobs.cameraIntent("GONE-123456-ABCDE").putExtra("path", "20240501");
		// a screen that finishes in onCreate goes on to onDestroy alone
		assertTrue(Robolectric.buildActivity(TFDirectoryListActivity.class, gone).create().get().isFinishing());
		// The file list, given its day under path, closes the same way for the unknown camera.
		assertTrue(Robolectric.buildActivity(TFDirectoryVideoListActivity.class, gone).create().get().isFinishing());
	}

	/** The user drags the playback screen's time bar to this place and lets it go. */
	private static void seek(Activity play, int progress) {
		SeekBar bar = play.findViewById(R.id.playback_seekbar);
		// The listener gets the start, change and stop order that a finger on the bar gives.
		SeekBar.OnSeekBarChangeListener seek = shadowOf(bar).getOnSeekBarChangeListener();
		seek.onStartTrackingTouch(bar);
		bar.setProgress(progress);
		seek.onStopTrackingTouch(bar);
	}

	private Activity files(String day) throws Exception {
		// files starts the camera and waits for status 2 itself, so tests that use it don't call
		// Start.
		camera.Start();
		Jobs.await(() -> camera.getStatus() == 2);
		return screen(day).get();
	}

	/** The day's file list as the day folders open it. */
	private ActivityController<TFDirectoryVideoListActivity> screen(String day) {
		// setup takes the screen through create, start and resume, so the list is live when
		// returned.
		return Robolectric.buildActivity(TFDirectoryVideoListActivity.class,
				Jobs.cameraIntent(device.getDid()).putExtra("path", day)).setup();
	}

	/** Where the download of the card's file name lands (or is put together, for an .avi). */
	private File download(String name) {
		// The name is characters 4 to 9 of the device id, an underscore, then the card name with
		// slashes as underscores. LONG becomes …_20240501_S_080000_100000.avi, in the folder
		// Pub.getVideoPath gives.
		return new File(Pub.getVideoPath(Jobs.app()), device.getDid().substring(4, 10) + "_" + name.replace('/', '_'));
	}

	private static View row(Activity files, int i) throws Exception {
		ListView list = files.findViewById(R.id.listview);
		// The adapter must hold row i first. Robolectric lays out no list children until
		// populateItems, so getChildAt would return null.
		Jobs.await(() -> list.getAdapter().getCount() > i);
		shadowOf(list).populateItems();
		return list.getChildAt(i);
	}
}
