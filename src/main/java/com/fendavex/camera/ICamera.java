/*
 * Per-device contract that EVCamera.Create returns, covering identity and credentials, connection
 * lifecycle, live video, audio and talk, PTZ, playback, storage, Wi-Fi, alarm and other settings.
 * Nearly every operation returns void and reports its result through a listener passed with the
 * call: usually an IRespondListener, an IDownloadListener for record transfers, and an
 * IRespondAlarmListener for alarm events. The exceptions are the local getters and tag methods,
 * which return values directly. Each instance carries its own status, tags and media paths.
 */
package com.fendavex.camera;

import com.fendavex.bean.ButtonStatusBean;
import com.fendavex.bean.DateBean;
import com.fendavex.bean.LEDInfoBean;
import com.fendavex.bean.MotionDetectionBean;
import com.fendavex.bean.ParamsBean;
import com.fendavex.bean.RecordBean;
import com.fendavex.bean.SDCardStateBean;
import com.fendavex.bean.SdcardBean;
import com.fendavex.bean.SystemInfoBean;
import com.fendavex.bean.UserBean;
import com.fendavex.bean.WifiBean;
import com.fendavex.listener.IDownloadListener;
import com.fendavex.listener.IRespondAlarmListener;
import com.fendavex.listener.IRespondListener;
import com.fendavex.listener.IVideoDataListener;
import com.fendavex.protocol.command.T_NET_TIME;

import java.util.Calendar;

public interface ICamera {

    String getName();

    String getUser();

    String getPwd();

    String getID();

    /**
     * The connection is exposed both as a boolean here and as an int code through
     * getStatus/setStatus, which lets callers compare it with the EVCamera STATUS_ values.
     */
    boolean isConnected();

    void setName(String name);

    void setPwd(String password);

    void putDeviceName(String deviceName, IRespondListener callBack);

    /**
     * The overloads differ only in whether a listener is supplied for this start.
     */
    void Start(IRespondListener listener);

    void Start();

    void Stop();

    void Login(String user, String pwd, IRespondListener callBack);

    /**
     * One overload selects the stream by an int type, and the other hands live frames to a
     * listener bound to this camera instead of the global one in EVCamera.
     */
    void StartVideo(int type);

    void StartVideo(IVideoDataListener listener);

    void StopVideo();

    void StartAudio();

    void StopAudio();

    /**
     * len is passed separately from data, so the call can send fewer bytes than the array holds.
     */
    void TalkAudioData(byte[] data, int len);

    void StartTalk();

    void StopTalk();

    /**
     * dir takes the EVCamera CMD_PTZ_ codes, whose move and stop values come in pairs.
     */
    void PTZControl(int dir, IRespondListener callBack);

    void StartPlayBackByFile(String fileName, int speed);

    /**
     * Playback can be started by file name, by a Calendar start/end range plus channel, or by a
     * single time string; speed appears in the file and range forms.
     */
    void StartPlayBackByTime(Calendar start, Calendar end, int channel, int speed);

    void StopPlayBack();

    void StartPlayBack(String time);

    int getStatus();

    void setStatus(int status);

    void queryEvent(String folder, int index, IRespondListener callBack);

    void queryEventInfo(IRespondListener callBack);

    void queryEventList(int startPos, int count, IRespondListener callBack);

    void delEvents(int[] logType, IRespondListener callBack);

    void setTime();

    /**
     * Record queries report through IDownloadListener rather than IRespondListener, like
     * startDownloadRecord and stopQueryRecord below.
     */
    void queryRecord(String folder, int index, int offset, String ext, IDownloadListener callBack);

    void queryParams(IRespondListener callBack);

    void queryVideoQuality(IRespondListener callBack);

    void setVideoQuality(int quality, IRespondListener callBack);

    /**
     * The quality written here is what readVideoQuality is paired to return.
     */
    void saveVideoQuality(int quality);

    int readVideoQuality();

    /**
     * Like the video-quality pair above, this save/read pair returns a plain int with no listener.
     */
    void savePowerState(int state);

    int readPowerState();

    /**
     * There are two rotate setters: one takes a bare int and the other takes a whole ParamsBean.
     */
    void setRotate(int rotate, IRespondListener callBack);

    void setShowOSD(int show, IRespondListener callBack);

