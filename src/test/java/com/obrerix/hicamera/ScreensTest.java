package com.obrerix.hicamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.fendavex.camera.EVCamera;
import com.fendavex.camera.ICamera;
import com.fendavex.dbutils.DBHelper;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.obrerix.hicamera.adapter.SharedUserAdapter;
import com.obrerix.hicamera.camera.CameraApplication;
import com.obrerix.hicamera.camera.CameraPrefs;
import com.obrerix.hicamera.utils.RGBLuminanceSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sim.camera.SimCamera;

/** Sharing, renaming and scanning a camera, through the screens, against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {
	private static final String SECURITY = "SECURITYCODE015";
	private static int next = 300000;
	private CameraApplication app;
	private SimCamera device;
	private ICamera camera;

	@Before
	public void setUp() throws Exception {
		app = (CameraApplication) RuntimeEnvironment.getApplication();
		app.InitP2P();
		// what AddDeviceActivity and the scanner ask for: the permission library's request cannot run here
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
		device = new SimCamera("SHAR" + next++ + "ABCDE").setSecurityCode(SECURITY).removeUser("admin").start();
		device.paired("11111" + SECURITY, "admin");
		DBHelper.addCamera(app, "Porch", device.getDid(), "11111" + SECURITY, "admin");
		app.updateCameraList();
		camera = app.getCameraList().getCamera(device.getDid());
		camera.Start();
		await(() -> camera.getStatus() == 2);
	}

	@After
	public void tearDown() {
		camera.Stop();
		device.stop();
	}

	@Test
	public void theShareCodeAddsTheCameraWhoseUserListShowsAndRevokesTheOtherPhone() throws Exception {
		Activity share = Robolectric.buildActivity(ShareDeviceActivity.class, intent()).setup().get();
		String text = decode(((BitmapDrawable) ((ImageView) share.findViewById(R.id.iv_qr)).getDrawable()).getBitmap());

		// the other phone (a guest) scans it: the camera joins its list under its own user
		CameraPrefs.getInstance(app).setLoginType(CameraPrefs.STATE_LOCAL);
		AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
		add.onActivityResult(0xc0de, Activity.RESULT_OK, new Intent().putExtra("result", text));
		assertTrue(add.isFinishing());
		ICamera guest = app.getCameraList().getCamera(device.getDid());
		assertEquals("Porch", guest.getName());
		assertTrue(guest.getUser().endsWith(SECURITY) && !guest.getUser().startsWith("11111"));
		guest.Start();
		await(() -> guest.getStatus() == 2);

		// back on the owner's phone: its list shows that user, and revoking it shuts it out
		app.getCameraList().Remove(device.getDid());
		app.getCameraList().getAllCamera().add(camera);
		share = Robolectric.buildActivity(ShareDeviceActivity.class, intent()).setup().get();
		ListView users = share.findViewById(R.id.lv_users);
		SharedUserAdapter adapter = (SharedUserAdapter) users.getAdapter();
		await(() -> adapter.getCount() == 1);
		adapter.getView(0, null, users).findViewById(R.id.tv_share_cancel).performClick();
		ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
		await(() -> adapter.getCount() == 0);
		guest.Stop();
		guest.Start();
		await(() -> guest.getStatus() == 9);
		guest.Stop();
	}

	@Test
	public void renameRefusesAnEmptyNameThenRenamesCameraListAndDatabase() throws Exception {
		ReNameActivity rename = Robolectric.buildActivity(ReNameActivity.class, intent()).setup().get();
		EditText name = rename.findViewById(R.id.et_name);
		assertEquals("Porch", name.getText().toString());
		name.setText(" ");
		rename.findViewById(R.id.btn_save).performClick();
		assertEquals(rename.getString(R.string.name_empty), ShadowToast.getTextOfLatestToast());
		assertFalse(rename.isFinishing());

		name.setText("Garden");
		SystemClock.sleep(500);
		rename.findViewById(R.id.btn_save).performClick();
		await(rename::isFinishing);
		assertEquals("Garden", device.getName());
		assertEquals("Garden", camera.getName());
		assertEquals("Garden", DBHelper.getAllCameras(app).get(0).get("name"));
	}

	@Test
	public void theScannerTheAddScreenStartsReturnsAPicturesCode() throws Exception {
		AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
		add.findViewById(R.id.btn4).performClick();
		Intent started = shadowOf(add).getNextStartedActivity();
		assertEquals(ScanActivity.class.getName(), started.getComponent().getClassName());
		ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, started).setup().get();

		File picture = new File(app.getCacheDir(), "qr.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			new BarcodeEncoder().encodeBitmap("did;name", BarcodeFormat.QR_CODE, 300, 300)
					.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		scan.findViewById(R.id.btn_picture).performClick();
		shadowOf(scan).receiveResult(shadowOf(scan).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(picture)));
		assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
		assertEquals("did;name", shadowOf(scan).getResultIntent().getStringExtra("result"));
	}

	private Intent intent() {
		return new Intent().putExtra("device_did", device.getDid());
	}

	private static String decode(Bitmap bitmap) throws Exception {
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap)))).getText();
	}

	/** Runs the main looper until the condition holds (10 s at most). */
	private static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
