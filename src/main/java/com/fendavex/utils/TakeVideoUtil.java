package com.fendavex.utils;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.fendavex.camera.EVCamera;
import com.fendavex.dbutils.DBHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Records the live frames of one camera into an AVI file through EVCamera.OpenAvi, WriteData and
 * CloseAvi, showing the record layout with the elapsed time while it runs. The file is opened at
 * the first frame, whose size it takes; frames of another size are skipped.
 */
public class TakeVideoUtil {
	private static final int FPS = 20;
	private Activity activity;
	private String deviceDid;
	private DBHelper helper;
	private int layoutId, timeTextId, indicatorId;
	private boolean isTakeVideo = false;
	private boolean isOpen = false;
	private String filePath;
	private String createTime;
	private int videoWidth, videoHeight, frameCount;

	public TakeVideoUtil(Activity activity, String deviceDid, DBHelper helper, int layoutId) {
		this.activity = activity;
		this.deviceDid = deviceDid;
		this.helper = helper;
		this.layoutId = layoutId;
	}

	/**
	 * @param layoutId    the layout shown while recording
	 * @param timeTextId  the text that shows the recorded time
	 * @param indicatorId the blinking record mark
	 */
	public void setResId(int layoutId, int timeTextId, int indicatorId) {
		this.layoutId = layoutId;
		this.timeTextId = timeTextId;
		this.indicatorId = indicatorId;
	}

	public boolean isTakeVideo() {
		return isTakeVideo;
	}

	/** Starts recording into path (an .avi file); the next frame opens it. */
	public synchronized void start(String path) {
		if (isTakeVideo) {
			return;
		}
		filePath = path;
		createTime = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		frameCount = 0;
		isOpen = false;
		isTakeVideo = true;
		showState(true, 0);
	}

	public synchronized void OnYUVData(String did, byte[] data, int len, int width, int height) {
		if (!isTakeVideo || !deviceDid.equals(did)) {
			return;
		}
		if (!isOpen) {
			File file = new File(filePath);
			if (EVCamera.OpenAvi(file.getParent(), file.getName(), FPS, width, height) != 0) {
				stop();
				return;
			}
			isOpen = true;
			videoWidth = width;
			videoHeight = height;
		}
		if (width == videoWidth && height == videoHeight && EVCamera.WriteData(data, 1, len) > 0) {
			frameCount++;
			if (frameCount % FPS == 0) {
				showState(true, frameCount / FPS);
			}
		}
	}

	/** Closes the file and lists it with the camera's videos when it holds a frame. */
	public synchronized void stop() {
		if (!isTakeVideo) {
			return;
		}
		isTakeVideo = false;
		if (isOpen) {
			EVCamera.CloseAvi();
			isOpen = false;
			if (frameCount > 0) {
				helper.createVideoOrPic(deviceDid, filePath, DBHelper.TYPE_VIDEO, createTime);
			} else {
				new File(filePath).delete();
			}
		}
		showState(false, 0);
	}

	private void showState(final boolean recording, final int seconds) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				View layout = activity.findViewById(layoutId);
				if (layout != null) {
					layout.setVisibility(recording ? View.VISIBLE : View.GONE);
				}
				View indicator = activity.findViewById(indicatorId);
				if (indicator != null) {
					indicator.setVisibility(recording && seconds % 2 == 0 ? View.VISIBLE : View.INVISIBLE);
				}
				View time = activity.findViewById(timeTextId);
				if (time instanceof TextView) {
					((TextView) time).setText(String.format("%02d:%02d", seconds / 60, seconds % 60));
				}
			}
		});
	}
}