    void upgradeCheck(IRespondListener callBack);

    void upgradeDevice(IRespondListener callBack);

    void getBatteryPower(String user, IRespondListener callBack);

    void getFirmwareInfo(String user, IRespondListener callBack);

    void querystorageState(IRespondListener callBack);

    void queryLightValue(IRespondListener callBack);

    void setRotate(ParamsBean args, IRespondListener callBack);

    void formatTF(IRespondListener callBack);

    void getTFFormatProgress(IRespondListener callBack);

    void getTFVideos(String did, String startTime, String endTime, IRespondListener callback);

    void deleteTFFile(String did, int dirType, int folder, String path, IRespondListener callback);

    void getUserList(IRespondListener callback);

    void queryDeviceInfo(IRespondListener callBack);

    void queryDeviceStatus(IRespondListener callBack);

    void setLightValue(int lightExpose, int value, IRespondListener callback);

    void modifyPassword(String user, String password, String new_password, IRespondListener callback);

    void getVideoDirectory(String did, IRespondListener callback);

    void delUser(String did, UserBean users, IRespondListener callback);

    void getRecordTimes(String did, IRespondListener callback);

    void setRecordTimes(String did, RecordBean recordBean, IRespondListener callback);

    void getIsRecordVoice(String did, IRespondListener callback);

    void setIsRecordVoice(String did, boolean isVoice);

    void snapShot(IRespondListener callback);

    /**
     * The events to remove are bounded by two T_NET_TIME values, while deleteAllSDEvent needs no
     * range.
     */
    void deleteSDEvent(String did, T_NET_TIME timeFrom, T_NET_TIME timeTo, IRespondListener callback);

    void deleteAllSDEvent(IRespondListener callback);

    void queryLedStatus(IRespondListener callback);

    void setLedStatus(boolean status, IRespondListener callback);

    void receiveAlarmEvent(String user, String pwd, IRespondAlarmListener listener);

    /**
     * A per-instance key/value store of arbitrary objects; callers must cast what getTag returns
     * back to the type they stored.
     */
    Object getTag(String key);

    void putTag(String key, Object obj);

    /**
     * This per-camera setter sits beside the static EVCamera.videoPath and photoPath fields.
     */
    void setVideoPath(String videoPath);

    void setPhotoPath(String photoPath);

    void startPair(IRespondListener callBack);

    void scanWiFi(IRespondListener callBack);

    void setWiFiName(String wifiName, IRespondListener callBack);

    void queryLCDText(IRespondListener callBack);

    void setLCDText(String text, IRespondListener callBack);

    void startDownloadRecord(String sendName, String recvName, int offset, IDownloadListener callBack);

    void stopQueryRecord(IDownloadListener callBack);

    void setOnStateNotifyListener(IRespondListener listener);

    void setWiFiParam(WifiBean wifiBean, IRespondListener callBack);

    void startRecord(IRespondListener callBack);

    void stopRecord(IRespondListener callBack);

    void reset(IRespondListener callBack);

    void queryRecordParam(IRespondListener callBack);

    void setRecordParam(SdcardBean sdcardBean, IRespondListener callBack);

    void queryAlarmParam(IRespondListener callBack);

    void reboot(IRespondListener callBack);

    void setLanguage(int language, IRespondListener callBack);

    void setAlarmParam(MotionDetectionBean motionDetectionBean, IRespondListener callBack);//报警设置参数的接口;
    void setTimeParam(DateBean dateBean, IRespondListener callBack);

    void queryTimeParam(IRespondListener callBack);

    void setSensor(int sensor, IRespondListener callBack);

    void queryWifiResult(IRespondListener callBack);

    void queryWiFiParam(IRespondListener callBack);

    void setBrightness(int brightness, IRespondListener callBack);

    void setContrast(int contrast, IRespondListener callBack);

    /**
     * These getters return bean objects synchronously, without a listener.
     */
    LEDInfoBean getLEDInfoBean();

    SystemInfoBean getSystemInfoBean();

    ButtonStatusBean getButtonStatus();

    RecordBean getRecordBean();

    SDCardStateBean getSDCardState();

    ParamsBean getDeviceParams();

    MotionDetectionBean getMotionDetectionBean();

    /**
     * Reports whether live video was started, separate from isConnected.
     */
    boolean isStartVideo();

}
