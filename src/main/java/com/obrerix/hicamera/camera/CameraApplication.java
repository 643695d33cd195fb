/*
 * Sets up process-wide state at start-up and exposes it through static members. This covers a
 * Volley request queue, the camera list loaded from the database, a second list for direct mode, a
 * sound pool for click, snapshot and record sounds, and one-time P2P setup. onCreate fills all of
 * these, so the static getters return null and the play methods do nothing before it runs. It also
 * syncs each camera's push switch from its stored shared property and calls the database clear
 * methods on each launch.
 */
package com.obrerix.hicamera.camera;

import android.app.Application;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.fendavex.camera.EVCamera;
import com.fendavex.camera.ICamera;
import com.fendavex.dbutils.DBHelper;
import com.obrerix.hicamera.R;
import com.obrerix.hicamera.utils.CrashHandler;
import com.mob.MobSDK;

public class CameraApplication extends Application {

	/**
	 * The server base comes from the system property hicamera.server, with a built-in default when
	 * it is absent, and both URLs share it.
	 */
	public final static  String host=System.getProperty("hicamera.server", "https://app.vendor.example")+"/ipCamera/login.php";
	public final static String GET_NEWEST_DEVICE_HOST=System.getProperty("hicamera.server", "https://app.vendor.example")+"/ipCamera/checkid.php?sType=0&id_code=";
	/**当为ture的时候是直连模式*/
	public static boolean isDirectMode;

	/**
	 * Defaults to false, and every play method returns early while it is false.
	 */
	public static boolean isSoundOn;
	
	private CameraList _cameraList = null;
	// 直连模式使用的相机列表
	private CameraList directModeCameraList;

	public static RequestQueue queues;

	private static boolean _initP2P = false;
	private static CameraApplication instance;
	/**添加声音*/
	private static SoundPool soundPool;
	/**
	 * Sound ids stay -1 until onCreate loads the clips, so a play call made earlier is skipped.
	 */
	private static int btnVoice = -1;
	private static int snapVoice = -1;
	private static int recordVoice = -1;

	private CameraPrefs cameraPrefs;

	public static void playBtnSound() {
		if (!isSoundOn) {
			return;
		}
		if (btnVoice != -1) {
			soundPool.play(btnVoice, 1, 1, 0, 0, 1);
		}
	}

	public static void playSnapSound() {
		if (!isSoundOn) {
			return;
		}
		if (snapVoice != -1) {
			soundPool.play(snapVoice, 1, 1, 0, 0, 1);
		}
	}

	public static void playRecordSound() {
		if (!isSoundOn) {
			return;
		}
		if (recordVoice != -1) {
			soundPool.play(recordVoice, 1, 1, 0, 0, 1);
		}
	}

	public static RequestQueue getHttpQueues() {
		return queues;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// Must run before updateCameraList, which reads cameraPrefs to set the push switches.
		cameraPrefs = CameraPrefs.getInstance(this);
		queues = Volley.newRequestQueue(getApplicationContext(), null);
		CrashHandler.getsInstance().init(getApplicationContext());
		_cameraList = new CameraList();
		updateCameraList();
		directModeCameraList = new CameraList();
		//初始化mob
		MobSDK.init(this);
		//声音播放服务
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			SoundPool.Builder builder = new SoundPool.Builder();
			// At most two clips play at once.
			builder.setMaxStreams(2);
			AudioAttributes.Builder attributes = new AudioAttributes.Builder();
			attributes.setLegacyStreamType(AudioManager.STREAM_MUSIC);
			builder.setAudioAttributes(attributes.build());
			soundPool = builder.build();
		} else {
			//第一个参数：同时播放数量;
			// 第二个参数：播放流的类型, 通常设置为AudioManager.STREAM_MUSIC;
			// 第三个参数：音频质量, 目前没有效果, 设置为0即可.
			soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
		}

		//第一个参数：音频资源.;
		// 第二个参数：音频的优先级.
		//返回值：音频流的id
		btnVoice = soundPool.load(this, R.raw.btn_click_sound, 1);
		snapVoice = soundPool.load(this, R.raw.snap_sound, 1);
		recordVoice = soundPool.load(this, R.raw.video_record_sound, 1);

		//初始化数据库数据
		DBHelper db = DBHelper.getInstance(this);
		db.clearEventTableExcludeNoSDCardEvent();
		db.clearRecordTable();
		db.clearEventIndexTable();
	}


	public static CameraApplication getInstance() {
		return instance;
	}

	public CameraList getCameraList() {
		return _cameraList;
	}


	public void updateCameraList() {
		_cameraList.loadAllCameras(this);

		// 改变推送开关属性
		initCameraNotifyEnableParameter();
	}
	
	public CameraList getDirectModeCameraList() {
		return directModeCameraList;
	}
	
	public void clearDirectModeCameraList() {
		directModeCameraList.Clear();
	}


	/**
	 * 初始化P2P参数
	 */
	public boolean InitP2P() {
		// The flag makes init run once. A second call returns false without touching EVCamera
		// until DeinitP2P clears the flag.
		if (!_initP2P) {
			EVCamera.Init(this);
			_initP2P = true;
			return true;
		}
		return false;
	}

	/**
	 * 释放P2P参数
	 */
	public void DeinitP2P() {
		if (_initP2P) {
			EVCamera.DeInit(this);
			_initP2P = false;
		}
	}

	/**
	 * 根据设备共享属性设置推送开关
	 */
	private void initCameraNotifyEnableParameter() {
		if (_cameraList == null || _cameraList.count() <= 0) {
			return;
		}

		// For each loaded camera, a stored shared property of 0 turns push on and 1 turns it off;
		// 0 is also the default when none is stored. E.g. a device whose bShare value is 1 gets
		// Notify_msg false.
		int nCamera = _cameraList.count();
		for (int i = 0; i < nCamera; i++) {
			ICamera camera = _cameraList.getCamera(i);
			String deviceId = camera.getID();
			/** 获取sProperty , 1 不通知  0 通知*/
			int sProperty = cameraPrefs.getDeviceSharedProperty(deviceId);
			cameraPrefs.setNotifyEnable(deviceId, sProperty == 0);
		}
	}
	
	
}
