/*
 * Keeps a list of cameras connected and mirrors their state into app-side beans and EventBus
 * events. startCameraListInService walks the list, and startCamera launches each connect on a
 * worker thread, while mConnectingCameraIDList stops one ID from being launched twice before its
 * result comes back. Connection results arrive through the static EVCamera status listener. A
 * camera that comes online gets the notice listener, a time sync, a firmware query and a burst of
 * state queries. Status results and most device notices are reposted as CameraStatusEvent or
 * DeviceNoticeEvent, and results are ignored until a list has been started.
 */
package com.obrerix.hicamera.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.fendavex.bean.ButtonStatusBean;
import com.fendavex.bean.DateBean;
import com.fendavex.bean.LEDInfoBean;
import com.fendavex.bean.MDTimeBean;
import com.fendavex.bean.ParamsBean;
import com.fendavex.bean.SDCardStateBean;
import com.fendavex.bean.SystemInfoBean;
import com.fendavex.camera.EVCamera;
import com.fendavex.camera.ICamera;
import com.fendavex.listener.IRespondListener;
import com.fendavex.protocol.CommandDefs;
import com.obrerix.hicamera.R;
import com.obrerix.hicamera.camera.CameraApplication;
import com.obrerix.hicamera.camera.CameraList;
import com.obrerix.hicamera.camera.CameraPrefs;
import com.obrerix.hicamera.utils.MotionEvenReminder;
import com.obrerix.hicamera.utils.NotificationHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;

public class CameraStartService extends Service {
	
	private CameraApplication mCameraApplication;
	private CameraList mCameraList;
	/**
	 * IDs whose connect thread has been launched but whose status has not come back yet; an ID
	 * leaves the list on any status result, or when its camera is found already connected.
	 */
	private ArrayList<String> mConnectingCameraIDList;
	private MotionEvenReminder mMotionEventReminder;
	private CameraPrefs cameraPrefs;
	
	/**
	 * Receives connection results for every camera through the static EVCamera hook; the ID is
	 * cleared from the connecting list whatever the type, so a failed attempt can be retried by
	 * the next start.
	 */
	private IRespondListener statusListener = new IRespondListener() {
		@Override
		public void OnResult(String ID, int type, Object value) {
			if (mCameraList == null) {
				return;
			}

			ICamera camera = mCameraList.getCamera(ID);
			if (camera == null) {
				return;
			}
			mConnectingCameraIDList.remove(ID);
			switch (type) {
			// Only an online camera gets the notice listener and the follow-up time, firmware and
			// state queries.
			case EVCamera.STATUS_ON_LINE: // connected
				camera.setOnStateNotifyListener(stateNotifyListener);
				checkDeviceAsPhoneTime(camera);
				checkDeviceFirmware(camera);
				initCameraState(camera);
				break;
			
			// Rejected credentials stop the camera, but the status is still stored and posted
			// below.
			case EVCamera.STATUS_INVALID_PWD:
			case EVCamera.STATUS_INVALID_USER: // invalid camera
				camera.Stop();
				break;
			default:
				break;
			}
			Log.d("ConnectTest", "service OnResult: " + camera.getID()+ "  " + type);
			
			// Every type, including unknown ones such as the 9 sent from checkDeviceFirmware, is
			// stored on the camera and broadcast.
			camera.setStatus(type);
			EventBus.getDefault().post(new CameraStatusEvent(camera.getID(), type));
		}
	};
	
