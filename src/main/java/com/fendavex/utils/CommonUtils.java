package com.fendavex.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Where the app keeps its files. Everything lies under one root, getSavePath:
 * Photos/<did> and Records/<did> (snapshots and recordings of live view), Snaps/<did>
 * (device_photo.jpg, the camera's last picture for the device list), Direct/PHOTO and
 * Direct/VIDEO (direct mode), Download (TF-card downloads) and Message/<did> (event videos).
 */
public class CommonUtils {

	private static final String TAG = "CommonUtils";

	/**
	 * The root folder, without a trailing "/": external storage + "/" + the last part of the
	 * package name ("hicamera"), the root DirectDeviceActivity and DirectModeActivity make their
	 * folders under. Pub.getSavePath gives the same.
	 */
	public static String getSavePath(Context context) {
		String[] parts = context.getPackageName().split("\\.");
		return Environment.getExternalStorageDirectory() + "/" + parts[parts.length - 1];
	}

	/**
	 * The folder sub under the root, created with its parents when missing.
	 */
	private static File folder(Context context, String sub) {
		File dir = new File(getSavePath(context), sub);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	public static String getDevicePhotoFileName(Context context, String did) {
		return getSavePath(context) + "/Snaps/" + did + "/device_photo.jpg";
	}

	/**
	 * The camera's stored picture, or null when there is none.
	 */
	public static Bitmap getDevicePhoto(Context context, String did) {
		File file = new File(getDevicePhotoFileName(context, did));
		return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
	}

	/**
	 * Stores a frame (RGB565, 2 bytes a pixel) as the camera's picture. It is written beside
	 * and then renamed, so a reader never gets half a file.
	 */
	public static void saveDevicePhoto(Context context, String did, byte[] rgb565, int width, int height) {
		if (rgb565 == null || width <= 0 || height <= 0 || rgb565.length < width * height * 2) {
			return;
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(rgb565, 0, width * height * 2));
		File file = new File(folder(context, "Snaps/" + did), "device_photo.jpg");
		File temp = new File(file.getPath() + ".tmp");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(temp);
			boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.close();
			out = null;
			if (!written || !temp.renameTo(file)) {
				temp.delete();
			}
		} catch (IOException e) {
			Log.e(TAG, "saveDevicePhoto: " + e.getMessage());
			temp.delete();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			bitmap.recycle();
		}
	}

	/**
	 * An event's picture, or null when the event has none (no path or no file). Every event
	 * type keeps its picture the same way.
	 */
	public static Bitmap getBitmap(int eventType, String picturePath) {
		if (TextUtils.isEmpty(picturePath) || !new File(picturePath).exists()) {
			return null;
		}
		return BitmapFactory.decodeFile(picturePath);
	}

	/**
	 * The file for a recording started at time (yyyyMMddHHmmss): Records/<did>/<time>.avi.
	 */
	public static String recordPathName(Context context, String did, String time) {
		return new File(folder(context, "Records/" + did), time + ".avi").getPath();
	}

	/**
	 * The folder for snapshots of the camera did: Photos/<did>.
	 */
	public static File takePhotoPathFile(Activity activity, String did) {
		return folder(activity, "Photos/" + did);
	}

	/**
	 * The folder for direct-mode files of a type ("PHOTO" or "VIDEO"): Direct/<type>.
	 */
	public static File directSnapPathFile(Activity activity, String type) {
		return folder(activity, "Direct/" + type);
	}
}
