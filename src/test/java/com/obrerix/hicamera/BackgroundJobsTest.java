/*
 * Robolectric tests that start the app from its launcher with simulated cameras stored under a
 * guest login. They check what the background work does: connecting on start, reconnecting after a
 * dropped link, leaving refused logins alone until a network change, setting the camera clock and
 * reading its state, turning motion notices into notifications, and stopping or restarting cameras
 * as the network changes. Each test creates devices through device(), then land() stores them and
 * starts the app; camera() and row() find the app's ICamera and its list row by device id. The
 * test instance subscribes to the EventBus, so status and notice events are collected as text in
 * events for the awaits to search.
 */
package com.obrerix.hicamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.fendavex.bean.MotionDetectionBean;
import com.fendavex.camera.ICamera;
import com.obrerix.hicamera.camera.CameraPrefs;
import com.obrerix.hicamera.service.CameraStatusEvent;
import com.obrerix.hicamera.service.DeviceNoticeEvent;
import com.obrerix.hicamera.utils.MotionEvenReminder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import sim.camera.SimCamera;

/** Background work: the service keeps the stored cameras connected and relays their notices; network changes. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
	/**
	 * Every device made by device(), in creation order; land() stores each one, so all devices
	 * must be made before land() is called.
	 */
	private final List<SimCamera> devices = new ArrayList<>();
	/**
	 * Filled by the subscriber methods, which may run on other threads while an await reads it,
	 * hence a copy-on-write list. Entries read "<did> <messageType>" or "<did> notice
	 * <noticeType>".
	 */
	private final List<String> events = new CopyOnWriteArrayList<>();
	/**
	 * The activity the launcher lands on, set by land(); row() reads the device list from it, so
	 * row() only works after land().
	 */
	private Activity main;

	@Before
	public void setUp() {
		Jobs.freshInstall();
		// Registering this instance lets the two on() methods below receive the app's status and
		// notice events for the whole test.
		EventBus.getDefault().register(this);
	}

	@After
	public void tearDown() {
		// Unregistered before the shared teardown so this instance does not stay subscribed on the
		// default bus into the next test.
		EventBus.getDefault().unregister(this);
		Jobs.tearDown();
	}

	@Subscribe
	public void on(CameraStatusEvent e) {
		events.add(e.cameraID + " " + e.cameraMessageType);
	}

	@Subscribe
	public void on(DeviceNoticeEvent e) {
		events.add(e.cameraID + " notice " + e.noticeEventType);
	}

	@Test
	public void theStoredCamerasConnectALostLinkComesBackAndRefusedLoginsWait() throws Exception {
		// Three devices: one that accepts admin/admin, one with its admin user removed, and one
		// whose admin user has another password. land() stores all three with admin/admin.
		SimCamera good = device(), refused = device().removeUser("admin"), wrongPwd = device().addUser("admin", "other");
		land();
		ICamera camera = camera(good), invalid = camera(refused), badPwd = camera(wrongPwd);
		// The working camera must reach status 2, the one without the user 9, and the one with the
		// wrong password 8; the next await checks that the list rows show online and
		// invalid_match.
		Jobs.await(() -> camera.getStatus() == 2 && invalid.getStatus() == 9 && badPwd.getStatus() == 8);
		Jobs.await(() -> row(good).equals(main.getString(R.string.online)) && row(refused).equals(main.getString(R.string.invalid_match)));

		// the link drops: the camera comes back by itself; the refused ones are not tried again meanwhile
		refused.addUser("admin", "admin");
		// Both refused devices now accept admin/admin, so any retry would connect; the assert
		// after the drop shows no retry happened.
		wrongPwd.addUser("admin", "admin");
		good.dropLinks();
		// Status event 4 for the good camera has to appear and the camera must be back at 2, which
		// shows the drop was seen and recovered from without any call from the test.
		Jobs.await(() -> events.contains(good.getDid() + " 4") && camera.getStatus() == 2);
		assertFalse(invalid.isConnected() || badPwd.isConnected());

		// the next start (a network change) tries the wrong password again, not the invalid camera
		Jobs.network(ConnectivityManager.TYPE_MOBILE, null);
		// After the network change only the wrong-password camera connects; the one at status 9
		// keeps that status and stays disconnected, although its login would now work.
		Jobs.await(() -> badPwd.getStatus() == 2);
		assertEquals(9, invalid.getStatus());
		assertFalse(invalid.isConnected());
	}

	@Test
	public void onConnectThePhoneSetsTheClockAndTheCameraStateIsReadIn() throws Exception {
		SimCamera device = device().setFirmware("SIM-CAM V2.1", "20240301120000").setButtons(1, 1, 2, 1);
		// Puts the device clock three days behind the phone, so the time check below can pass only
		// if the app set the clock on connecting.
		device.setClock(device.getClock() - 3 * 24 * 3600 * 1000L);
		land();
		ICamera camera = camera(device);
		String id = device.getDid();
		// Waits for notice 2000 and a non-empty firmware string, so the system info has arrived
		// before its fields are asserted.
		Jobs.await(() -> events.contains(id + " notice 2000") && camera.getSystemInfoBean().getFirmware().length() > 0);
		// Within a minute of the phone's time, compared with the three-day gap set above.
		assertTrue(Math.abs(device.getClock() - Calendar.getInstance().getTimeInMillis()) < 60000);
		assertEquals("SIM-CAM V2.1", camera.getSystemInfoBean().getFirmware());
		assertEquals("20240301120000", camera.getSystemInfoBean().getBuildtime());
		assertEquals(1, camera.getLEDInfoBean().getEnable());
		assertEquals(1, camera.getDeviceParams().getRotateFlip());
		assertEquals(1, camera.getDeviceParams().getRotateMirror());
		assertEquals(2, camera.getDeviceParams().getContrast());
		assertEquals(1, camera.getSDCardState().getSD_STATUS_IS_INSERT());
		assertEquals(7600, camera.getSDCardState().getTotalSize());
		assertTrue(events.contains(id + " notice 2002"));
		Jobs.await(() -> row(device).equals(main.getString(R.string.online)));
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void aMiniFirmwareIsInvalidOnAChinesePhone() throws Exception {
		// Only the firmware name differs between the two devices; under the zh-rCN qualifier the
		// Mini one must end at status 9, unconnected, while the other connects.
		SimCamera mini = device().setFirmware("SIM-Mini V1", "20240301120000"), other = device();
		land();
		ICamera invalid = camera(mini), camera = camera(other);
		Jobs.await(() -> invalid.getStatus() == 9 && camera.getStatus() == 2);
		assertFalse(invalid.isConnected());
		Jobs.await(() -> row(mini).equals(main.getString(R.string.invalid_match)));
	}

	@Test
	public void aMotionNoticeNotifiesAsSetAndNotAtAllWhenOff() throws Exception {
		SimCamera device = device().setName("Porch");
		land();
		ICamera camera = camera(device);
		Jobs.await(() -> camera.getStatus() == 2);
		MotionDetectionBean md = camera.getMotionDetectionBean();
		md.setEnable(1);
		// Turns motion detection on in the camera itself through the SDK's listener call, so the
		// device sends motion notices.
		Jobs.ask(l -> camera.setAlarmParam(md, l));
		CameraPrefs prefs = CameraPrefs.getInstance(Jobs.app());
		NotificationManager notes = (NotificationManager) Jobs.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The reminder's private SoundPool is read by reflection so its shadow can report whether
		// the record sound played; earlier plays are cleared next.
		SoundPool sound = ReflectionHelpers.getField(MotionEvenReminder.getInstance(Jobs.app()), "mSoundPool");
		Vibrator vibrator = (Vibrator) Jobs.app().getSystemService(Context.VIBRATOR_SERVICE);
		shadowOf(sound).clearPlayed();

		device.addMotionEvent("20240501093005", null);
		Jobs.await(() -> shadowOf(notes).size() == 1);
		Notification n = shadowOf(notes).getAllNotifications().get(0);
		assertEquals("Porch", n.extras.getString(Notification.EXTRA_TITLE));
		assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("9:30:5"));
		// Tapping the notification must open MainActivity.
		assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		// A 200 ms vibration and the record sound are what a fresh install gives while both
		// per-camera switches are still on.
		assertEquals(200, shadowOf(vibrator).getMilliseconds());
		assertTrue(shadowOf(sound).wasResourcePlayed(R.raw.video_record_sound));

		// no sound, no vibration: the notification alone
		prefs.setVibrateEnable(device.getDid(), false);
		prefs.setWarningToneEnable(device.getDid(), false);
		// Resets the vibrator shadow so the zero check below covers only the second notice.
		ShadowVibrator.reset();
		shadowOf(sound).clearPlayed();
		notes.cancelAll();
		device.addMotionEvent("20240501094000", null);
		Jobs.await(() -> shadowOf(notes).size() == 1);
		assertEquals(0, shadowOf(vibrator).getMilliseconds());
		assertFalse(shadowOf(sound).wasResourcePlayed(R.raw.video_record_sound));

		// notifications off for this camera: nothing at all (a later battery notice shows it was handled)
		prefs.setNotifyEnable(device.getDid(), false);
		prefs.setVibrateEnable(device.getDid(), true);
		prefs.setWarningToneEnable(device.getDid(), true);
		notes.cancelAll();
		device.addMotionEvent("20240501095000", null).setBattery(3);
		// Waiting for power state 3 makes sure the device's later notice was read before the zero
		// counts are checked.
		Jobs.await(() -> camera.readPowerState() == 3);
		assertEquals(0, shadowOf(notes).size());
		assertEquals(0, shadowOf(vibrator).getMilliseconds());
		assertFalse(shadowOf(sound).wasResourcePlayed(R.raw.video_record_sound));
	}

	@Test
	public void buttonCardAndBatteryNoticesReachTheBeansAndTheSettingsScreen() throws Exception {
		SimCamera device = device();
		land();
		ICamera camera = camera(device);
		Jobs.await(() -> camera.isConnected() && events.contains(device.getDid() + " notice 2000"));
		// Opens SettingActivity for this camera's id; its LED and vertical-rotate icons must first
		// show on and off.
		Activity settings = Jobs.open(SettingActivity.class, Jobs.cameraIntent(device.getDid()));
		ImageView led = settings.findViewById(R.id.iv_led), flip = settings.findViewById(R.id.iv_v_rotate);
		Jobs.await(() -> Jobs.res(led.getDrawable()) == R.mipmap.on && Jobs.res(flip.getDrawable()) == R.mipmap.off);

		// Changed on the device side only; the open screen must follow the notice, LED off and
		// flip on, while contrast stays 2.
		device.setButtons(1, 0, 2, 0);
		Jobs.await(() -> Jobs.res(led.getDrawable()) == R.mipmap.off && Jobs.res(flip.getDrawable()) == R.mipmap.on);
		assertEquals(2, camera.getDeviceParams().getContrast());
		Jobs.await(() -> Jobs.text(settings, R.id.tv_sd).startsWith("7600M/"));
		// Card removal and battery 2 are set together; once the power state reads 2, the card
		// notice has also been read in.
		device.setSdCard(false).setBattery(2);
		Jobs.await(() -> camera.readPowerState() == 2);
		assertEquals(0, camera.getSDCardState().getSD_STATUS_IS_INSERT());
		Jobs.await(() -> Jobs.text(settings, R.id.tv_sd).isEmpty()); // the card's sizes are gone
	}

	@Test
	public void onTheCamerasWifiTheyStopAndOnAnotherNetworkTheyStartAgain() throws Exception {
		SimCamera device = device();
		land();
		ICamera camera = camera(device);
		Jobs.await(() -> camera.getStatus() == 2);
		// Joining a Wi-Fi with this SSID makes the app stop its cameras; joining one with another
		// name starts them again.
		Jobs.network(ConnectivityManager.TYPE_WIFI, "JHCamera_5G");
		Jobs.await(() -> !camera.isConnected());
		Jobs.network(ConnectivityManager.TYPE_WIFI, "Home");
		Jobs.await(camera::isConnected);

		// the link was already lost (the camera out of reach) when the phone joined the camera's Wi-Fi
		device.stop();
		// The device is stopped first, so the camera is already at status 4 when the phone joins
		// that Wi-Fi.
		Jobs.await(() -> camera.getStatus() == 4);
		Jobs.network(ConnectivityManager.TYPE_WIFI, "JHCamera_5G");
		// Runs the main looper's queued work so the connectivity broadcast is delivered before the
		// sleep.
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(300); // the receiver's thread stops the cameras (the SDK would retry only after 2 s)
		// The device is back before the next network change, so the reconnect shows the cameras
		// were started again after being stopped.
		device.start();
		Jobs.network(ConnectivityManager.TYPE_MOBILE, null);
		Jobs.await(camera::isConnected);
	}

	/**
	 * Makes a simulated device and records it so land() will store it.
	 */
	private SimCamera device() {
		SimCamera d = Jobs.camera();
		devices.add(d);
		return d;
	}

	/** Stores the devices' cameras (admin/admin) as a guest's and lets the app start from its launcher. */
	private void land() throws Exception {
		for (SimCamera d : devices) {
			Jobs.store(d.getName(), d, "admin", "admin");
		}
		// Login type local is set before landing so start-up finds a stored guest login and loads
		// the stored cameras.
		CameraPrefs.getInstance(Jobs.app()).setLoginType(CameraPrefs.STATE_LOCAL);
		main = Jobs.land().get();
	}

	private static ICamera camera(SimCamera device) {
		// The app's own ICamera for the device, found by its id in the camera list that start-up
		// loaded.
		return Jobs.app().getCameraList().getCamera(device.getDid());
	}

	/** The status text of the device list's row for this camera. */
	private String row(SimCamera device) {
		RecyclerView list = main.findViewById(R.id.lv_shebei);
		int index = Jobs.app().getCameraList().getIndex(device.getDid());
		// The holder is null while the row is not laid out; an empty string is returned then, so
		// the awaiting checks just try again.
		RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(index);
		return holder == null ? "" : Jobs.text(holder.itemView, R.id.tv_device_status);
	}
}