	/**
	 * Handles pushed notices from online cameras, copying each payload into the camera's own beans
	 * before posting a DeviceNoticeEvent; a motion notice that is filtered out returns early and
	 * so posts no event.
	 */
	private IRespondListener stateNotifyListener = new IRespondListener() {
		
		@Override
		public void OnResult(String ID, int type, Object value) {
			Log.d("NoticeTest", "OnResult: " + type);
			ICamera camera = mCameraList.getCamera(ID);
			if (camera == null) {
				return;
			}
			if (type == CommandDefs.Notice_AlarmMd.notice_type) {  // move event
				// A motion alert needs both the per-camera preference and app notifications
				// enabled at system level.
				if (!cameraPrefs.getNotifyEnable(camera.getID())) {
					return;
				}
				if (!NotificationManagerCompat.from(mCameraApplication).areNotificationsEnabled()) {
					return;
				}
				mMotionEventReminder.warning(camera.getID());
				MDTimeBean bean = (MDTimeBean) value;
				Calendar calendar = Calendar.getInstance();
				// Calendar months are zero-based, so a device month of 3 becomes index 2, which is
				// March.
				calendar.set(bean.getYear(), bean.getMonth() -1, bean.getDay(), bean.getHour(), bean.getMinute(), bean.getSecond());
				long time = calendar.getTimeInMillis();

				int num = 0;
				try {
					// The notification id comes from characters 4 to 9 of the camera ID, so
					// "ABCD123456XY" gives 123456; if that slice is not numeric the id stays 0.
					num = Integer.parseInt(camera.getID().substring(4, 10));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				String needTime = bean.getHour() +":"+ bean.getMinute() +":"+ bean.getSecond();
				NotificationHelper.show(CameraStartService.this, num, time, camera.getName(), getResources().getString(R.string.receive_msg_notification, needTime));
			} else if (type == CommandDefs.Notice_ButtonStatus.notice_type) {
				// Fields are copied into the camera's existing bean rather than replacing it, then
				// mirrored into the params and LED beans, with infra status stored as contrast.
				ButtonStatusBean tmpBean = (ButtonStatusBean) value;
				ButtonStatusBean bean = camera.getButtonStatus();
				bean.setFlip(tmpBean.getFlip());
				bean.setMirror(tmpBean.getMirror());
				bean.setLedStatus(tmpBean.getLedStatus());
				bean.setInfraStatus(tmpBean.getInfraStatus());
				bean.setIsNetSendAudio(tmpBean.getIsNetSendAudio());
				ParamsBean paramsBean = camera.getDeviceParams();
				paramsBean.setRotateFlip(bean.getFlip());
				paramsBean.setRotateMirror(bean.getMirror());
				paramsBean.setContrast(bean.getInfraStatus());
				LEDInfoBean ledBean = camera.getLEDInfoBean();
                ledBean.setEnable(bean.getLedStatus());
			} else if (type == CommandDefs.Notice_SDStatus.notice_type) {
				SDCardStateBean tmpBean = (SDCardStateBean) value;
				SDCardStateBean stateBean = camera.getSDCardState();
				stateBean.setSD_STATUS_IS_INSERT(tmpBean.getSD_STATUS_IS_INSERT());
				stateBean.setSD_STATUS_IS_WRITABLE(tmpBean.getSD_STATUS_IS_WRITABLE());
				stateBean.setSD_STATUS_IS_FREE(tmpBean.getSD_STATUS_IS_FREE());
				stateBean.setSD_STATUS_IS_REC(tmpBean.getSD_STATUS_IS_REC());
				stateBean.setSD_STATUS_IS_SNAP(tmpBean.getSD_STATUS_IS_SNAP());
				stateBean.setSD_STATUS_IS_FORMATTING(tmpBean.getSD_STATUS_IS_FORMATTING());
			} else if (type == CommandDefs.Notice_VoltaStatus.notice_type) {
				// The voltage payload is cast to Integer, so any other payload type throws
				// ClassCastException.
				camera.savePowerState((Integer) value);
			}
			EventBus.getDefault().post(new DeviceNoticeEvent(ID, type, value));
		}
	};
	
	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder, through which callers start the camera list inside this
		// service instance.
		return new CameraStartBinder();
	}

	
	@Override
	public void onCreate() {
		super.onCreate();
		// The status listener is static on EVCamera, so it is set here and cleared in onDestroy;
		// the binder sets it again before starting a list.
		EVCamera.setStatusListener(statusListener);
		mConnectingCameraIDList = new ArrayList<>();
		mCameraApplication = (CameraApplication) getApplication();
		cameraPrefs = CameraPrefs.getInstance(mCameraApplication);
		mMotionEventReminder = MotionEvenReminder.getInstance(mCameraApplication);
	}

	@Override
	public void onDestroy() {
		EVCamera.setStatusListener(null);
		super.onDestroy();
	}

	public class CameraStartBinder extends Binder{
		public void startCameraList(CameraList list) {
			// Registering first means the results of the connects about to start reach this
			// service.
			EVCamera.setStatusListener(statusListener);
			startCameraListInService(list);
		}
		
