/*
 * Robolectric tests of the per-camera settings screens, driven through their views against a
 * simulated camera and, for account removal, a simulated account server. Each test starts from a
 * fresh install with one camera named Porch. It is stored with user phone/pw under a local login
 * and is already connected; tearDown stops it even after a test removed it. Tests open the
 * settings, record-mode, schedule and alarm screens and change something by tapping. They then
 * check the camera state through ICamera or the SimCamera and what a reopened screen shows. The
 * helpers at the end drive dialogs, the scroll-picker wheels and the swipe menu with synthetic
 * touch events and looper idling.
 */
package com.obrerix.hicamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fendavex.bean.ParamsBean;
import com.fendavex.bean.RecordBean;
import com.fendavex.bean.RecordTimePeriodBean;
import com.fendavex.camera.EVCamera;
import com.fendavex.camera.ICamera;
import com.fendavex.dbutils.DBHelper;
import com.fendavex.dbutils.MotionEventTable;
import com.fendavex.utils.CommonUtils;
import com.obrerix.hicamera.activity.AlarmSettingActivity;
import com.obrerix.hicamera.activity.RecordModeSettingActivity;
import com.obrerix.hicamera.camera.CameraApplication;
import com.obrerix.hicamera.camera.CameraPrefs;
import com.obrerix.hicamera.view.ScrollPickerView;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sim.camera.SimCamera;

