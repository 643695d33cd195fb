/*
 * Drives adding a camera through the app's add screens under Robolectric. It covers the chooser's
 * permission and location checks, sound pairing, setup over the camera's hotspot, shared QR codes,
 * direct mode, search, and pairings finished on the main screen. Each test starts on the Home
 * Wi-Fi with location on and a local login, and uses SimCamera devices whose security code is
 * SECURITY. It checks the app's camera list, CameraPrefs, and the account's devices as the
 * server's login answer lists them. Every screen opened through open is kept in screens and taken
 * down after the test, and Pairing's device is cleared.
 */
package com.obrerix.hicamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fendavex.camera.EVCamera;
import com.fendavex.camera.ICamera;
import com.obrerix.hicamera.activity.DirectModeActivity;
import com.obrerix.hicamera.activity.SearchActivity;
import com.obrerix.hicamera.activity.SettingWifiActivity;
import com.obrerix.hicamera.camera.CameraPrefs;

import java.io.IOException;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import sim.camera.Hotspot;
import sim.camera.Pairing;
import sim.camera.SimCamera;

/** Adding a camera (B1-B6) through the add screens, with the camera and account server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AddCameraJobsTest {
	/**
	 * Every camera made by camera() carries this code, and a camera paired by search code gets a
	 * user that ends with it.
	 */
	private static final String SECURITY = "SECURITYCODE015";
	/**
	 * The seed for code(), taken from the clock so runs differ, and raised by one for each code.
	 */
	private static int next = (int) (System.nanoTime() % 10000);
	/**
	 * Controllers of the screens opened through open, paused, stopped and destroyed in tearDown.
	 */
	private final List<ActivityController<?>> screens = new ArrayList<>();
	private CameraPrefs prefs;

	@Before
	public void setUp() throws Exception {
		Jobs.freshInstall();
		Jobs.server();
		Jobs.grantPermissions();
		prefs = CameraPrefs.getInstance(Jobs.app());
		prefs.setLoginType(CameraPrefs.STATE_LOCAL);
		location(true);
		Jobs.network(ConnectivityManager.TYPE_WIFI, "Home");
		Jobs.bindStartService();
	}

	@After
	public void tearDown() {
		Pairing.setDevice(null);
		Jobs.tearDown();
		for (ActivityController<?> c : screens) {
			// Each opened screen is taken down fully so none outlives its test.
			c.pause().stop().destroy();
		}
	}

	@Test
	public void theChooserAsksForLocationAndOpensEachWayToAdd() throws Exception {
		shadowOf(Jobs.app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// With location denied, btn_adddevice on the main screen starts AddDeviceActivity, which
		// is then opened from that very intent.
		MainActivity main = open(MainActivity.class, null).get();
		main.findViewById(R.id.btn_adddevice).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(AddDeviceActivity.class.getName(), started.getComponent().getClassName());
		ActivityController<AddDeviceActivity> controller = open(AddDeviceActivity.class, started);
		AddDeviceActivity add = controller.get();

		// without the location permission a way to add asks the permission library for it first; the library binds
		// its bridge from a thread of its own, as for the main screen's and this screen's requests at their start
		String bridge = add.getPackageName() + ".andpermission.bridge";
		Jobs.await(() -> shadowOf(Jobs.app()).getAllStartedServices().stream().filter(s -> bridge.equals(s.getAction())).count() >= 2);
		shadowOf(Jobs.app()).clearStartedServices();
		Jobs.tap(add, R.id.btn2);
		// No screen opens; instead the permission library's bridge service is started to ask for
		// location.
		assertNull(shadowOf(add).getNextStartedActivity());
		Jobs.await(() -> shadowOf(Jobs.app()).peekNextStartedService() != null);
		assertEquals(bridge, shadowOf(Jobs.app()).getNextStartedService().getAction());
		Jobs.grantPermissions();
		// Permission is granted but location is off, so btn2 shows unable_access_wifi, and
		// confirming it opens the location settings.
		location(false);
		Jobs.tap(add, R.id.btn2);
		assertEquals(add.getString(R.string.unable_access_wifi), Jobs.dialogTitle());
		Jobs.confirm();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(add).getNextStartedActivity().getAction());
		location(true);
		Jobs.tap(add, R.id.btn2);
		// With location on again, btn2 opens WifiQRCodeActivity.
		assertEquals(WifiQRCodeActivity.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());

		// the hotspot setup wants the camera's Wi-Fi: the phone joins it in the settings and comes back
		Jobs.tap(add, R.id.btn6);
		assertEquals(add.getString(R.string.direct_connect_info), Jobs.dialogText(R.id.content_text));
		Jobs.confirm();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(add).getNextStartedActivity().getAction());
		// The phone now sits on a camera hotspot's network. Pausing and resuming the chooser
		// mimics coming back from the settings, and the chooser then opens SettingWifiActivity.
		Jobs.network(ConnectivityManager.TYPE_WIFI, "JHCamera-0001");
		controller.pause().resume();
		assertEquals(SettingWifiActivity.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());
		Jobs.tap(add, R.id.btn5);
		// btn5 opens DirectModeActivity.
		assertEquals(DirectModeActivity.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aDeniedLocationsDialogClosesTheChooserAndLeavesNoThreadBehind() throws Exception {
		shadowOf(Jobs.app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Jobs.bridgeService();
		long looping = Jobs.loopingTimers();
		AddDeviceActivity add = open(AddDeviceActivity.class, null).get();
		// The chooser asks for location as it starts, and the test denies that request on the
		// bridge.
		Jobs.deny(Jobs.bridge());
		Jobs.awaitDialog();
		ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.cancel_button).performClick();
		// Cancelling the denial dialog finishes the chooser and leaves the looping timer count
		// where it was.
		assertTrue(add.isFinishing());
		assertEquals(looping, Jobs.loopingTimers());
	}

	@Test
	public void soundPairingRefusesAnEmptySsidThenAddsTheCameraThatHeardItToANewAccount() throws Exception {
		SimCamera device = camera();
		account(); // with no cameras yet
		ActivityController<MainActivity> main = Jobs.land();
		screens.add(main);
		// MainActivity is paused while the pairing screens are in front.
		main.pause();
		String code = code();
		prefs.setSearchCode(code);
		Pairing.setDevice(device);
		WifiQRCodeActivity screen = open(WifiQRCodeActivity.class, null).get();
		EditText ssid = screen.findViewById(R.id.tv_wifiN);
		// The SSID field starts with the phone's current network.
		assertEquals("Home", ssid.getText().toString());
		ssid.setText("");
		screen.findViewById(R.id.btn_go).performClick();
		// With an empty SSID nothing starts, and the rl panel stays hidden.
		assertEquals(View.GONE, screen.findViewById(R.id.rl).getVisibility());

		ssid.setText("Home");
		((EditText) screen.findViewById(R.id.et_wifiP)).setText("secret");
		screen.findViewById(R.id.btn_go).performClick();
		Jobs.await(screen::isFinishing);
		// Success sets AddDeviceActivity.flag to 1 and clears the search code.
		assertEquals(1, AddDeviceActivity.flag);
		assertNull(prefs.getSearchCode());
		ICamera camera = Jobs.app().getCameraList().getCamera(device.getDid());
		// The camera's user is the search code followed by the security code, so a code of abcde
		// gives abcdeSECURITYCODE015.
		assertEquals(code + SECURITY, camera.getUser());
		main.resume(); // back on the device tab, the app starts it
		RecyclerView list = main.get().findViewById(R.id.lv_shebei);
		Jobs.await(() -> Jobs.text(Jobs.row(list, 0), R.id.tv_device_status).equals(main.get().getString(R.string.online)));
	}

	@Test
	public void hotspotSetupSendsTheChosenNetworkAndAddsTheCameraToTheAccount() throws Exception {
		String email = account();
		// The camera sees two networks, and Home is listed first.
		SimCamera device = camera().addWifi("Home", 3, 90).addWifi("Office", 0, 40);
		Pairing.setDevice(device);
		// The Hotspot serves the camera's side of the setup and keeps the last Wi-Fi settings sent
		// to it.
		Hotspot hotspot = new Hotspot(device.getWifiList());
		hotspot.start();
		try {
			SettingWifiActivity screen = firstNetworkChosen(device);
			assertEquals("Home", ((EditText) screen.findViewById(R.id.tvName)).getText().toString());
			screen.findViewById(R.id.btn_next).performClick();
			// Without a password the setup refuses with user_pwd_null.
			assertEquals(screen.getString(R.string.user_pwd_null), ShadowToast.getTextOfLatestToast());

			((EditText) screen.findViewById(R.id.editPwd)).setText("secret");
			screen.findViewById(R.id.btn_next).performClick();
			Jobs.await(screen::isFinishing);
			// The request sent to the camera carries the chosen SSID and password.
			assertTrue(hotspot.lastSetWifi(), hotspot.lastSetWifi().contains("&nSecurity=4&ssid=Home&wpa_psk=secret&"));
			// The account gets the camera as its own, with share 0, and the app's camera user ends
			// with the security code.
			assertTrue(devicesOf(email).contains("{\"uuid\":\"" + device.getDid() + "\""));
			assertTrue(devicesOf(email).contains("\"share\":\"0\""));
			assertTrue(Jobs.app().getCameraList().getCamera(device.getDid()).getUser().endsWith(SECURITY));
		} finally {
			hotspot.stop();
		}
	}

	@Test
	public void hotspotSetupSaysSoWhenTheServerFailsToAddTheCamera() throws Exception {
		account();
		SimCamera device = camera().addWifi("Home", 3, 90);
		Pairing.setDevice(device);
		Hotspot hotspot = new Hotspot(device.getWifiList());
		hotspot.start();
		try {
			SettingWifiActivity screen = firstNetworkChosen(device);
			((EditText) screen.findViewById(R.id.editPwd)).setText("secret");
			Jobs.serverFails(true);
			screen.findViewById(R.id.btn_next).performClick();
			// With the server failing the add, the screen stays open with add_device_failed and
			// the app lists no camera.
			Jobs.awaitToast(R.string.add_device_failed);
			assertFalse(screen.isFinishing());
			assertNull(Jobs.app().getCameraList().getCamera(device.getDid()));
		} finally {
			// Both are undone in finally, even if a wait fails.
			Jobs.serverFails(false);
			hotspot.stop();
		}
	}

	/** On the camera's hotspot, the setup screen once it lists every network the camera sees, the first chosen. */
	private SettingWifiActivity firstNetworkChosen(SimCamera device) throws Exception {
		Jobs.network(ConnectivityManager.TYPE_WIFI, "JHCamera-0001");
		SettingWifiActivity screen = open(SettingWifiActivity.class, null).get();
		ListView networks = screen.findViewById(R.id.wifi_listview);
		// Waits until the list holds one row per network the camera reports, so the click below
		// lands on a real row.
		Jobs.await(() -> networks.getAdapter() != null && networks.getAdapter().getCount() == device.getWifiList().size());
		shadowOf(networks).performItemClick(0);
		return screen;
	}

	@Test
	public void aSharedCamerasCodeJoinsTheAccountAsSharedAndOldOrMalformedCodesAreRefused() throws Exception {
		String email = account();
		SimCamera device = camera();
		AddDeviceActivity add = open(AddDeviceActivity.class, null).get();
		long now = System.currentTimeMillis() / 1000;
		// The camera id, the name Porch, two more fields and the security code, with the time in
		// seconds appended below.
		String shared = device.getDid() + ";Porch;abcde;admin;" + SECURITY + ";";
		// A code 601 seconds old is refused with qr_err_1, and a time of x is refused with
		// qr_err_2.
		scanned(add, shared + (now - 601));
		assertEquals(add.getString(R.string.qr_err_1), Jobs.dialogTitle());
		scanned(add, shared + "x");
		assertEquals(add.getString(R.string.qr_err_2), Jobs.dialogTitle());

		// A current code finishes the chooser and adds the camera to the account as Porch with
		// share 1, and prefs mark it shared.
		scanned(add, shared + now);
		Jobs.await(add::isFinishing);
		assertTrue(devicesOf(email).contains("{\"uuid\":\"" + device.getDid() + "\",\"name\":\"Porch\""));
		assertTrue(devicesOf(email).contains("\"share\":\"1\""));
		assertEquals(1, prefs.getDeviceSharedProperty(device.getDid()));
	}

	/** The server's own failure (-1, which holds a 1) adds no camera: a pending pairing, a shared code, sound pairing. */
	@Test
	public void theServersFailureToAddTheCameraAddsItNowhere() throws Exception {
		account();
		// device is paired by sound and shared is scanned, and neither may end up in the app's
		// list.
		SimCamera device = camera(), shared = camera();
		String code = code();
		prefs.setSearchCode(code);
		Pairing.setDevice(device);
		Pairing.hear("S:Home;P:secret;C:" + code + ";"); // its pairing record is on the server
		Jobs.serverFails(true);
		try {
			// Opening MainActivity tries to finish the pending pairing and reports
			// add_device_failed.
			open(MainActivity.class, null);
			Jobs.awaitToast(R.string.add_device_failed);

			// Robolectric's shown toasts are cleared, so the toast awaited next comes from the
			// following step.
			ShadowToast.reset();
			AddDeviceActivity add = open(AddDeviceActivity.class, null).get();
			scanned(add, shared.getDid() + ";Porch;abcde;admin;" + SECURITY + ";" + System.currentTimeMillis() / 1000);
			Jobs.awaitToast(R.string.add_device_failed);
			// A failed add leaves the chooser open.
			assertFalse(add.isFinishing());

			ShadowToast.reset();
			// The code is set again before the sound pairing screen opens.
			prefs.setSearchCode(code);
			WifiQRCodeActivity screen = open(WifiQRCodeActivity.class, null).get();
			((EditText) screen.findViewById(R.id.et_wifiP)).setText("secret");
			screen.findViewById(R.id.btn_go).performClick();
			Jobs.awaitToast(R.string.add_device_failed);
			assertFalse(screen.isFinishing());
			assertNull(Jobs.app().getCameraList().getCamera(device.getDid()));
			assertNull(Jobs.app().getCameraList().getCamera(shared.getDid()));
		} finally {
			Jobs.serverFails(false);
		}
	}

	@Test
	@Config(shadows = Jobs.RealSleep.class)
	public void directModeFindsTheCameraOnItsHotspotAndShowsItsVideo() throws Exception {
		SimCamera device = camera();
		Jobs.network(ConnectivityManager.TYPE_WIFI, "JHCamera-0001");
		DirectModeActivity screen = open(DirectModeActivity.class, null).get();
		// A yuv_width equal to the camera's frame width shows the screen has taken the camera's
		// frame size.
		Jobs.await(() -> (int) ReflectionHelpers.getField(screen, "yuv_width") == device.frameSize()[0]);
		// The name shown is characters 4 to 9 of the camera id.
		assertEquals(device.getDid().substring(4, 10), ((TextView) screen.findViewById(R.id.tv_name)).getText().toString());
	}

	@Test
	@Config(shadows = Jobs.RealSleep.class)
	public void aSearchFindingTheCameraInUseByFourPhonesSaysSoOnTheScreensThread() throws Exception {
		SimCamera device = camera();
		List<ICamera> phones = new ArrayList<>();
		try {
			// Four other clients connect to the same camera id before the search starts.
			for (int i = 0; i < 4; i++) {
				phones.add(EVCamera.Create("Other", device.getDid(), "admin", "admin"));
				phones.get(i).Start();
			}
			Jobs.await(() -> phones.stream().allMatch(ICamera::isConnected));
			open(SearchActivity.class, null);
			Jobs.awaitDialog();
			assertEquals(Jobs.app().getString(R.string.connect_by_other_device), Jobs.dialogTitle());
			// The dialog's window runs on the main looper, so it was shown on the screen's thread.
			assertEquals(Looper.getMainLooper(), ShadowDialog.getLatestDialog().getWindow().getDecorView().getHandler().getLooper());
		} finally {
			for (ICamera phone : phones) {
				// Stopped in finally so their connections don't outlive the test.
				phone.Stop();
			}
		}
	}

	@Test
	public void aPendingPairingIsFinishedWhenTheMainScreenResumes() throws Exception {
		SimCamera device = camera();
		String code = code();
		prefs.setSearchCode(code);
		Pairing.setDevice(device);
		Pairing.hear("S:Home;P:secret;C:" + code + ";"); // heard while the app was away
		MainActivity main = open(MainActivity.class, null).get();
		RecyclerView list = main.findViewById(R.id.lv_shebei);
		// The main screen finishes the pairing by itself: one row appears, the user is the code
		// plus the security code, and the search code is cleared.
		Jobs.await(() -> list.getAdapter().getItemCount() == 1);
		assertEquals(code + SECURITY, Jobs.app().getCameraList().getCamera(device.getDid()).getUser());
		assertNull(prefs.getSearchCode());
	}

	private <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
		// setup() takes the screen through create, start, resume and visible, and keeping the
		// controller lets tearDown end it.
		ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
		screens.add(c);
		return c;
	}

	private static SimCamera camera() {
		return Jobs.camera().setSecurityCode(SECURITY);
	}

	/** A search code of five letters, new for each test. */
	private static String code() {
		StringBuilder s = new StringBuilder();
		// Writes next plus 100000 in base 26, lowest digit first, as letters. For example, next
		// 1234 gives 101234, which yields q (16), t (19), t (19), f (5) and a (0), so the code is
		// qttfa.
		for (int n = next++ + 100000, i = 0; i < 5; i++, n /= 26) {
			s.append((char) ('a' + n % 26));
		}
		return s.toString();
	}

	/** A new account on the server, logged in on the phone. */
	private static String account() throws IOException {
		// The password pw matches the one devicesOf logs in with.
		String email = Jobs.account("pw");
		Jobs.storeLogin(email, "pw");
		return email;
	}

	private static String devicesOf(String email) throws IOException {
		// The server's login answer, which lists the account's devices as JSON.
		return Jobs.login(email, "pw");
	}

	private static void location(boolean on) {
		// Writes the secure LOCATION_MODE setting, high accuracy for on and off otherwise.
		Settings.Secure.putInt(Jobs.app().getContentResolver(), Settings.Secure.LOCATION_MODE,
				on ? Settings.Secure.LOCATION_MODE_HIGH_ACCURACY : Settings.Secure.LOCATION_MODE_OFF);
	}

	private static void scanned(AddDeviceActivity add, String code) {
		// Delivers a scan straight to onActivityResult, as a scanner returning RESULT_OK with the
		// text under result would.
		add.onActivityResult(0xc0de, Activity.RESULT_OK, new Intent().putExtra("result", code));
	}
}
