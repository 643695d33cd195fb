/*
 * Wraps one private SharedPreferences file as a process-wide singleton, with typed getters and
 * setters for login, user, sound and per-device settings. Per-device and per-file keys join a
 * fixed prefix to the id, such as "bShare" plus the device id, so one id reaches separate values
 * under different prefixes. Every write goes through apply, which updates the in-memory values at
 * once and writes the file in the background.
 */
package com.obrerix.hicamera.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.obrerix.hicamera.utils.Pub;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 应用配置存储类
 */
public class CameraPrefs {

    private static CameraPrefs instance;

    public final SharedPreferences prefs;

    private CameraPrefs(Context context) {
        prefs = context.getSharedPreferences("hisi_settings", Context.MODE_PRIVATE);
    }

    /**
     * Only the first call's context builds the instance and later contexts are ignored;
     * synchronized keeps two threads from building two instances.
     */
    public static synchronized CameraPrefs getInstance(Context context) {
        if(instance == null) {
            instance = new CameraPrefs(context);
        }
        return  instance;
    }

    public void setDeviceSharedProperty(String deviceId, int value) {
        prefs.edit().putInt("bShare"+deviceId, value).apply();
    }

    /**
     * 获取sProperty , 1 不通知  0 通知
     */
    public int getDeviceSharedProperty(String deviceId) {
        // A missing value reads as 0, so a device never given a shared property counts as notify.
        return prefs.getInt("bShare"+deviceId, 0);
    }

    public void deleteDeviceSharedProperty(String deviceId) {
        prefs.edit().remove("bShare"+deviceId).apply();
    }

    /**
     * Values for the stored login type; -1 is also what getLoginType returns when nothing was
     * saved.
     */
    public static final int STATE_INITIAL = -1;
    public static final int STATE_LOCAL = 0;
    public static final int STATE_SERVICE = 1;

    /**
     * The annotation lists no allowed values and is kept only in source, so the compiler does not
     * check which ints are passed.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface LoginType {
    }

    /** 登录后获取用户信息状态值 */
    @LoginType
    public int getLoginType() {
        return prefs.getInt("loginType", STATE_INITIAL);
    }

    public void setLoginType(@LoginType int state) {
        prefs.edit().putInt("loginType", state).apply();
    }

    /** 用户名称 */
    public String getUserName() {
        return prefs.getString("username", "");
    }

    public void setUserName(@NonNull String username) {
        prefs.edit().putString("username", username).apply();
    }

    /** 用户密码 */
    public String getPassword() {
        return prefs.getString("password", "");
    }

    public void setPassword(@NonNull String password) {
        prefs.edit().putString("password", password).apply();
    }

    /** 用户昵称 */
    public String getUserNickName() {
        return prefs.getString("user_nickname", "");
    }

    public void setUserNickName(String name) {
        prefs.edit().putString("user_nickname", name).apply();
    }

    /** 是否是用第三方登录的，分享的时候第三方分享规则与非第三方分享的规则不一样 */
    public boolean loginThroughThirdParty() {
        return prefs.getBoolean("third_login", false);
    }

    public void setLoginThroughThirdParty(boolean thirdPartyLogin) {
        prefs.edit().putBoolean("third_login", thirdPartyLogin).apply();
    }
    /** 声音设置开关 */
    public boolean isSoundOn() {
        // Sound defaults to on when never set.
        return prefs.getBoolean("sound_switch", true);
    }

    public void setSoundOn(boolean isSoundOn) {
        prefs.edit().putBoolean("sound_switch", isSoundOn).apply();
    }

    /** 搜索的跟随码 */
    public String getSearchCode() {
        // Returns null, not an empty string, when no code is saved.
        return prefs.getString("search_code", null);
    }

    public void setSearchCode(String code) {
        prefs.edit().putString("search_code", code).apply();
    }

    /** 清除跟随码 */
    public void clearSearchCode() {
        prefs.edit().remove("search_code").apply();
    }

    /** 默认的跟随码 */
    public String getSearchCodeWithDefault() {
        // A random default is generated on every call but used only when no code is stored. It is
        // then saved, so the first generated code sticks for later calls.
        String defaultCode = prefs.getString("search_code", Pub.getRandomSearchCode());
        setSearchCode(defaultCode);
        return defaultCode;
    }

    /** 视频回放界面下载文件后，储存文件时长零时方法 */
    public String getFileDuration(String filename) {
        // Keyed by "dur" plus the file name; null when the file has no stored duration.
        return prefs.getString("dur"+filename, null);
    }

    public void setFileDuration(String filename, String duration) {
        prefs.edit().putString("dur"+filename, duration).apply();
    }

    /** 视频播放界面左边工具按钮中的音量控制图标是否开启点击状态 */
    public boolean isSpeakerOn(String deviceId) {
        return prefs.getBoolean("speaker"+deviceId, false);
    }

    public void setDeviceSpeakerStatus(String deviceId, boolean isOn) {
        prefs.edit().putBoolean("speaker"+deviceId, isOn).apply();
    }

    public void deleteDeviceSpeakerStatus(String deviceId) {
        prefs.edit().remove("speaker"+deviceId).apply();
    }

    /** 相机设备已保存的Wifi密码 */
    public String getWifiPassword(String name) {
        // A missing password reads as an empty string.
        return prefs.getString("wifiMM"+name, "");
    }

    public void setWifiPassword(String name, String password) {
        prefs.edit().putString("wifiMM"+name, password).apply();
    }

    public void deleteSavedPassword(String name) {
        prefs.edit().remove("wifiMM"+name).apply();
    }

    public void deleteCameraName(String name) {
        // Removes the key equal to name itself, with no prefix, unlike the other delete methods.
        prefs.edit().remove(name).apply();
    }

    /**
     * 设置相机设备页面保存wifi密码到本地
     */
    public boolean isSavePassword() {
        return prefs.getBoolean("baocunMM", false);
    }

    public void setSavePassword(boolean save) {
        prefs.edit().putBoolean("baocunMM", save).apply();
    }

    /**
     * 是否保存手动连接密码
     */
    public boolean isSaveManualConnectPassword() {
        return prefs.getBoolean("saveManualPassword", false);
    }

    public void setSaveManualConnectPassword(boolean save) {
        prefs.edit().putBoolean("saveManualPassword", save).apply();
    }


    /** 获取推送开关属性 */
    public boolean getNotifyEnable(String deviceId) {
        // Push, vibrate and warning tone default to true for a device with no stored value, while
        // the speaker state defaults to false.
        return prefs.getBoolean("Notify_msg"+deviceId, true);
    }

    /** 设置推送开关属性 */
    public void setNotifyEnable(String deviceId, boolean enable) {
        prefs.edit().putBoolean("Notify_msg"+deviceId, enable).apply();
    }

    /** 获取是否震动 */
    public boolean getVibrateEnable(String deviceId) {
        return prefs.getBoolean("Alarm_vibrate"+deviceId, true);
    }

    /** 设置是否震动 */
    public void setVibrateEnable(String deviceId, boolean enable) {
        prefs.edit().putBoolean("Alarm_vibrate"+deviceId, enable).apply();
    }

    /** 获取是否警报音 */
    public boolean getWarningToneEnable(String deviceId) {
        return prefs.getBoolean("Alarm_warning"+deviceId, true);
    }

    /** 设置是否警报音 */
    public void setWarningToneEnable(String deviceId, boolean enable) {
        prefs.edit().putBoolean("Alarm_warning"+deviceId, enable).apply();
    }
}
