/*
 * Alerts the user to a motion event for a device identified by UID by vibrating for 200 ms and
 * playing a bundled sound, each only when that device's settings in CameraPrefs enable it. A
 * single instance, created on the first getInstance call, holds the vibrator, a two-stream
 * SoundPool with the sound already loaded, and the preferences.
 */
package com.obrerix.hicamera.utils;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Vibrator;

import com.obrerix.hicamera.R;
import com.obrerix.hicamera.camera.CameraPrefs;

public class MotionEvenReminder {

    private Vibrator mVibrator;

    private boolean hasVibrator = false;
    private int warningVoice;
    private SoundPool mSoundPool;

    private Context mContext;

    private CameraPrefs prefs;

    private static MotionEvenReminder mMotionEvenReminder=null;

    /**
     * Later calls return the first instance and ignore their context argument; the instance keeps
     * the first context.
     */
    public static MotionEvenReminder getInstance(Context context){
        if(mMotionEvenReminder==null)
            mMotionEvenReminder=new MotionEvenReminder(context);
        return mMotionEvenReminder;
    }

    @SuppressWarnings("deprecation")
    private MotionEvenReminder(Context context){

        mContext = context;

        mVibrator=(Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE);


        hasVibrator = mVibrator.hasVibrator();

        // SoundPool.Builder exists only from API 21, so older systems use the deprecated
        // constructor with the same two streams on the music stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //5.0以上使用
            SoundPool.Builder builder = new SoundPool.Builder();
            //传入音频的数量
            builder.setMaxStreams(2);
            //AudioAttributes是一个封装音频各种属性的方法
            AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
            //设置音频流的合适的属性
            attrBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
            //加载一个AudioAttributes
            builder.setAudioAttributes(attrBuilder.build());
            mSoundPool =builder.build();
        } else {
            //5.0以下使用
            mSoundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
        }

        // The returned sound ID is kept for warningTone.
        warningVoice = mSoundPool.load(mContext, R.raw.video_record_sound, 1);
        prefs = CameraPrefs.getInstance(context);

    }

    public void warning(String UID){
        vibrate(UID);
        warningTone( UID);
    }

    private void vibrate(String UID){
        // Vibrate on a detected motion event if vibration is enabled for this device
        if(hasVibrator) {

            if (prefs.getVibrateEnable(UID)) {
                mVibrator.vibrate(200);
            }
        }
    }

    private void warningTone(String UID){

        if(!prefs.getWarningToneEnable(UID))
            return;

        if(warningVoice!=-1){
            // Plays once at full volume on both channels, with priority 0, no loop and normal
            // rate.
            mSoundPool.play(warningVoice, 1, 1, 0, 0, 1);
        }
    }

}
