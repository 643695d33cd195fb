package com.obrerix.hicamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendavex.camera.ICamera;
import com.fendavex.dbutils.DBHelper;
import com.fendavex.listener.IRespondListener;
import com.obrerix.hicamera.camera.CameraApplication;
import com.obrerix.hicamera.camera.CameraPrefs;
import com.obrerix.hicamera.service.CameraStartService;
import com.obrerix.hicamera.utils.DeleteDeviceUtil;
import com.obrerix.hicamera.utils.MD5Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import sim.camera.SimCamera;
import sim.server.AccountServer;

/**
 * What the job tests share: the account server stand-in at the address the app is given
 * (surefire sets hicamera.server), camera stand-ins with valid IDs, the phone around the app
 * (network, launcher, taps) and waiting for the app.
 */
final class Jobs {
	private static int next = (int) (System.nanoTime() % 400000) + 100000;
	/** The stand-ins camera() started and tearDown() has not stopped yet. */
	private static final List<SimCamera> devices = new ArrayList<>();

	private Jobs() {
	}

	/**
	 * SystemClock.sleep as on a phone: the calling thread waits that long in real time, and on the
	 * main thread the clock moves with it. Robolectric's own only moves its shared clock, so the
	 * app's polling loops on worker threads (a pause while the camera answers) would run the SDK's
	 * reply timeouts out at once and let no other thread on. Use with @Config(shadows = Jobs.RealSleep.class).
	 */
	@Implements(value = SystemClock.class, isInAndroidSdk = false)
	public static class RealSleep extends ShadowPausedSystemClock {
		@Implementation
		protected static void sleep(long ms) {
			try {
				Thread.sleep(ms);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			if (Looper.myLooper() == Looper.getMainLooper()) {
				ShadowPausedSystemClock.sleep(ms);
			}
		}
	}

	static CameraApplication app() {
		return (CameraApplication) RuntimeEnvironment.getApplication();
	}

	/**
	 * A new install as far as the app's singletons and statics go: they outlive a test's
	 * application, so what an earlier test stored in them is forgotten.
	 */
	static void freshInstall() {
		CameraPrefs.getInstance(app()).prefs.edit().clear().commit();
		ReflectionHelpers.setStaticField(DeleteDeviceUtil.class, "instance", null);
		AddDeviceActivity.flag = 0; // no add screen has finished yet
		CameraApplication.isDirectMode = false;
	}

	/** After a test: stops the app's cameras and the stand-ins camera() started, and leaves a fresh install. */
	static void tearDown() {
		for (ICamera c : new ArrayList<>(app().getCameraList().getAllCamera())) {
			c.Stop();
		}
		for (ICamera c : new ArrayList<>(app().getDirectModeCameraList().getAllCamera())) {
			c.Stop();
		}
		for (SimCamera d : devices) {
			d.stop();
		}
		devices.clear();
		freshInstall();
	}

	/** Makes sure the account server stand-in answers at hicamera.server (one per test JVM). */
	static void server() throws IOException {
		URL base = new URL(System.getProperty("hicamera.server"));
		try {
			File state = serverState();
			state.delete();
			new AccountServer(base.getPort(), state).start();
		} catch (BindException alreadyRunning) {
			// started by an earlier test (another sandbox of this JVM)
		}
	}

	private static File serverState() throws IOException {
		return new File(System.getProperty("java.io.tmpdir"), "accounts-" + new URL(System.getProperty("hicamera.server")).getPort() + ".txt");
	}

	/** Makes the account server stand-in fail (its state can't be saved, so it answers -1) or work again. */
	static void serverFails(boolean fails) throws IOException {
		File state = serverState();
		if (fails) {
			state.delete();
			new File(state, "busy").mkdirs();
		} else {
			new File(state, "busy").delete();
			state.delete();
		}
	}

