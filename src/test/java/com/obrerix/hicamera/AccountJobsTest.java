/*
 * Drives account and session flows through the real activities under Robolectric. It covers
 * logging in, registering, entering as a guest, third-party login, recovering and changing the
 * password, switching accounts, the launch sync of cameras with the account, the sound switch and
 * permission denials. Each test prepares through the shared Jobs helpers, opens a screen, taps
 * views by id and waits with Jobs.await for the asynchronous outcome. It then checks the shown
 * texts, toasts, dialogs and started activities, along with CameraPrefs and DBHelper. A
 * third-party user comes from the system property hicamera.sharesdk.user, as an id and a nickname
 * joined by a comma, and tearDown clears that property.
 */
package com.obrerix.hicamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.fendavex.camera.ICamera;
import com.fendavex.dbutils.DBHelper;
import com.obrerix.hicamera.activity.AppSettingActivity;
import com.obrerix.hicamera.activity.LoginActivity;
import com.obrerix.hicamera.activity.MediaListActivity;
import com.obrerix.hicamera.activity.RetrievePwdActivity;
import com.obrerix.hicamera.camera.CameraApplication;
import com.obrerix.hicamera.camera.CameraPrefs;
import com.obrerix.hicamera.utils.DeleteDeviceUtil;
import com.obrerix.hicamera.utils.MD5Utils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import sim.camera.SimCamera;
import sim.server.AccountServer;

