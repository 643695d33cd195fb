/*
 * Each test starts a SimCamera under a fresh device id, connects an ICamera to it through EVCamera
 * and checks one area: connection and reconnection, parameter and schedule round trips, live video
 * and talk audio, card listing, download and events, and playback by time. Sink queues turn the
 * asynchronous callbacks into blocking waits. Because Sink.next throws away the entries of other
 * kinds that it passes over, separate sinks are used wherever one kind must be waited for while
 * another is still due later.
 */
package com.fendavex.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fendavex.bean.ButtonStatusBean;
import com.fendavex.bean.MotionEventBean;
import com.fendavex.bean.ParamsBean;
import com.fendavex.bean.RecordBean;
import com.fendavex.listener.IDataListener;
import com.fendavex.listener.IDownloadListener;
import com.fendavex.listener.IRespondListener;
import com.fendavex.listener.IVideoDataListener;
import com.fendavex.listener.VideoPlayBackTimeStampListener;
import com.fendavex.ppcs.BridgeService;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sim.camera.SimCamera;

/** The SDK as the app calls it, against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EVCameraTest {
	/**
	 * Static and incremented in setUp, so each test's device gets its own id, such as
	 * "TEST100000ABCDE" and then "TEST100001ABCDE".
	 */
	private static int next = 100000;
	private SimCamera device;
	private ICamera camera;
	/**
	 * status gets connection codes, notices gets the camera's state notices, and media gets
	 * frames, audio, playback times and playback notices.
	 */
	private final Sink status = new Sink(), notices = new Sink(), media = new Sink();

	/** Every callback lands here as {what, args...}. */
	static class Sink extends LinkedBlockingQueue<Object[]> implements IRespondListener, IDownloadListener,
			IVideoDataListener, IDataListener, VideoPlayBackTimeStampListener, BridgeService.PlayBackInterface {
		public void OnResult(String id, int code, Object data) { add(new Object[] {"result", id, code, data}); }
		public void OnResult(String id, int code, String path) { add(new Object[] {"done", id, code, path}); }
		public void OnProgress(String id, int now, int total) { add(new Object[] {"progress", id, now, total}); }
		public void OnYUVData(String id, byte[] yuv, int len, int w, int h) { add(new Object[] {"yuv", id, yuv, len, w, h}); }
		/**
		 * Callbacks with empty bodies are not queued, so a test cannot wait on them.
		 */
		public void OnNALUData(String id, byte[] data, int len, int type) { }
		public void OnData(String id, byte[] pcm, int len) { add(new Object[] {"pcm", id, pcm, len}); }
		/**
		 * Only the position is queued; total is dropped.
		 */
		public void OnPlayProgress(int seconds, int total) { add(new Object[] {"time", seconds}); }
		public void callBackPlaybackVideoData(byte[] b, int h, int w, int hh, int t, int d) { }
		public void callBackMessageNotify(String id, int type, int param) { add(new Object[] {"notify", id, type, param}); }
		public void callBackAudioData(byte[] pcm, int size) { }

		/** The next callback of that kind. */
		Object[] next(String what) throws InterruptedException {
			// One deadline covers the whole search, so waiting on entries of other kinds still
			// ends after ten seconds in total.
			long end = System.currentTimeMillis() + 10000;
			for (Object[] e; (e = poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
				if (e[0].equals(what)) {
					return e;
				}
			}
			throw new AssertionError("no " + what);
		}
	}

	@Before
	public void setUp() throws Exception {
		// EVCamera is initialised and given its status listener before the camera is created and
		// started, so the first status result is not missed.
		EVCamera.Init(RuntimeEnvironment.getApplication());
		EVCamera.setStatusListener(status);
		device = new SimCamera("TEST" + next++ + "ABCDE").addUser("user1", "secret").start();
		camera = EVCamera.Create("cam", device.getDid(), "user1", "secret");
		camera.setOnStateNotifyListener(notices);
		// Before Start the status is -1. The first status result after Start must carry code 2,
		// which every test takes as its starting point.
		assertEquals(-1, camera.getStatus());
		camera.Start();
		assertEquals(2, status.next("result")[2]);
	}

	@After
	public void tearDown() {
		// The camera is stopped before its device, so the device does not go away under a live
		// session.
		camera.Stop();
		device.stop();
	}

	@Test
	public void onLineReconnectsAndRejectsWrongPassword() throws Exception {
		assertTrue(camera.isConnected());
		// Right after connecting, the camera sends a notice with code 2004 and data 6.
		assertArrayEquals(new Object[] {"result", camera.getID(), 2004, 6}, notices.next("result"));
		// After the links drop, the status goes to 4 and then back to 2 without any further call,
		// so the camera reconnects on its own.
		device.dropLinks();
		assertEquals(4, status.next("result")[2]);
		assertEquals(2, status.next("result")[2]);

		ICamera wrong = EVCamera.Create("cam", device.getDid(), "user1", "guess");
		wrong.Start();
		// A wrong password ends in status 8. A query on that camera still answers its listener,
		// with -1 as the data.
		assertEquals(8, status.next("result")[2]);
		Sink offline = new Sink();
		wrong.queryParams(offline);
		assertEquals(-1, offline.next("result")[3]);
	}

	@Test
	public void setThenQueryReturnsWhatWasSet() throws Exception {
		ParamsBean set = new ParamsBean();
		set.setRotateFlip(1);
		set.setContrast(2);
		Sink r = new Sink();
		camera.setRotate(set, r);
		assertEquals(0, r.next("result")[3]);
		Object[] notice;
		// Notices of other codes may arrive first and are skipped until the one with code 2002,
		// whose data is a ButtonStatusBean.
		do {
			notice = notices.next("result");
		} while (!notice[2].equals(2002));
		ButtonStatusBean buttons = (ButtonStatusBean) notice[3];
		// The notice shows the rotate flip set above under getFlip and the contrast under
		// getInfraStatus.
		assertEquals(1, buttons.getFlip());
		assertEquals(2, buttons.getInfraStatus());
		camera.queryParams(r);
		ParamsBean got = (ParamsBean) r.next("result")[3];
		assertEquals(1, got.getRotateFlip());
		// Mirror was never set, so it reads back as 0.
		assertEquals(0, got.getRotateMirror());
		assertEquals(2, got.getContrast());

		RecordBean rec = camera.getRecordBean();
		rec.setMode(3);
		// Changes one period only (day index 6, period index 2), so the read-back shows whether
		// the whole schedule travels intact.
		rec.getRecordTimeBeans()[6].getRecordTimePeriodBeans()[2].setEndMinute(45);
		camera.setRecordTimes(camera.getID(), rec, r);
		assertEquals(0, r.next("result")[3]);
		camera.getRecordTimes(camera.getID(), r);
		RecordBean back = (RecordBean) r.next("result")[3];
		assertEquals(3, back.getMode());
		assertEquals(45, back.getRecordTimeBeans()[6].getRecordTimePeriodBeans()[2].getEndMinute());
		// A period that was never set keeps -1 as its start hour.
		assertEquals(-1, back.getRecordTimeBeans()[0].getRecordTimePeriodBeans()[0].getStartHour());
	}

	@Test
	public void liveFramesComeInTheCamerasSizeAndTalkComesBack() throws Exception {
		EVCamera.setVideoListener(media);
		Sink r = new Sink();
		// The quality is set before StartVideo, and its result must come back 0 first.
		camera.setVideoQuality(1, r);
		assertEquals(0, r.next("result")[3]);
		camera.StartVideo(1);
		Object[] frame = media.next("yuv");
		int w = (Integer) frame[4], h = (Integer) frame[5];
		assertArrayEquals(device.frameSize(), new int[] {w, h});
		// 1280x720 divided by 8 gives 160x90, the size the device reports.
		assertArrayEquals(new int[] {1280 / 8, 720 / 8}, new int[] {w, h});
		// A 4:2:0 frame holds 160*90 luma bytes plus half as many chroma bytes: 14400 + 7200 =
		// 21600.
		assertEquals(w * h * 3 / 2, frame[3]);
		// the camera's mark sits top left when the picture is neither flipped nor mirrored
		assertEquals(235, ((byte[]) frame[2])[0] & 0xff);

		// the camera echoes talk audio while it sends audio: A-law up, PCM back
		EVCamera.setAudioListener(media);
		camera.StartAudio();
		camera.StartTalk();
		byte[] pcm = new byte[640];
		for (int i = 0; i < pcm.length; i += 2) {
			// Each 16-bit sample of 1000 is stored little-endian, as the low byte 232 and then the
			// high byte 3. That gives 320 samples in 640 bytes.
			pcm[i] = (byte) 1000;
			pcm[i + 1] = (byte) (1000 >> 8);
		}
		byte[] back;
		do {
			// the recorder sends chunk after chunk while talk is held
			camera.TalkAudioData(pcm, pcm.length);
			Object[] chunk = media.next("pcm");
			// Each chunk that comes back has the same 640 bytes as the chunk sent.
			assertEquals(640, chunk[3]);
			back = (byte[]) chunk[2];
		} while (back[0] == 8 && back[1] == 0);
		// Rebuilds sample 50 little-endian. Masking the low byte stops its sign from spreading,
		// and the cast to short keeps the sign of the high byte.
		int sample = (short) ((back[100] & 0xff) | back[101] << 8);
		// A-law loses precision, so the echo of 1000 only has to come back within 40.
		assertTrue(sample + " for 1000", Math.abs(sample - 1000) < 40);
		camera.StopVideo();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void seededCardContentComesBack() throws Exception {
		// Three recordings across two day folders, two of them in the first folder.
		device.addRecording("20240501/S_080000_081000.avi").addRecording("20240501/A_093000_093100.avi")
				.addRecording("20240502/S_100000_100500.avi");
		Sink r = new Sink();
		camera.getVideoDirectory(camera.getID(), r);
		Object[] dirs = r.next("result");
		assertEquals(2, dirs[2]);
		// The data[2] slot holds the count, and data[3] holds the folders joined by ";", the later
		// folder first.
		assertEquals("20240502;20240501", dirs[3]);
		camera.getTFVideos(camera.getID(), "20240501", "20240501", r);
		Object[] files = r.next("result");
		assertEquals(2, files[2]);
		// The file order within a folder is not checked, so the names are compared as sets.
		assertEquals(new HashSet<>(Arrays.asList("20240501/S_080000_081000.avi", "20240501/A_093000_093100.avi")),
				new HashSet<>(Arrays.asList(((String) files[3]).split(";"))));

		File dir = Files.createTempDirectory("dl").toFile();
		camera.startDownloadRecord("20240501/A_093000_093100.avi", dir + "/", 0, r);
		Object[] progress = r.next("progress");
		int total = (Integer) progress[3];
		// Progress reports the byte total, and the bytes done so far never exceed it.
		assertTrue(total > 0 && (Integer) progress[2] <= total);
		Object[] done = r.next("done");
		assertEquals(0, done[2]);
		// The saved name is characters 4 to 9 of the camera's ID, an underscore, then the
		// recording path with its slash turned into an underscore.
		File file = new File(dir, camera.getID().substring(4, 10) + "_20240501_A_093000_093100.avi");
		assertEquals(file.getPath(), done[3]);
		// The finished file has exactly the total that progress reported.
		assertEquals(total, file.length());
		byte[] riff = new byte[4];
		try (RandomAccessFile f = new RandomAccessFile(file, "r")) {
			f.readFully(riff);
		}
		// The downloaded file starts with the RIFF header of the AVI container.
		assertEquals("RIFF", new String(riff, "US-ASCII"));

		// The second event is given no end.
		device.addMotionEvent("20240501093000", "20240501093100").addMotionEvent("20240502100000", null);
		camera.queryEventList(0, 30, r);
		Object[] events = r.next("result");
		assertEquals(2, events[2]);
		List<MotionEventBean> list = (List<MotionEventBean>) events[3];
		// The event added second comes first, with start hour 10. Its missing end reads back as a
		// stop time of year 0. The other event keeps its stop minute 31.
		assertEquals(2024, list.get(0).getStartTime().getYear());
		assertEquals(10, list.get(0).getStartTime().getHour());
		assertEquals(0, list.get(0).getStopTime().getYear());
		assertEquals(31, list.get(1).getStopTime().getMinute());
	}

	@Test
	public void playbackReportsNoFileOrPlaysInSeconds() throws Exception {
		device.addRecording("20240501/S_080000_081000.avi");
		EVCamera.setVideoPlayBackMessageNotify(media);
		EVCamera.setPlayBackVideoListener(media);
		EVCamera.setVideoPlayBackTimeStampListener(media);
		Calendar start = Calendar.getInstance(), end = Calendar.getInstance();
		start.set(2024, Calendar.MAY, 1, 9, 0, 0);
		end.set(2024, Calendar.MAY, 1, 9, 10, 0);
		// This range starts after the only recording ends, so no frames or times come back. A
		// notice with type 2 and value 22 arrives instead.
		camera.StartPlayBackByTime(start, end, 0, 255);
		assertArrayEquals(new Object[] {"notify", camera.getID(), 2, 22}, media.next("notify"));

		start.set(2024, Calendar.MAY, 1, 8, 5, 0);
		// A start inside the recording makes time callbacks and frames arrive.
		camera.StartPlayBackByTime(start, end, 0, 255);
		int first = (Integer) media.next("time")[1];
		assertNotNull(media.next("yuv"));
		int later;
		// Repeated reports of the same second are skipped. The next different value must be
		// exactly one second later.
		while ((later = (Integer) media.next("time")[1]) == first) {
		}
		assertEquals(first + 1, later);
		camera.StopPlayBack();
	}
}
