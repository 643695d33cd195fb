/*
 * Exercises the share, rename and add/scan screens under Robolectric with one SimCamera device.
 * Before each test, that device is given a security code, its admin user is removed and it is
 * paired with an owner user, and then it is stored and connected as the owner's camera. The
 * sharing test plays both phones inside one app: it reads the QR code the share screen draws and
 * feeds it to the add screen as a scan result. It then swaps the owner's camera object back into
 * the list to check and revoke the guest user. The scanner test writes a QR picture and returns it
 * through the picture picker.
 */
package com.obrerix.hicamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.fendavex.camera.ICamera;
import com.fendavex.dbutils.DBHelper;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.obrerix.hicamera.adapter.SharedUserAdapter;
import com.obrerix.hicamera.camera.CameraApplication;
import com.obrerix.hicamera.camera.CameraPrefs;
import com.obrerix.hicamera.utils.RGBLuminanceSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import sim.camera.SimCamera;

/** Sharing, renaming and scanning a camera, through the screens, against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {
	private static final String SECURITY = "SECURITYCODE015";
	/**
	 * The upper limit in milliseconds for each Jobs.await here.
	 */
	private static final long WAIT = 10000; // ms
	private CameraApplication app;
	private SimCamera device;
	private ICamera camera;

	@Before
	public void setUp() throws Exception {
		Jobs.freshInstall();
		app = Jobs.app();
		Jobs.grantPermissions();
		// With admin removed, only the paired user can log in, so the stored camera must use the
		// paired name.
		device = Jobs.camera().setSecurityCode(SECURITY).removeUser("admin");
		device.paired("11111" + SECURITY, "admin");
		camera = Jobs.store("Porch", device, "11111" + SECURITY, "admin");
		camera.Start();
		// Setup waits until the owner's camera reaches status 2; every test begins from that
		// state.
		Jobs.await(() -> camera.getStatus() == 2, WAIT);
	}

	@After
	public void tearDown() {
		Jobs.tearDown();
	}

	@Test
	public void theShareCodeAddsTheCameraWhoseUserListShowsAndRevokesTheOtherPhone() throws Exception {
		Activity share = Jobs.open(ShareDeviceActivity.class, Jobs.cameraIntent(device.getDid()));
		// Reads the code's text back from the bitmap the share screen shows, as another phone
		// scanning it would.
		String text = decode(((BitmapDrawable) ((ImageView) share.findViewById(R.id.iv_qr)).getDrawable()).getBitmap());

		// the other phone (a guest) scans it: the camera joins its list under its own user
		CameraPrefs.getInstance(app).setLoginType(CameraPrefs.STATE_LOCAL);
		AddDeviceActivity add = Jobs.open(AddDeviceActivity.class, null);
		// Delivers the decoded text as the scanner's result, under the "result" extra the add
		// screen reads.
		add.onActivityResult(0xc0de, Activity.RESULT_OK, new Intent().putExtra("result", text));
		assertTrue(add.isFinishing());
		ICamera guest = app.getCameraList().getCamera(device.getDid());
		assertEquals("Porch", guest.getName());
		// The guest gets its own user, one that ends with the security code but lacks the owner's
		// prefix.
		assertTrue(guest.getUser().endsWith(SECURITY) && !guest.getUser().startsWith("11111"));
		guest.Start();
		Jobs.await(() -> guest.getStatus() == 2, WAIT);

		// back on the owner's phone: its list shows that user, and revoking it shuts it out
		app.getCameraList().Remove(device.getDid());
		app.getCameraList().getAllCamera().add(camera);
		share = Jobs.open(ShareDeviceActivity.class, Jobs.cameraIntent(device.getDid()));
		ListView users = share.findViewById(R.id.lv_users);
		SharedUserAdapter adapter = (SharedUserAdapter) users.getAdapter();
		// The user list loads from the camera asynchronously; one entry, the guest, must appear.
		Jobs.await(() -> adapter.getCount() == 1, WAIT);
		adapter.getView(0, null, users).findViewById(R.id.tv_share_cancel).performClick();
		Jobs.confirm();
		Jobs.await(() -> adapter.getCount() == 0, WAIT);
		// Restarting after the revoke must end in status 9, not the status 2 the guest reached
		// before.
		guest.Stop();
		guest.Start();
		Jobs.await(() -> guest.getStatus() == 9, WAIT);
		guest.Stop();
	}

	@Test
	public void renameRefusesAnEmptyNameThenRenamesCameraListAndDatabase() throws Exception {
		ReNameActivity rename = Jobs.open(ReNameActivity.class, Jobs.cameraIntent(device.getDid()));
		EditText name = rename.findViewById(R.id.et_name);
		assertEquals("Porch", name.getText().toString());
		// A name of only a space counts as empty. The screen must stay open and show the
		// name_empty toast.
		name.setText(" ");
		rename.findViewById(R.id.btn_save).performClick();
		assertEquals(rename.getString(R.string.name_empty), ShadowToast.getTextOfLatestToast());
		assertFalse(rename.isFinishing());

		name.setText("Garden");
		Jobs.tap(rename, R.id.btn_save);
		Jobs.await(rename::isFinishing, WAIT);
		assertEquals("Garden", device.getName());
		assertEquals("Garden", camera.getName());
		// The database's first camera row must also carry the new name.
		assertEquals("Garden", DBHelper.getAllCameras(app).get(0).get("name"));
	}

	@Test
	public void theScannerTheAddScreenStartsReturnsAPicturesCode() throws Exception {
		AddDeviceActivity add = Jobs.open(AddDeviceActivity.class, null);
		add.findViewById(R.id.btn4).performClick();
		Intent started = shadowOf(add).getNextStartedActivity();
		assertEquals(ScanActivity.class.getName(), started.getComponent().getClassName());
		// Opens the scanner with the intent the add screen started, so it receives the same
		// extras.
		ScanActivity scan = Jobs.open(ScanActivity.class, started);

		File picture = new File(app.getCacheDir(), "qr.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			// Encodes "did;name" as a 300 by 300 QR picture and saves it as a PNG in the cache
			// folder for the picker to return.
			new BarcodeEncoder().encodeBitmap("did;name", BarcodeFormat.QR_CODE, 300, 300)
					.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		scan.findViewById(R.id.btn_picture).performClick();
		// Answers the picker request the button started with the PNG's file URI, as a gallery
		// would.
		shadowOf(scan).receiveResult(shadowOf(scan).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(picture)));
		assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
		assertEquals("did;name", shadowOf(scan).getResultIntent().getStringExtra("result"));
	}

	/** The text of the code as the screen draws it (a pure code: no camera picture to look for it in). */
	private static String decode(Bitmap bitmap) throws Exception {
		// PURE_BARCODE tells the reader the bitmap holds only the code, so it does not search for
		// it inside a larger picture.
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap))),
				Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
	}
}