		public void setStatusListener() {
			EVCamera.setStatusListener(statusListener);
		}
    }

	public void startCameraListInService(CameraList list) {
		// A null or empty list returns at once and leaves any earlier list in place.
		if (list == null || list.count() == 0) {
			return;
		}
		// Stored before any connect starts, because statusListener returns without acting while
		// this is null.
		mCameraList = list;
		for (final ICamera camera : list.getAllCamera()) {
			// Runs on the caller's thread and spaces starts 500 ms apart, so a list of four
			// cameras blocks the caller for about two seconds.
			SystemClock.sleep(500);
			if (camera == null) {
				continue;
			}
			String uid = camera.getID();
			// Skips IDs already launched and still awaiting a result.
			if (!mConnectingCameraIDList.contains(uid)) {
				startCamera(camera);
			}
		}
	}

	/**
	 * Checks the stored status in order: an invalid user is reposted without reconnecting,
	 * connecting or disconnect is left alone, a connected camera is reposted as online, and
	 * anything else starts a fresh connect.
	 */
	public void startCamera(final ICamera camera) {
		if (camera.getStatus() == EVCamera.STATUS_INVALID_USER) {
			Log.d("ConnectTest", "camera is invalid  " + camera.getID());
			EventBus.getDefault().post(new CameraStatusEvent(camera.getID(), EVCamera.STATUS_INVALID_USER));
		} else if (camera.getStatus() == EVCamera.STATUS_CONNECTING || camera.getStatus() == EVCamera.STATUS_DISCONNECT) {
			Log.d("ConnectTest", "camera is connecting or disconnect  " + camera.getID() + "    " + camera.getStatus());
		} else if (camera.isConnected()) {
			Log.d("ConnectTest", "camera is connected " + camera.getID());
			mConnectingCameraIDList.remove(camera.getID());
			EventBus.getDefault().post(new CameraStatusEvent(camera.getID(), EVCamera.STATUS_ON_LINE));
		} else {
			Log.d("ConnectTest", "start Camera connect " + camera.getID());
			// Added before the thread starts, so a second pass over the list in the meantime skips
			// this camera.
			mConnectingCameraIDList.add(camera.getID());

			new Thread(new Runnable() {
				@Override
				public void run() {
					// Stops any old session first, waits 500 ms, then starts, all off the caller's
					// thread.
					camera.Stop();
					SystemClock.sleep(500);
					camera.Start();
				}
			}).start();
		}
	}

	private void checkDeviceAsPhoneTime(ICamera camera) {
		// Offset from UTC in seconds, daylight saving included; UTC+8 gives 28800000 / 1000 =
		// 28800.
		int timeZone = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
		Calendar calendar = Calendar.getInstance();
		// Phone time in epoch seconds is sent together with the offset, and the device's reply is
		// ignored.
		int seconds = (int) (calendar.getTimeInMillis() / 1000);
		DateBean dateBean = new DateBean();
		dateBean.setNow(seconds);
		dateBean.setTz(timeZone);
		camera.setTimeParam(dateBean, new IRespondListener() {
			@Override
			public void OnResult(String ID, int type, Object value) {

			}
		});
	}

	private void checkDeviceFirmware(final ICamera camera) {
		// Copies the firmware fields into the camera's own info bean, then may report the camera
		// as invalid.
		camera.getFirmwareInfo(camera.getID(), new IRespondListener() {
            @Override
            public void OnResult(String ID, int type, Object value) {
                if (!(value instanceof SystemInfoBean)) {
                    return;
                }
                SystemInfoBean tmpBean = (SystemInfoBean)value;
                SystemInfoBean bean = camera.getSystemInfoBean();
                bean.setFirmware(tmpBean.getFirmware());
                bean.setApp_jhver(tmpBean.getApp_jhver());
                bean.setBuildtime(tmpBean.getBuildtime());
                // report the camera as invalid
                if (statusListener != null && !CameraApplication.isDirectMode && isInvalidDevice(camera)) {
                    statusListener.OnResult(camera.getID(), 9, value);
                }

            }
        });
	}

