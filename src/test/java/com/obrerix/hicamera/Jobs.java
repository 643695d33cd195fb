package com.obrerix.hicamera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.fendavex.camera.ICamera;
import com.fendavex.dbutils.DBHelper;
import com.obrerix.hicamera.camera.CameraApplication;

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
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import sim.camera.SimCamera;
import sim.server.AccountServer;

/**
 * What the job tests share: the account server stand-in at the address the app is given
 * (surefire sets hicamera.server), camera stand-ins with valid IDs, and waiting for the app.
 */
final class Jobs {
	private static int next = (int) (System.nanoTime() % 400000) + 100000;

	private Jobs() {
	}

	static CameraApplication app() {
		return (CameraApplication) RuntimeEnvironment.getApplication();
	}

	/** Makes sure the account server stand-in answers at hicamera.server (one per test JVM). */
	static void server() throws IOException {
		URL base = new URL(System.getProperty("hicamera.server"));
		try {
			File state = File.createTempFile("accounts", ".txt");
			state.delete();
			new AccountServer(base.getPort(), state).start();
		} catch (BindException alreadyRunning) {
			// started by an earlier test (another sandbox of this JVM)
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

	/** A new camera stand-in, on line, with an ID the app accepts; the P2P layer is up as after the splash. */
	static SimCamera camera() {
		app().InitP2P();
		return new SimCamera("JOBS" + next++ + "ABCDE").start();
	}

	/** Stores the camera on the phone as the add screens do, and returns the app's camera for it. */
	static ICamera store(String name, SimCamera device, String user, String pwd) {
		DBHelper.addCamera(app(), name, device.getDid(), user, pwd);
		app().updateCameraList();
		return app().getCameraList().getCamera(device.getDid());
	}

	/** What the permission library would ask the user for, granted up front (it cannot run here). */
	static void grantPermissions() {
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
	}

	static <T extends Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** The activity the screen started last, opened. */
	static Activity next(Activity from) throws ClassNotFoundException {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("no activity started", intent != null);
		return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
	}

	/** Runs the main looper, its clock moving with real time, until the condition holds, 15 s at most. */
	static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
	}
}
