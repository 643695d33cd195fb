/*
 * Captures one camera frame on request and saves it as a JPEG. doSnap raises the isTakepic flag,
 * the next frame passed to OnYUVData is turned into an RGB565 Bitmap, and takePicture hands it to
 * a new thread that writes the file, records it through DBHelper and shows a toast. The two
 * volatile flags are shared by the snapping thread, the frame callback thread and the saving
 * thread. isSavePicture is set before the saving thread starts and cleared when it ends, so frames
 * are skipped while a save runs.
 */
package com.fendavex.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;
import android.widget.Toast;

import com.fendavex.camera.EVCamera;
import com.fendavex.dbutils.DBHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TakePictureUtil {
	private Activity activity;
	private SoundPool soundPool;

	private String deviceDid = null;

	private volatile boolean isTakepic = false;

	private volatile boolean isSavePicture = false;

	private Bitmap bmp = null;

	private DBHelper helper;
	private int string_id_ok;
	private int string_id_fail;
	private boolean bDirect;
	/**
	 * 构建用于监控摄像头拍照工具
	 * 
	 * @param activity
	 *            当前监控摄像头所在的Activity
	 * @param deviceDid
	 *            当前监控摄像头所在deviceDid
	 * @param resId
	 *            拍照声音所在资源路径
	 */
	public TakePictureUtil(Activity activity, String deviceDid, DBHelper helper, int resId, int string_id_ok, int string_id_fail, boolean direct) {
		this.activity = activity;
		this.deviceDid = deviceDid;
		this.helper = helper;
		this.string_id_ok = string_id_ok;
		this.string_id_fail = string_id_fail;
		// playSound plays sound ID 1, so it relies on this load being the only one made on this
		// pool.
		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		soundPool.load(activity, resId, 1);
		isTakepic = false;
		bDirect = direct;

	}

	/**
	 * 拍照，标记下一帧需要保存，然后延时1s
	 */
	public void doSnap() {
		// With no mounted external storage the flag is never set and no frame is saved. The
		// one-second sleep blocks the caller, giving the frame callback time to catch the request.
		if (existSdcard()) {
			isTakepic = true;
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * YUV数据回调，进行YUV->RGB转换，转换后创建一个Bitmap，然后执行拍照方法takePicture
	 * 
	 * @param did
	 *            设备DID
	 * @param data
	 *            YUV数据
	 * @param len
	 *            YUV数据长度
	 * @param width
	 *            图像宽度
	 * @param height
	 *            图像高度
	 */
	public void OnYUVData(String did, byte[] data, int len, int width,
			int height) {

		if (isTakepic == true && isSavePicture == false) {
			// The flag is cleared first so each doSnap saves just one frame; a snap asked while the
			// last one is being saved takes a frame once that save is done.
			isTakepic = false;
			// RGB565 takes two bytes per pixel, so a 640x480 frame needs 614400 bytes, the size
			// the Bitmap copies from the buffer.
			byte[] bufRGB565 = new byte[width * height * 2];

			EVCamera.YUV4202RGB565(data, bufRGB565, width, height);
			ByteBuffer buf = ByteBuffer.wrap(bufRGB565);
			bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			bmp.copyPixelsFromBuffer(buf);
			takePicture();
		}

	}

	/**
	 * 播放拍照声音
	 */
	public void playSound() {
		// Plays at 0.01 volume on both channels, priority 0, no loop, normal rate.
		soundPool.play(1, (float) 0.01, (float) 0.01, 0, 0, 1);
	}

	/**
	 * 判断SDcard是否存在
	 */
	private boolean existSdcard() {
		if (android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * 启动一个线程，在里面调用保存图片方法savePicToSDcard
	 */
	private void takePicture() {

		if (isSavePicture == false) {
			isSavePicture = true;
			// The frame is kept in a local so the thread saves this Bitmap even if the field
			// changes meanwhile.
			final Bitmap image = bmp;
			new Thread() {
				public void run() {
					savePicToSDcard(image);
					bmp = null;
				};
			}.start();
		}
	}

	/**
	 * 保存图片进SD卡，图片名称为当前时间的时间戳(数据库中创建一个文件记录)
	 */
	private void savePicToSDcard(Bitmap image) {
		// Locking on this instance lets only one save write at a time.
		synchronized (this) {
			Date date = new Date();
			// The pattern gives a 14-digit name to the second, which is also stored as the
			// record's name.
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
			String fileName = format.format(date);

			FileOutputStream fos = null;
			try {
				// The direct flag picks a shared PHOTO folder rather than the per-device folder.
				File takePhotoPathFile = bDirect ? CommonUtils
						.directSnapPathFile(activity, "PHOTO")
						: CommonUtils.takePhotoPathFile(activity, deviceDid);
				File file = new File(takePhotoPathFile, fileName + ".jpg");

				fos = new FileOutputStream(file);
				// The record and success toast follow only when compression at quality 50
				// succeeds; a false return shows no toast.
				if (image.compress(Bitmap.CompressFormat.JPEG, 50, fos)) {
					fos.flush();
					helper.createVideoOrPic(deviceDid, file.getAbsolutePath(),
							DBHelper.TYPE_PICTURE, fileName);
					activity.runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(
									activity,
									activity.getResources().getString(
											string_id_ok), Toast.LENGTH_SHORT).show();
						}
					});
				}
			} catch (final Exception e) {
				// Toasts must be shown on the UI thread, so the failure message is posted there.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(
								activity,
								activity.getResources().getString(
										string_id_fail), Toast.LENGTH_SHORT).show();
					}
				});
				Log.d("tag", "exception:" + e.getMessage());
				e.printStackTrace();
			} finally {
				// Cleared even after a failure, so the next snap can save.
				isSavePicture = false;
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

	}
}