	private void initCameraState(final ICamera camera) {
		// Queries LED, params, battery and storage in turn on a worker thread, 200 ms apart. Each
		// reply is copied into the camera's beans and announced with a DeviceNoticeEvent whose
		// data is 0, so subscribers read the values from the camera itself.
		new Thread(new Runnable() {
			@Override
			public void run() {
				camera.queryLedStatus(new IRespondListener() {
					@Override
					public void OnResult(String uid, int type, Object value) {
						ICamera c = mCameraList.getCamera(uid);
						if (c == null) {
							return;
						}
						if (!(value instanceof LEDInfoBean)) {
							return;
						}
						LEDInfoBean ledEnableTmp = (LEDInfoBean) value;
						LEDInfoBean ledEnable = c.getLEDInfoBean();
                        ledEnable.setEnable(ledEnableTmp.getEnable());
                        EventBus.getDefault().post(new DeviceNoticeEvent(uid, CommandDefs.Notice_ButtonStatus.notice_type, 0));
					}
				});
				SystemClock.sleep(200);
				camera.queryParams(new IRespondListener() {
                    @Override
                    public void OnResult(String uid, int type, Object value) {
                        ICamera c = mCameraList.getCamera(uid);
                        if (c == null) {
                            return;
                        }
                        if (!(value instanceof ParamsBean)) {
                            return;
                        }
                        ParamsBean bean = (ParamsBean) value;
                        int contrast = bean.getContrast();
                        int rotateFlip = bean.getRotateFlip();
                        int rotateMirror = bean.getRotateMirror();

                        ParamsBean paramsBaen = c.getDeviceParams();
                        paramsBaen.setContrast(contrast);
                        paramsBaen.setRotateFlip(rotateFlip);
                        paramsBaen.setRotateMirror(rotateMirror);
                        EventBus.getDefault().post(new DeviceNoticeEvent(uid, CommandDefs.Notice_ButtonStatus.notice_type, 0));
                    }
                });
				SystemClock.sleep(200);
				// The battery reply is not used here.
				camera.getBatteryPower(camera.getID(), new IRespondListener() {
					@Override
					public void OnResult(String uid, int type, Object value) {

					}
				});
				SystemClock.sleep(200);
				camera.querystorageState(new IRespondListener() {
					@Override
					public void OnResult(String uid, int type, Object value) {
						ICamera c = mCameraList.getCamera(uid);
						if (c == null) {
							return;
						}
						if (!(value instanceof SDCardStateBean)) {
							return;
						}

						SDCardStateBean tmpBean = (SDCardStateBean) value;
						SDCardStateBean bean = camera.getSDCardState();
                        bean.setTotalSize(tmpBean.getTotalSize());
                        bean.setFreeszie(tmpBean.getFreeszie());
                        bean.setSD_STATUS_IS_INSERT(tmpBean.getSD_STATUS_IS_INSERT());
                        bean.setSD_STATUS_IS_WRITABLE(tmpBean.getSD_STATUS_IS_WRITABLE());
                        bean.setSD_STATUS_IS_FREE(tmpBean.getSD_STATUS_IS_FREE());
                        bean.setSD_STATUS_IS_REC(tmpBean.getSD_STATUS_IS_REC());
                        bean.setSD_STATUS_IS_SNAP(tmpBean.getSD_STATUS_IS_SNAP());
                        bean.setSD_STATUS_IS_FORMATTING(tmpBean.getSD_STATUS_IS_FORMATTING());

                        EventBus.getDefault().post(new DeviceNoticeEvent(uid, CommandDefs.Notice_SDStatus.notice_type, 0));
					}
				});
			}
		}).start();
	}

	private boolean isInvalidDevice(ICamera camera) {
		// Both checks must hold; the locale check does not look at the camera.
		return isInvalidFirmware(camera) && isInvalidCountryOrZone(camera);
	}

	private boolean isInvalidFirmware(ICamera camera) {
		return camera.getSystemInfoBean().getFirmware().contains("Mini");
	}

	private boolean isInvalidCountryOrZone(ICamera camera) {
        Locale locale;
        // From API 24 the first entry of the configuration's locale list is used; before that, the
        // single configuration locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = getResources().getConfiguration().locale;
        }
        return (locale.getCountry().equals("CN") && locale.getLanguage().equals("zh"));
	}
}