/** Account and session jobs (A1-A9, H1-H3) through the screens, against the account server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	/**
	 * The application and its CameraPrefs singleton, taken afresh in setUp for each test.
	 */
	private CameraApplication app;
	private CameraPrefs prefs;

	@Before
	public void setUp() throws Exception {
		Jobs.freshInstall();
		Jobs.server();
		app = Jobs.app();
		prefs = CameraPrefs.getInstance(app);
		Jobs.grantPermissions();
		Jobs.bindStartService();
	}

	@After
	public void tearDown() {
		System.clearProperty("hicamera.sharesdk.user");
		Jobs.tearDown();
	}

	@Test
	public void a2WrongPasswordIsRefusedTheRightOneOpensMainWithTheAccountsCameras() throws Exception {
		// A new account with password secret, owning one camera named Hall.
		String email = Jobs.account("secret");
		Jobs.addToAccount(email, "secret", "Hall", Jobs.camera(), "admin", "admin");
		LoginActivity login = Jobs.open(LoginActivity.class, null);
		type(login, R.id.et_name, email);
		type(login, R.id.et_password, "wrong");
		Jobs.tap(login, R.id.btn_login);
		// A wrong password keeps the login screen open and shows the account_pwd_error toast.
		Jobs.awaitToast(R.string.account_pwd_error);

		type(login, R.id.et_password, "secret");
		Jobs.tap(login, R.id.btn_login);
		// The right password finishes the login screen and starts MainActivity, whose device list
		// then shows only the account's camera.
		Jobs.await(login::isFinishing);
		MainActivity main = (MainActivity) Jobs.next(login);
		Jobs.await(() -> shown(main, R.id.tv_deviceName).equals(List.of("Hall")));
		// An account login leaves login type 1, while a guest gets 0 (see the a4 tests).
		assertEquals(1, prefs.getLoginType());
		// no network change comes meanwhile: the sync's end starts the cameras
		Jobs.await(() -> shown(main, R.id.tv_device_status).equals(List.of(app.getString(R.string.online))));
	}

	@Test
	public void a3RegisterChecksBothPasswordsRefusesAnExistingAccountAndLogsANewOneIn() throws Exception {
		String taken = Jobs.account("first");
		LoginActivity login = Jobs.open(LoginActivity.class, null);
		// Tapping tv_login switches the screen to registration, which brings the second password
		// field into use.
		Jobs.tap(login, R.id.tv_login);
		type(login, R.id.et_name, "new" + System.nanoTime() + "@mail.test");
		type(login, R.id.et_password, "pw1");
		type(login, R.id.et_password1, "pw2");
		Jobs.tap(login, R.id.btn_login);
		// Differing passwords give password_err, and two empty ones give user_pwd_null.
		Jobs.awaitToast(R.string.password_err);
		type(login, R.id.et_password, "");
		type(login, R.id.et_password1, "");
		Jobs.tap(login, R.id.btn_login);
		Jobs.awaitToast(R.string.user_pwd_null);

		// The fresh address is kept from the field so it can be put back after trying the taken
		// one.
		String email = ((EditText) login.findViewById(R.id.et_name)).getText().toString();
		type(login, R.id.et_name, taken);
		type(login, R.id.et_password, "other");
		type(login, R.id.et_password1, "other");
		Jobs.tap(login, R.id.btn_login);
		// An address that is already registered gives account_exit, even with matching passwords.
		Jobs.awaitToast(R.string.account_exit);

		type(login, R.id.et_name, email);
		// Back on the fresh address, with both fields holding other, registration logs in at once:
		// the screen finishes into MainActivity and prefs hold the address.
		Jobs.tap(login, R.id.btn_login);
		Jobs.await(login::isFinishing);
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertEquals(email, prefs.getUserName());
		// The server now accepts the new account, since its login answer starts with 0.
		assertTrue(Jobs.login(email, "other").startsWith("0"));
	}

	@Test
	public void a3a5ARegistrationTheServerFailsIsAnErrorByMailAndByAThirdParty() throws Exception {
		String id = "fb" + System.nanoTime();
		// The third-party user is set up front, for the test's second half.
		System.setProperty("hicamera.sharesdk.user", id + ",Alice");
		LoginActivity login = Jobs.open(LoginActivity.class, null);
		Jobs.tap(login, R.id.tv_login);
		type(login, R.id.et_name, "new" + System.nanoTime() + "@mail.test");
		type(login, R.id.et_password, "pw");
		type(login, R.id.et_password1, "pw");
		// With the server failing, e-mail registration ends in the unknow_err toast and the
		// third-party button ends in an alert showing error_occurred.
		Jobs.serverFails(true);
		try {
			Jobs.tap(login, R.id.btn_login);
			Jobs.awaitToast(R.string.unknow_err);
			Jobs.tap(login, R.id.login_facebook);
			Jobs.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		} finally {
			// Reset in finally, so the server works again even when a wait fails.
			Jobs.serverFails(false);
		}
		assertEquals(app.getString(R.string.error_occurred), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Neither failure finishes the screen or moves the login type off STATE_INITIAL.
		assertFalse(login.isFinishing());
		assertEquals(CameraPrefs.STATE_INITIAL, prefs.getLoginType());
	}

	@Test
	public void a4ARememberedGuestPassesLoginAtOnceWithoutUnbindingWhatItNeverBound() throws Exception {
		// A guest remembered from an earlier session.
		prefs.setLoginType(0);
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).create();
		assertTrue(login.get().isFinishing()); // so Android goes on to onDestroy alone
		shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true); // as Android's for a connection never bound
		// destroy must not call unbindService: with the shadow set to throw, unbinding the
		// connection that was never bound would fail the test.
		login.destroy();
	}

	@Test
	public void a4AGuestKeepsThePhonesCamerasAndIsCalledGuest() throws Exception {
		// Porch is stored only on the phone, with no account behind it.
		Jobs.store("Porch", Jobs.camera(), "admin", "admin");
		LoginActivity login = Jobs.open(LoginActivity.class, null);
		// tv_enter enters as a guest and finishes the login screen straight away, with no wait.
		Jobs.tap(login, R.id.tv_enter);
		assertTrue(login.isFinishing());
		MainActivity main = (MainActivity) Jobs.next(login);
		Jobs.await(() -> shown(main, R.id.tv_deviceName).equals(List.of("Porch")));
		assertEquals(0, prefs.getLoginType());
		main.findViewById(R.id.layout_my).performClick();
		// The Mine tab names a guest with the youke string.
		assertEquals(app.getString(R.string.youke), ((TextView) main.findViewById(R.id.currentUser)).getText().toString());
	}

	@Test
	public void a6ForgotPasswordWantsAnEmailAddressAndAnswersForAKnownOne() throws Exception {
		String email = Jobs.account("secret");
		LoginActivity login = Jobs.open(LoginActivity.class, null);
		Jobs.tap(login, R.id.Login_Remember);
		RetrievePwdActivity retrieve = (RetrievePwdActivity) Jobs.next(login);
		// nobody has no e-mail form, so mail_format_incorrect is the latest toast straight after
		// the tap.
		type(retrieve, R.id.get_password, "nobody");
		Jobs.tap(retrieve, R.id.btn_send);
		assertEquals(app.getString(R.string.mail_format_incorrect), ShadowToast.getTextOfLatestToast());

		type(retrieve, R.id.get_password, email);
		Jobs.tap(retrieve, R.id.btn_send);
		// A known address is answered with a dialog titled retrieve_pwd_success, and confirming it
		// finishes the screen.
		Jobs.await(() -> ShadowDialog.getLatestDialog() != null);
		assertEquals(app.getString(R.string.retrieve_pwd_success), Jobs.dialogTitle());
		Jobs.confirm();
		assertTrue(retrieve.isFinishing());
	}

	@Test
	public void a1TheSplashStartsTheStoredCameras() throws Exception {
		ICamera camera = Jobs.store("Porch", Jobs.camera(), "admin", "admin");
		prefs.setLoginType(0);
		// With a stored camera and a guest login, Jobs.land ends on MainActivity and the camera
		// reaches status 2 without any tap.
		assertEquals(MainActivity.class, Jobs.land().get().getClass());
		Jobs.await(() -> camera.getStatus() == 2);
	}

	@Test
	public void a5AnUnknownThirdPartyUserIsRegisteredAndTheMineTabShowsTheNicknameAndVersion() throws Exception {
		String id = "fb" + System.nanoTime();
		System.setProperty("hicamera.sharesdk.user", id + ",Alice");
		LoginActivity login = Jobs.open(LoginActivity.class, null);
		// Outside the zh locale the screen shows the other_country_login_channel buttons.
		assertTrue(login.findViewById(R.id.other_country_login_channel).isShown());
		Jobs.tap(login, R.id.login_facebook);
		// The unknown id is registered and logged in, so the login screen finishes into
		// MainActivity.
		Jobs.await(login::isFinishing);
		MainActivity main = (MainActivity) Jobs.next(login);
		main.findViewById(R.id.layout_my).performClick();
		// The Mine tab shows the nickname taken from the property and the version 1.0.
		assertEquals("Alice", ((TextView) main.findViewById(R.id.currentUser)).getText().toString());
		assertEquals("1.0", ((TextView) main.findViewById(R.id.version)).getText().toString());
		assertTrue(prefs.loginThroughThirdParty());
		// The id is now an account on the server, and it logs in with the password the app stored
		// for it.
		assertTrue(Jobs.login(id, prefs.getPassword()).startsWith("0"));
	}

	@Test
	@Config(qualifiers = "zh")
	public void a5InChineseAQqUserIsRegisteredUnderTheUnionIdTheirTokenGets() throws Exception {
		String id = "qq" + System.nanoTime();
		System.setProperty("hicamera.sharesdk.user", id + ",Bob");
		LoginActivity login = Jobs.open(LoginActivity.class, null);
		// Under the zh qualifier the china_login_channel buttons show instead, and the id is
		// registered the same way.
		assertTrue(login.findViewById(R.id.china_login_channel).isShown());
		Jobs.tap(login, R.id.login_qq);
		Jobs.await(login::isFinishing);
		assertTrue(Jobs.login(id, prefs.getPassword()).startsWith("0"));
	}

	@Test
	public void a7ChangePasswordRefusesAWrongOldOneThenLogsInAgainWithTheNewOne() throws Exception {
		// An account with password old, already logged in on the phone.
		Jobs.storeLogin(Jobs.account("old"), "old");
		MainActivity main = Jobs.open(MainActivity.class, null);
		main.findViewById(R.id.layout_my).performClick();
		// ll_item1 on the Mine tab opens the settings, and rl_pwd there opens the password screen.
		main.findViewById(R.id.ll_item1).performClick();
		Activity settings = Jobs.next(main);
		Jobs.tap(settings, R.id.rl_pwd);
		UserSettingActivity user = (UserSettingActivity) Jobs.next(settings);
		type(user, R.id.et, "bad");
		type(user, R.id.et1, "new");
		type(user, R.id.et2, "new");
		Jobs.tap(user, R.id.btn_save);
		// A wrong old password gives account_pwd_error. Before the retry only the old-password
		// field changes, and et1 and et2 keep new.
		Jobs.awaitToast(R.string.account_pwd_error);
		type(user, R.id.et, "old");
		Jobs.tap(user, R.id.btn_save);
		Jobs.awaitToast(R.string.reset_pwd_success);
		// After reset_pwd_success, the prefs hold the new password.
		assertEquals("new", prefs.getPassword());
		Jobs.await(user::isFinishing);
		assertEquals(app.getString(R.string.login_again), ShadowToast.getTextOfLatestToast());
		// The screen finishes with the login_again toast and starts LoginActivity, which logs in
		// by itself with the stored new password and opens MainActivity.
		LoginActivity login = (LoginActivity) Jobs.next(user);
		Jobs.await(login::isFinishing);
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void a8SwitchAccountStopsAndRemovesThePhonesCamerasAndOpensLogin() throws Exception {
		ICamera camera = Jobs.store("Porch", Jobs.camera(), "admin", "admin");
		// A guest on the Home Wi-Fi, whose stored camera must first reach status 2.
		prefs.setLoginType(0);
		Jobs.network(ConnectivityManager.TYPE_WIFI, "Home");
		MainActivity main = Jobs.open(MainActivity.class, null);
		Jobs.await(() -> camera.getStatus() == 2);
		main.findViewById(R.id.layout_my).performClick();
		main.findViewById(R.id.ll_item1).performClick();
		// The settings screen is opened from the very intent MainActivity started, so its result
		// can be matched to that intent below.
		Intent started = shadowOf(main).getNextStartedActivity();
		Activity settings = Jobs.open(AppSettingActivity.class, started);
		settings.findViewById(R.id.rl_switchUser).performClick();
		// Confirming the switch finishes the settings screen with a result code.
		Jobs.confirm();
		assertTrue(settings.isFinishing());
		// The result is handed back by hand because the two screens were built separately, and
		// MainActivity then carries out the switch.
		shadowOf(main).receiveResult(started, shadowOf(settings).getResultCode(), null);

		// The switch disconnects the camera, empties the app's list and the database, resets the
		// login type and leaves for LoginActivity.
		assertFalse(camera.isConnected());
		assertEquals(0, app.getCameraList().count());
		assertTrue(DBHelper.getAllCameras(app).isEmpty());
		assertEquals(CameraPrefs.STATE_INITIAL, prefs.getLoginType());
		assertTrue(main.isFinishing());
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void a9TheLaunchSyncAddsTheAccountsNewCameraAndDropsOneGoneFromIt() throws Exception {
		String email = Jobs.account("secret");
		// The account holds Hall, while the phone stores Attic, which the account lacks.
		SimCamera added = Jobs.camera();
		Jobs.addToAccount(email, "secret", "Hall", added, "admin", "admin");
		Jobs.store("Attic", Jobs.camera(), "admin", "admin");
		Jobs.storeLogin(email, "secret");
		Activity main = Jobs.land().get();
		// After the launch sync only Hall is listed, in the device tab, the app's camera list and
		// the database alike.
		Jobs.await(() -> shown(main, R.id.tv_deviceName).equals(List.of("Hall")));
		assertEquals(List.of(added.getDid()), app.getCameraList().getAllDID());
		assertEquals(1, DBHelper.getAllCameras(app).size());
		// The synced camera is then started and shown online.
		Jobs.await(() -> shown(main, R.id.tv_device_status).equals(List.of(app.getString(R.string.online))));
	}

	/** A9's removal of cameras gone from the account, cancelled at once: the one under way is removed whole, then it ends. */
	@Test
	public void aCancelledRemovalFinishesTheCameraUnderWayAndEnds() throws Exception {
		ICamera first = Jobs.store("Attic", Jobs.camera(), "admin", "admin");
		ICamera second = Jobs.store("Cellar", Jobs.camera(), "admin", "admin");
		// Written from the util's listener and polled by the test, so both are thread-safe types.
		List<String> removed = new CopyOnWriteArrayList<>();
		AtomicBoolean finished = new AtomicBoolean();
		DeleteDeviceUtil util = DeleteDeviceUtil.getInstance(app);
		util.deleteCameras(new ArrayList<>(List.of(first, second)), new DeleteDeviceUtil.DeleteDeviceStateListener() {
			@Override
			public void onDeviceDeleteSuccess(String did) {
				removed.add(did);
			}

			@Override
			public void onDeviceDeleteFinished() {
				finished.set(true);
			}
		});
		util.cancelDelete();
		Jobs.await(finished::get);
		// Only the first camera's id is reported, and one camera row is left in the database.
		assertEquals(List.of(first.getID()), removed);
		assertEquals(1, DBHelper.getAllCameras(app).size());
	}

	@Test
	public void aSyncAnswerBeforeTheTabsHaveTheirViewsStillStartsTheAccountsNewCamera() throws Exception {
		String email = Jobs.account("secret");
		Jobs.addToAccount(email, "secret", "Hall", Jobs.camera(), "admin", "admin");
		Jobs.storeLogin(email, "secret");
		// Created, started and resumed but not yet visible, so the pager has no tab views when the
		// sync answers.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create().start().resume();
		// The camera is still added and reaches status 2.
		Jobs.await(() -> app.getCameraList().count() == 1 && app.getCameraList().getCamera(0).getStatus() == 2);
		main.visible(); // the pager lays its tabs out only now
		// Once the tabs exist, the camera's row shows it online.
		Jobs.await(() -> shown(main.get(), R.id.tv_device_status).equals(List.of(app.getString(R.string.online))));
	}

	/** The sync's answer holds a camera entry the app can't read (its share no number): the cameras start all the same. */
	@Test
	public void aSyncAnswerWithAnUnreadableCameraStillStartsTheCameras() throws Exception {
		SimCamera device = Jobs.camera();
		File state = File.createTempFile("accounts", ".txt");
		// A U line gives the account with its password as MD5Utils.md5Password makes it. A D line
		// gives the camera, its name and credentials, with x in place of the share number.
		Files.write(state.toPath(), List.of("U\ta@b.c\t" + MD5Utils.md5Password("pw"), "D\ta@b.c\t" + device.getDid() + "\tHall\tadmin\tadmin\tx"));
		AccountServer server = new AccountServer(0, state); // an account server that answers with that entry
		server.start();
		try {
			// The app's shared request queue is stopped and replaced by one whose HurlStack
			// rewrites each URL from the configured hicamera.server base to this server's base, so
			// the app's requests reach it.
			CameraApplication.getHttpQueues().stop();
			CameraApplication.queues = Volley.newRequestQueue(app,
					new HurlStack(url -> url.replace(System.getProperty("hicamera.server"), server.getBase())));
			Jobs.storeLogin("a@b.c", "pw");
			Jobs.open(MainActivity.class, null);
			// After logging in as that account, the camera is still listed and reaches status 2
			// despite the bad entry.
			Jobs.await(() -> app.getCameraList().count() == 1 && app.getCameraList().getCamera(0).getStatus() == 2);
		} finally {
			// The server is stopped and the file deleted in finally, even when the wait fails.
			server.stop();
			state.delete();
		}
	}

	@Test
	public void aRefusedStoredLoginSaysSoAndLeadsToLogin() throws Exception {
		// The stored password no longer matches the account's.
		Jobs.storeLogin(Jobs.account("secret"), "changed elsewhere");
		Activity main = Jobs.land().get();
		Jobs.await(() -> ShadowDialog.getLatestDialog() != null);
		// The launch login fails with a dialog titled account_pwd_error, and confirming it
		// finishes MainActivity into LoginActivity.
		assertEquals(app.getString(R.string.account_pwd_error), Jobs.dialogTitle());
		Jobs.confirm();
		assertTrue(main.isFinishing());
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void h1TheSoundSwitchOnTheMineTabSilencesTheAppsSounds() throws Exception {
		prefs.setLoginType(0);
		MainActivity main = Jobs.open(MainActivity.class, null);
		main.findViewById(R.id.layout_my).performClick();
		ImageView toggle = main.findViewById(R.id.img_sound_switch);
		// The app's SoundPool is read from the static field soundPool by reflection, so its shadow
		// can report which sounds played.
		ShadowSoundPool sounds = shadowOf((SoundPool) ReflectionHelpers.getStaticField(CameraApplication.class, "soundPool"));

		toggle.performClick(); // its click sound, then silence
		assertTrue(sounds.wasResourcePlayed(R.raw.btn_click_sound));
		// The first tap plays the click and then turns sound off, showing the off icon.
		assertFalse(prefs.isSoundOn());
		assertEquals(R.mipmap.off, Jobs.res(toggle.getDrawable()));
		// Cleared so only the sounds that follow count.
		sounds.clearPlayed();
		CameraApplication.playSnapSound();
		toggle.performClick();
		// While sound is off, neither the snap sound nor the second tap's click plays, even though
		// that tap turns sound back on.
		assertFalse(sounds.wasResourcePlayed(R.raw.snap_sound) || sounds.wasResourcePlayed(R.raw.btn_click_sound));
		assertTrue(prefs.isSoundOn());
		CameraApplication.playRecordSound();
		// With sound on again, the record sound plays.
		assertTrue(sounds.wasResourcePlayed(R.raw.video_record_sound));
	}

	@Test
	public void h3TheMainScreenAsksForPermissionsAndADenialLeadsToTheAppsSettings() throws Exception {
		String[] asked = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};
		shadowOf(app).denyPermissions(asked);
		Jobs.bridgeService();
		prefs.setLoginType(0);
		// The count of looping timers before the screen opens, to compare with at the end.
		long looping = Jobs.loopingTimers();
		MainActivity main = Jobs.open(MainActivity.class, null);

		Activity bridge = Jobs.bridge();
		ShadowActivity.PermissionsRequest request = shadowOf(bridge).getLastRequestedPermission();
		// The bridge asked for at least the two denied permissions.
		assertTrue(Arrays.asList(request.requestedPermissions).containsAll(Arrays.asList(asked)));
		Jobs.deny(bridge);

		// the dialog shows a moment after the denial
		Jobs.awaitDialog();
		assertEquals(app.getString(R.string.setting_tips), Jobs.dialogTitle());
		Jobs.confirm();
		// Confirming setting_tips opens the app's details page in the system settings, addressed
		// by package: and this package's name.
		Intent settings = shadowOf(main).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:" + app.getPackageName(), settings.getDataString());

		// the Mine tab's media row asks for storage, and its denial's dialog leads to the settings too
		shadowOf(app).clearNextStartedActivities();
		Jobs.tap(main, R.id.layout_my);
		Jobs.tap(main, R.id.ll_item5);
		Jobs.deny(Jobs.bridge());
		Jobs.awaitDialog();
		Jobs.confirm();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
		assertEquals(looping, Jobs.loopingTimers()); // no thread of a dialog's is left behind
	}

	@Test
	public void h3TheMediaListsStorageDenialDialogLeavesNoThreadBehind() throws Exception {
		// Only storage is denied here, for the media list screen on its own.
		shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Jobs.bridgeService();
		long looping = Jobs.loopingTimers();
		Jobs.open(MediaListActivity.class, new Intent());
		Jobs.deny(Jobs.bridge());
		Jobs.awaitDialog();
		ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.cancel_button).performClick();
		// After the denial dialog is dismissed with its cancel button, the looping timer count is
		// back where it was.
		assertEquals(looping, Jobs.loopingTimers());
	}

	/**
	 * Sets the field's text directly, with no key events.
	 */
	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/** What the device tab's rows show in this text view (tv_deviceName: the camera names). */
	private static List<String> shown(Activity main, int text) {
		// The RecyclerView's children are only the rows it has laid out, so a list not yet laid
		// out reads as empty.
		RecyclerView list = main.findViewById(R.id.lv_shebei);
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			texts.add(((TextView) list.getChildAt(i).findViewById(text)).getText().toString());
		}
		return texts;
	}
}