/** Jobs D1-D10: the camera's settings screens, against the camera and account server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class CameraSettingsTest {
	private CameraApplication app;
	private CameraPrefs prefs;
	/**
	 * The simulated device; tests change its state directly or read it to see what the app did.
	 */
	private SimCamera device;
	/**
	 * The app's ICamera for the device, returned by Jobs.store and connected in setUp.
	 */
	private ICamera camera;
	/**
	 * The device id, the key used for prefs, intents, the local database and saved files.
	 */
	private String did;

	@Before
	public void setUp() throws Exception {
		Jobs.freshInstall();
		app = Jobs.app();
		prefs = CameraPrefs.getInstance(app);
		prefs.setLoginType(CameraPrefs.STATE_LOCAL);
		// A phone/pw user is added so the app logs in with it; the guest removal test later shows
		// this user refused.
		device = Jobs.camera().addUser("phone", "pw");
		did = device.getDid();
		camera = Jobs.store("Porch", device, "phone", "pw");
		// Started here, not by the app, so every test begins at status 2 without going through the
		// launcher.
		camera.Start();
		Jobs.await(() -> camera.getStatus() == 2);
	}

	@After
	public void tearDown() {
		camera.Stop(); // also when a test removed it from the app's list
		Jobs.tearDown();
	}

	@Test
	public void theRowOpensSettingsShowingCardFirmwareAndSwitchesGreyedWhenSharedAndLimitedInDirectMode() throws Exception {
		device.setFirmware("V2.1.7", "20240501093000").addRecording("20240501/S_080000_081000.avi");
		ParamsBean flip = new ParamsBean();
		flip.setRotateFlip(1);
		// The flip is set through the SDK first, so the screen must read the vertical-rotate
		// switch back as on.
		assertEquals(0, Jobs.ask(l -> camera.setRotate(flip, l)));

		Activity main = Jobs.land().get();
		// Row 0 of the device list is the only stored camera; its setting button must open
		// SettingActivity.
		Jobs.row(main.findViewById(R.id.lv_shebei), 0).findViewById(R.id.btn_setting).performClick();
		Activity s = Jobs.next(main);
		assertEquals(SettingActivity.class, s.getClass());
		Jobs.await(() -> Jobs.text(s, R.id.tv_sd).equals("7600M/7599M") && Jobs.text(s, R.id.tv_firm_ver).equals("V2.1.7")
				&& on(s, R.id.iv_v_rotate));
		assertEquals("20240501093000", Jobs.text(s, R.id.tv_firm_time));
		assertTrue(on(s, R.id.iv_led));
		assertFalse(on(s, R.id.iv_h_rotate));
		// The reboot row is clickable for the owner; compare the shared case below.
		assertTrue(s.findViewById(R.id.ll_item11).isClickable());

		// With the camera marked shared, the first label turns grey and the rename, reboot,
		// format, record-mode and alarm rows stop taking clicks, while remove stays visible.
		prefs.setDeviceSharedProperty(did, 1);
		Activity shared = settings();
		assertEquals(Color.GRAY, ((TextView) shared.findViewById(R.id.lable1)).getCurrentTextColor());
		for (int row : new int[] {R.id.ll_item1, R.id.ll_item11, R.id.ll_item112, R.id.ll_item44, R.id.ll_item_alarm}) {
			assertFalse(shared.findViewById(row).isClickable());
		}
		assertEquals(View.VISIBLE, shared.findViewById(R.id.tv_delete).getVisibility());

		// In direct mode, with the camera in the direct-mode list, remove is hidden and rename
		// disabled, but reboot stays clickable.
		CameraApplication.isDirectMode = true;
		app.getDirectModeCameraList().Add("Porch", did, "phone", "pw");
		Activity direct = settings();
		assertEquals(View.GONE, direct.findViewById(R.id.tv_delete).getVisibility());
		assertFalse(direct.findViewById(R.id.ll_item1).isClickable());
		assertTrue(direct.findViewById(R.id.ll_item11).isClickable());
	}

	@Test
	public void aNewNameShowsInSettingsAndStaysInTheListAfterARestart() throws Exception {
		// A controller is kept instead of Jobs.open so the same screen can be paused and resumed
		// after the rename screen finishes.
		ActivityController<SettingActivity> c = Robolectric.buildActivity(SettingActivity.class, Jobs.cameraIntent(did)).setup();
		c.get().findViewById(R.id.ll_item1).performClick();
		Activity rename = Jobs.next(c.get());
		((EditText) rename.findViewById(R.id.et_name)).setText("Garden");
		rename.findViewById(R.id.btn_save).performClick();
		Jobs.await(rename::isFinishing);
		// The new name must show after onPause and onResume alone, without the screen being
		// recreated.
		c.pause().resume();
		assertEquals("Garden", Jobs.text(c.get(), R.id.tv_deviceName));
		app.updateCameraList(); // what the next start loads
		assertEquals("Garden", app.getCameraList().getCamera(did).getName());
	}

	@Test
	public void rebootSaysSoAndTheCameraComesBack() throws Exception {
		Activity s = settings();
		s.findViewById(R.id.ll_item11).performClick();
		// Confirms the reboot dialog; the toast, then status 4 and back to 2, show the camera went
		// down and reconnected.
		neutral();
		Jobs.await(() -> ShadowToast.showedToast(s.getString(R.string.reboot_success)));
		Jobs.await(() -> camera.getStatus() == 4);
		Jobs.await(() -> camera.getStatus() == 2);
	}

	@Test
	public void theCameraClockIsSetToThePhones() throws Exception {
		Activity s = settings();
		// The clock row's dialog is confirmed the same way, and only the success toast is checked.
		s.findViewById(R.id.ll_item111).performClick();
		neutral();
		Jobs.await(() -> ShadowToast.showedToast(s.getString(R.string.calibration_success)));
	}

	@Test
	public void formatWipesTheCardAndTheLocalEvents() throws Exception {
		// A recording and an event on the device, a local event row and a file under Message/<did>
		// must all be gone after formatting.
		device.addRecording("20240501/S_080000_081000.avi").addMotionEvent("20240501093000", "20240501093100");
		MotionEventTable.save(DBHelper.getWritableDB(app), did, 1714555800, 1714555860);
		File message = file("Message/" + did + "/a.avi");
		Activity s = settings();
		// Waits until the card info has reached the screen before tapping format.
		Jobs.await(() -> !Jobs.text(s, R.id.tv_sd).isEmpty());
		s.findViewById(R.id.ll_item112).performClick();
		neutral();
		// The format dialog appearing and then leaving marks the end of the job; waiting only for
		// its absence could pass before it ever showed.
		Jobs.await(() -> s.getFragmentManager().findFragmentByTag("FormatSDDialog") != null);
		Jobs.await(() -> s.getFragmentManager().findFragmentByTag("FormatSDDialog") == null);
		assertTrue(device.getRecordings().isEmpty());
		assertTrue(((List<?>) Jobs.ask(l -> camera.queryEventList(0, 10, l))).isEmpty());
		assertEquals(0, MotionEventTable.count(app, did));
		assertFalse(message.exists());
	}

	@Test
	public void theRecordingModeMarksFollowTheCamera() throws Exception {
		Activity s = settings();
		Jobs.await(() -> !Jobs.text(s, R.id.tv_sd).isEmpty());
		s.findViewById(R.id.ll_item44).performClick();
		Activity mode = Jobs.next(s);
		Jobs.await(() -> mode.findViewById(R.id.iv3).getVisibility() == View.VISIBLE);
		mode.findViewById(R.id.ll_item1).performClick();
		// Tapping the first row must change the camera's record mode to 2.
		Jobs.await(() -> camera.getRecordBean().getMode() == 2);
		// The audio flag is read rather than assumed, so the toggle check holds for either
		// starting value.
		boolean audio = camera.getRecordBean().getRecordAudioEnable() == 1;
		mode.findViewById(R.id.iv5).performClick();
		Jobs.await(() -> camera.getRecordBean().getRecordAudioEnable() == (audio ? 0 : 1));

		// A new screen on the same intent must read the camera again and show the first mark and
		// the flipped audio switch, not the third mark.
		Activity again = Jobs.open(RecordModeSettingActivity.class, mode.getIntent());
		Jobs.await(() -> again.findViewById(R.id.iv1).getVisibility() == View.VISIBLE && on(again, R.id.iv5) != audio);
		assertEquals(View.GONE, again.findViewById(R.id.iv3).getVisibility());
	}

	@Test
	public void theSchedulePeriodsFollowTheRulesAndAreSavedToTheCamera() throws Exception {
		Activity mode = Jobs.open(RecordModeSettingActivity.class, new Intent().putExtra("did", did));
		Jobs.await(() -> mode.findViewById(R.id.iv3).getVisibility() == View.VISIBLE);
		mode.findViewById(R.id.ll_item4).performClick();
		Activity list = Jobs.next(mode);
		ListView rows = list.findViewById(R.id.listView);

		// Each add gives start and end hour and minute and the toast expected. 8:30-10:00 overlaps
		// 8:00-9:00, 10:58-11:02 is refused as too short, and with three periods stored a fourth,
		// 14:00-15:00, gets the limit toast, leaving three rows.
		add(list, 8, 0, 9, 0, 0);
		add(list, 8, 30, 10, 0, R.string.time_interval_conflict);
		add(list, 10, 58, 11, 2, R.string.min_time_interval);
		add(list, 0, 0, 1, 0, 0);
		add(list, 12, 0, 13, 0, 0);
		add(list, 14, 0, 15, 0, R.string.time_interval_number_constraint);
		assertEquals(3, rows.getAdapter().getCount());

		// Row 0 is the 8:00-9:00 period, as the two rows left after reopening show; the swipe
		// reveals its delete menu.
		swipeDelete(rows, 0);
		assertEquals(2, rows.getAdapter().getCount());
		// After back, getRecordTimes reads mode 3 and 00:00-01:00 as the first period of the day
		// entry checked.
		list.findViewById(R.id.btn_back).performClick();
		Jobs.await(list::isFinishing);
		RecordBean stored = (RecordBean) Jobs.ask(l -> camera.getRecordTimes(did, l));
		assertEquals(3, stored.getMode());
		RecordTimePeriodBean first = stored.getRecordTimeBeans()[6].getRecordTimePeriodBeans()[0];
		assertEquals(0, first.getStartHour());
		assertEquals(1, first.getEndHour());

		// Reopening shows the fourth mark, and the schedule list is rebuilt from the camera with
		// the two remaining periods.
		Activity marks = Jobs.open(RecordModeSettingActivity.class, mode.getIntent());
		Jobs.await(() -> marks.findViewById(R.id.iv4).getVisibility() == View.VISIBLE);
		marks.findViewById(R.id.ll_item4).performClick();
		Activity reopened = Jobs.next(marks);
		ListView shown = reopened.findViewById(R.id.listView);
		assertEquals(2, shown.getAdapter().getCount());
		assertEquals("00:00 - 01:00", shown.getAdapter().getItem(0));
		assertEquals("12:00 - 13:00", shown.getAdapter().getItem(1));
	}

	@Test
	public void theMotionAlarmLevelIsReadFromAndSavedToTheCamera() throws Exception {
		Activity s = settings();
		s.findViewById(R.id.ll_item_alarm).performClick();
		Activity alarm = Jobs.next(s);
		// The alarm screen starts with the off mark shown and not the medium one; tapping the
		// r_l_alarm row must set the camera's sensitivity to 2.
		Jobs.await(() -> alarm.findViewById(R.id.iv_off_alarm).getVisibility() == View.VISIBLE
				&& alarm.findViewById(R.id.iv_m_alarm).getVisibility() != View.VISIBLE);
		alarm.findViewById(R.id.r_l_alarm).performClick();
		Jobs.await(() -> camera.getMotionDetectionBean().getSensitivity() == 2);

		Activity again = Jobs.open(AlarmSettingActivity.class, alarm.getIntent());
		Jobs.await(() -> again.findViewById(R.id.iv_l_alarm).getVisibility() == View.VISIBLE);
		assertTrue(again.findViewById(R.id.iv_off_alarm).getVisibility() != View.VISIBLE);
	}

	@Test
	public void theAlarmScreenClosesForACameraNoLongerListed() {
		// An id that no stored camera has.
		Intent gone = new Intent().putExtra("did", "GONE-123456-ABCDE");
		// a screen that finishes in onCreate goes on to onDestroy alone
		assertTrue(Robolectric.buildActivity(AlarmSettingActivity.class, gone).create().get().isFinishing());
	}

	@Test
	public void theAlertPreferencesStayOnThePhoneAndAskForTheSystemSwitchWhenItIsOff() throws Exception {
		// The alert switches are phone preferences only: three taps turn them off, and both a new
		// screen and CameraPrefs read them as off.
		Intent intent = new Intent().putExtra("did", did);
		Activity alarm = Jobs.open(AlarmSettingActivity.class, intent);
		assertTrue(on(alarm, R.id.notify_switch) && on(alarm, R.id.iv_sound_switch) && on(alarm, R.id.iv_vibrate_switch));
		alarm.findViewById(R.id.message_notify).performClick();
		alarm.findViewById(R.id.sound_alarm).performClick();
		alarm.findViewById(R.id.vibrate_alarm).performClick();

		Activity again = Jobs.open(AlarmSettingActivity.class, intent);
		assertFalse(on(again, R.id.notify_switch) || on(again, R.id.iv_sound_switch) || on(again, R.id.iv_vibrate_switch));
		assertFalse(prefs.getNotifyEnable(did) || prefs.getWarningToneEnable(did) || prefs.getVibrateEnable(did));

		// With system notifications off, turning notify back on must, after the confirm, start the
		// app-notification settings screen and leave the preference off.
		shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
		again.findViewById(R.id.message_notify).performClick();
		Jobs.confirm();
		assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(again).getNextStartedActivity().getAction());
		assertFalse(prefs.getNotifyEnable(did));
	}

	@Test
	@Config(shadows = Jobs.RealSleep.class)
	public void aGuestRemovesTheCameraFromThePhoneAndItsUserOnTheCamera() throws Exception {
		// A speaker preference, a local event row and photo, download and message files are set up
		// so the removal can be shown to wipe each of them.
		prefs.setDeviceSpeakerStatus(did, true);
		MotionEventTable.save(DBHelper.getWritableDB(app), did, 1714555800, 1714555860);
		// The download file name is built from six characters of the id, indices 4 to 9.
		File[] files = {file("Snaps/" + did + "/device_photo.jpg"), file("Download/" + did.substring(4, 10) + "_1.avi"),
				file("Message/" + did + "/a.avi")};
		Activity s = settings();
		remove(s);
		Jobs.await(s::isFinishing);
		assertNull(app.getCameraList().getCamera(did));
		assertTrue(DBHelper.getAllCameras(app).isEmpty());
		for (File f : files) {
			assertFalse(f.getPath(), f.exists());
		}
		assertEquals(0, MotionEventTable.count(app, did));
		// The speaker entry is kept in the hisi_settings preferences under "speaker" followed by
		// the did.
		assertFalse(app.getSharedPreferences("hisi_settings", 0).contains("speaker" + did));

		// A fresh SDK camera using the old phone login must be refused, showing the removal
		// disabled that user on the device.
		ICamera phone = EVCamera.Create("Porch", did, "phone", "pw");
		phone.Start();
		Jobs.await(() -> phone.getStatus() == 9); // its user is disabled: refused
		phone.Stop();
	}

	@Test
	@Config(shadows = Jobs.RealSleep.class)
	public void anAccountRemovesTheCameraOnTheServerAndKeepsItWhenTheServerRefuses() throws Exception {
		Jobs.server();
		String email = Jobs.account("secret");
		Jobs.addToAccount(email, "secret", "Porch", device, "0", "pw");
		// The camera belongs to the account, but the stored login has the wrong password, so the
		// server refuses: delete_failed toast, screen stays open, camera stays connected.
		Jobs.storeLogin(email, "wrong");
		Activity s = settings();
		remove(s);
		Jobs.await(() -> ShadowToast.showedToast(s.getString(R.string.delete_failed)));
		assertFalse(s.isFinishing());
		assertTrue(camera.isConnected());

		// With the right password stored, the same removal finishes and the camera leaves the
		// app's list; logging in afterwards returns "0".
		prefs.setPassword("secret");
		remove(s);
		Jobs.await(s::isFinishing);
		assertEquals("0", Jobs.login(email, "secret"));
		assertNull(app.getCameraList().getCamera(did));
	}

	/**
	 * Opens SettingActivity for this test's camera.
	 */
	private Activity settings() {
		return Jobs.open(SettingActivity.class, Jobs.cameraIntent(did));
	}

	/** Taps remove and confirms. */
	private static void remove(Activity s) {
		Jobs.tap(s, R.id.tv_delete);
		Jobs.confirm();
	}

	/**
	 * Creates an empty file under the app's save path, making parent folders; the assert also
	 * accepts a file that already exists.
	 */
	private File file(String path) throws Exception {
		File f = new File(CommonUtils.getSavePath(app), path);
		f.getParentFile().mkdirs();
		assertTrue(f.createNewFile() || f.exists());
		return f;
	}

	/** Adds a period with the time picker's wheels; expect is the toast it must give, 0 for none. */
	private static void add(Activity list, int sh, int sm, int eh, int em, int expect) throws Exception {
		// Toasts are reset so the latest toast text can only come from this add.
		ShadowToast.reset();
		int before = ((ListView) list.findViewById(R.id.listView)).getAdapter().getCount();
		list.findViewById(R.id.btn_add).performClick();
		// Idling the main looper lets the picker dialog show before it is fetched.
		shadowOf(Looper.getMainLooper()).idle();
		android.app.Dialog picker = ShadowDialog.getLatestDialog();
		turn(picker.findViewById(R.id.timer_picker_hour), sh);
		turn(picker.findViewById(R.id.timer_picker_minute), sm);
		// The end-time tab switches the same two wheels over to the end time.
		picker.findViewById(R.id.end_time_zone).performClick();
		turn(picker.findViewById(R.id.timer_picker_hour), eh);
		turn(picker.findViewById(R.id.timer_picker_minute), em);
		picker.findViewById(R.id.time_setting_confirm).performClick();
		int after = ((ListView) list.findViewById(R.id.listView)).getAdapter().getCount();
		// expect 0 means the period must be added and the dialog closed. Any other value is a
		// string id: the toast must match, no row is added, and the dialog is cancelled so the
		// next add starts clean.
		if (expect == 0) {
			assertEquals(before + 1, after);
			assertFalse(picker.isShowing());
		} else {
			assertEquals(list.getString(expect), ShadowToast.getTextOfLatestToast());
			assertEquals(before, after);
			picker.findViewById(R.id.time_setting_cancel).performClick();
		}
	}

	/** Drags the wheel until value is in its middle, lets go, and lets it settle. */
	private static void turn(View view, int value) {
		ScrollPickerView<?> wheel = (ScrollPickerView<?>) view;
		int from = (Integer) wheel.getSelectedItem();
		// Example: turning from 8 to 10 gives dy = (8 - 10) * itemSize, a drag two items upward.
		float x = wheel.getWidth() / 2f, y = wheel.getHeight() / 2f, dy = (from - value) * wheel.getItemSize();
		long t = SystemClock.uptimeMillis();
		// The move and up are stamped 500 and 1500 ms after the down, making a slow drag rather
		// than a fast flick.
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, x, y + dy, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 1500, MotionEvent.ACTION_UP, x, y + dy, 0));
		// Idling 300 ms lets the wheel settle; computeScroll then applies the scroller's position
		// before the selected value is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		wheel.computeScroll();
		assertEquals(value, wheel.getSelectedItem());
	}

	/**
	 * Swipes the row leftward from 80% to 20% of the list width to reveal its menu, then taps the
	 * menu's first child.
	 */
	private static void swipeDelete(ListView rows, int position) {
		View row = rows.getChildAt(position);
		float y = row.getTop() + row.getHeight() / 2f, x = rows.getWidth() * 0.8f;
		long t = SystemClock.uptimeMillis();
		rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x / 4, y, 0));
		rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x / 4, y, 0));
		// The revealed menu is the row's second child and must be visible before it is tapped.
		View menu = ((android.view.ViewGroup) row).getChildAt(1);
		assertEquals(View.VISIBLE, menu.getVisibility());
		((android.view.ViewGroup) menu).getChildAt(0).performClick();
	}

	/**
	 * Confirms the latest AlertDialog through its neutral button, the button these settings
	 * dialogs confirm with.
	 */
	private static void neutral() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
	}

	/**
	 * A switch counts as on only when its image resource is R.mipmap.on.
	 */
	private static boolean on(Activity a, int id) {
		return Jobs.image(a, id) == R.mipmap.on;
	}
}