	/** A form post to the account server, as the app sends it: the reply's body. */
	static String post(String... fields) throws IOException {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < fields.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(fields[i]).append('=')
					.append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		}
		HttpURLConnection http = (HttpURLConnection) new URL(CameraApplication.host).openConnection();
		http.setDoOutput(true);
		try (OutputStream out = http.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = http.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** A new account on the server with this password: its e-mail address. */
	static String account(String password) throws IOException {
		String email = "u" + System.nanoTime() + "@mail.test";
		assertEquals("1", post("function", "register", "email", email, "password", MD5Utils.md5Password(password)));
		return email;
	}

	/** The camera added to the account (not shared), under its name and the user the phone logs in to it with. */
	static void addToAccount(String email, String password, String name, SimCamera device, String user, String pwd)
			throws IOException {
		assertEquals("1", post("function", "adddevice", "email", email, "password", MD5Utils.md5Password(password),
				"name", name, "uuid", device.getDid(), "keyNum", user, "devicepassword", pwd, "share", "0"));
	}

	/** The server's answer to a log in (its list of the account's cameras). */
	static String login(String email, String password) throws IOException {
		return post("function", "login", "email", email, "password", MD5Utils.md5Password(password));
	}

	/** An account login stored on the phone, as a log in leaves it. */
	static void storeLogin(String email, String password) {
		CameraPrefs prefs = CameraPrefs.getInstance(app());
		prefs.setUserName(email);
		prefs.setPassword(password);
		prefs.setLoginType(CameraPrefs.STATE_SERVICE);
	}

	/**
	 * A new camera stand-in, on line, with an ID the app accepts; the P2P layer is up as after the
	 * splash. tearDown() stops it.
	 */
	static SimCamera camera() {
		app().InitP2P();
		SimCamera device = new SimCamera("JOBS" + next++ + "ABCDE").start();
		devices.add(device);
		return device;
	}

	/** Stores the camera on the phone as the add screens do, and returns the app's camera for it. */
	static ICamera store(String name, SimCamera device, String user, String pwd) {
		DBHelper.addCamera(app(), name, device.getDid(), user, pwd);
		app().updateCameraList();
		return app().getCameraList().getCamera(device.getDid());
	}

	/** The data a camera request answers with, 10 s at most (the main looper runs meanwhile). */
	static Object ask(Consumer<IRespondListener> request) throws Exception {
		CompletableFuture<Object> answer = new CompletableFuture<>();
		request.accept((id, type, data) -> answer.complete(data));
		await(answer::isDone, 10000);
		return answer.get();
	}

	/** What the permission library would ask the user for, granted up front (it cannot run here). */
	static void grantPermissions() {
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
	}

	/**
	 * The phone is on this network now (ssid for Wi-Fi, null for none), and the system says so
	 * with CONNECTIVITY_ACTION, sticky as on a phone: a receiver registered later gets it too.
	 */
	static void network(int type, String ssid) {
		Context app = app();
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
				NetworkInfo.State.CONNECTED);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(type, info);
		shadowOf(cm).setActiveNetworkInfo(info);
		if (ssid != null) {
			WifiInfo wifi = ShadowWifiInfo.newInstance();
			shadowOf(wifi).setSSID(ssid);
			shadowOf(wifi).setBSSID("02:00:00:00:00:01");
			shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		}
		app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/** bindService reaches the manifest's CameraStartService, as on a phone. */
	static void bindStartService() {
		Intent bind = new Intent(app(), CameraStartService.class);
		shadowOf(app()).setComponentNameAndServiceForBindService(bind.getComponent(),
				Robolectric.buildService(CameraStartService.class, bind).create().get().onBind(bind));
	}

	/**
	 * Starts the app as a phone's launcher does: opens the manifest's launcher activity, lets the
	 * splash pass and opens the screen it starts.
	 */
	static <T extends Activity> ActivityController<T> land() throws Exception {
		bindStartService();
		Activity splash = build(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName())).get();
		return build(started(splash));
	}

	/** What the app opens a camera's screens with: its ID as device_did. */
	static Intent cameraIntent(String did) {
		return new Intent().putExtra("device_did", did);
	}

	static <T extends Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** The activity the screen started last, opened. */
	static Activity next(Activity from) throws ClassNotFoundException {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("no activity started", intent != null);
		return build(intent).get();
	}

	/** The activity the screen starts once what it waits for has come (the camera's answer, a timer), opened. */
	static Activity opened(Activity from) throws Exception {
		return build(started(from)).get();
	}

	private static Intent started(Activity from) throws Exception {
		await(() -> shadowOf(from).peekNextStartedActivity() != null);
		return shadowOf(from).getNextStartedActivity();
	}

	@SuppressWarnings("unchecked")
	private static <T extends Activity> ActivityController<T> build(Intent intent) throws ClassNotFoundException {
		Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup();
	}

	/** What the share sheet the screen opened was given. */
	static Intent shared(Activity from) {
		Intent chooser = shadowOf(from).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/** The list's row at position, once it is laid out. */
	static View row(RecyclerView list, int position) throws Exception {
		await(() -> list.findViewHolderForAdapterPosition(position) != null);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/**
	 * A user's tap, a moment after the last one: the main looper and its clock move on 600 ms first,
	 * so the screens' double-tap guard (taps on a view closer than 500 ms are dropped) lets it through.
	 */
	static void tap(View view) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		view.performClick();
	}

	static void tap(Activity screen, int id) {
		tap(screen.findViewById(id));
	}

	/** Lets ms go by for the app's threads and its main looper. */
	static void pass(int ms) throws InterruptedException {
		Thread.sleep(ms);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	/** The resource a drawable was made from, 0 for none. */
	static int res(Drawable d) {
		return d == null ? 0 : shadowOf(d).getCreatedFromResId();
	}

	/** The resource the image view's picture was made from, 0 for none. */
	static int image(View parent, int id) {
		return res(((ImageView) parent.findViewById(id)).getDrawable());
	}

	static int image(Activity screen, int id) {
		return image(screen.getWindow().getDecorView(), id);
	}

	/** A text of the dialog shown last (the alert dialogs' title_text, content_text ...). */
	static String dialogText(int id) {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	static String dialogTitle() {
		return dialogText(cn.pedant.SweetAlert.R.id.title_text);
	}

	/** Taps the confirm button of the alert dialog shown last. */
	static void confirm() {
		ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
	}

	/** Waits (as await) until a dialog shows. */
	static void awaitDialog() throws Exception {
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
	}

	/** Waits (as await) until the toast shown last says this. */
	static void awaitToast(int text) throws Exception {
		await(() -> app().getString(text).equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Runs the main looper, its clock moving with real time, until the condition holds, 15 s at most. */
	static void await(Callable<Boolean> condition) throws Exception {
		await(condition, 15000);
	}

	static void await(Callable<Boolean> condition, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
	}

	/** Timer threads held in a Looper's loop of their own, as a dialog shown from one leaves them: how many. */
	static long loopingTimers() {
		return Thread.getAllStackTraces().entrySet().stream().filter(t -> t.getKey().getName().startsWith("Timer-")
				&& java.util.Arrays.stream(t.getValue()).anyMatch(f -> f.getClassName().equals("android.os.Looper"))).count();
	}

	/** The permission library's bridge service answers its bind, as on a phone. */
	static void bridgeService() {
		Intent bind = new Intent(app().getPackageName() + ".andpermission.bridge").setPackage(app().getPackageName());
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new android.content.ComponentName(app(), com.yanzhenjie.permission.bridge.BridgeService.class),
				Robolectric.buildService(com.yanzhenjie.permission.bridge.BridgeService.class, bind).create().get().onBind(bind));
	}

	/** The permission library's screen, once a request has started it. */
	static Activity bridge() throws Exception {
		await(() -> shadowOf(app()).peekNextStartedActivity() != null);
		Intent started = shadowOf(app()).getNextStartedActivity();
		assertEquals(com.yanzhenjie.permission.bridge.BridgeActivity.class.getName(), started.getComponent().getClassName());
		return build(started).get();
	}

	/** The user denies what the permission library's screen asks for. */
	static void deny(Activity bridge) {
		org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(bridge).getLastRequestedPermission();
		int[] denied = new int[request.requestedPermissions.length];
		java.util.Arrays.fill(denied, android.content.pm.PackageManager.PERMISSION_DENIED);
		bridge.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
	}
}
