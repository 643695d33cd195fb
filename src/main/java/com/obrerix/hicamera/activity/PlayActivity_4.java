/*
 * Shows one camera's live video full screen and drives its talk, snapshot, recording and
 * resolution controls. The camera is looked up from the "device_did" intent extra before any view
 * is set up, because viewInit and dataInit both read it. Each YUV frame arrives on the EV video
 * listener's thread. It is denoised in place, stored in fields and signalled to the UI handler,
 * which hands it to the GL renderer; the same frame also feeds the MP4 recorder and the snapshot
 * and video helpers. Recording and audio state live in static fields of DeviceListViewAdapter
 * shared with the list screen, so this screen reads them on entry and writes them on each toggle.
 * Leaving by back keeps the stream running, while any other pause stops recording, video and
 * speaker and closes the screen.
 */
package com.obrerix.hicamera.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.SoundPool;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.Pair;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fendavex.audioutils.AudioPlayer;
import com.fendavex.audioutils.CustomAudioRecorder;
import com.fendavex.audioutils.CustomBuffer;
import com.fendavex.camera.EVCamera;
import com.fendavex.camera.ICamera;
import com.fendavex.dbutils.DBHelper;
import com.fendavex.listener.IRespondListener;
import com.fendavex.listener.IVideoDataListener;
import com.fendavex.protocol.CommandDefs;
import com.fendavex.utils.CommonUtils;
import com.fendavex.utils.TakePictureUtil;
import com.fendavex.utils.TakeVideoUtil;
import com.jarvislau.destureviewbinder.GestureViewBinder;
import com.obrerix.hicamera.R;
import com.obrerix.hicamera.adapter.DeviceListViewAdapter;
import com.obrerix.hicamera.camera.CameraApplication;
import com.obrerix.hicamera.camera.CameraPrefs;
import com.obrerix.hicamera.service.CameraStatusEvent;
import com.obrerix.hicamera.service.DeviceNoticeEvent;
import com.obrerix.hicamera.utils.GLFrameRenderer;
import com.obrerix.hicamera.utils.Pub;
import com.obrerix.hicamera.view.MyAnimation;
import com.obrerix.jh_HiSi_Lib.JH_HiSi;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PlayActivity_4 extends Activity {

    private GLSurfaceView surfaceView = null;
    private GLFrameRenderer render = null;

    private ICamera camera = null;
    /**
     * What-codes posted to handler and switched on in dealMessage.
     */
    private static final int MESSAGE_YUV_DATA = 1;
    private static final int MESSAGE_WAIT_ONINE = 2;
    private static final int MESSAGE_POWER_LEVEL_CHANGED = 101;
    private static final int MESSAGE_SOUND_POOL =3;

    private Button btn_power;
    private Button btn_back;
    private TextView btn_fbl;
    private Button btn_voice;
    private Button btn_mic;
    private ImageView iv_voice;

    private Button btn_snap;
    private Button btn_record;

    private TextView text_record_period1;

    /**
     * Latest frame from the video listener, overwritten on every frame. The handler renders
     * whatever is here when its message is handled, so a late message shows the newest frame
     * rather than the one that queued it.
     */
    private byte[] yuv_data = null;
    private int yuv_width = 0;
    private int yuv_height = 0;

    /**
     * Loaded from Pub in viewInit and copied into the static CustomAudioRecorder.talkVol before
     * the recorder is built.
     */
    private int talkVol = 50;

    private CustomAudioRecorder audioRecorder = null;
    private CustomBuffer audioBuffer = null;
    private AudioPlayer audioPlayer = null;

    private boolean isFullDuplex = false;
    private int RecTime =0;
    private Handler RecHandler = new Handler();
    /**
     * Polls the native recorder's time, divides it by 1000 and shows the result as hh:mm:ss. For
     * example, 3725000 becomes 3725, which gives hour 1, minute 62 % 60 = 2 and second 5, so
     * "01:02:05". It reposts itself every 500 ms, so it keeps running until RecHandler's callbacks
     * are removed on stop or destroy.
     */
    private Runnable RecTimeRunable =new Runnable() {
        @Override
        public void run() {
            RecTime = JH_HiSi.HiSi_GetRecordTime() / 1000;
            int second = RecTime %60;
            int minite = RecTime /60 %60;
            int hour = RecTime /3600;
            String strTime = String.format("%02d:%02d:%02d",hour,minite,second);
            text_record_period1.setText(strTime);
            RecHandler.postDelayed(this, 500);
        }
    };

    private SoundPool soundPool;
    private TakePictureUtil takePictureUtil;
    private TakeVideoUtil takeVideoUtil;

    private CameraPrefs mCameraPrefs;
    private DBHelper helper;
    /**
     * Stays true until the user leaves by the back button or back key. onPause uses it to choose
     * between shutting the camera session down and leaving it running.
     */
    private boolean bStop = true;

    /**
     * Frame animation on iv_voice shown while the talk button is held; a new one is built on each
     * press.
     */
    private MyAnimation.FramesSequenceAnimation animation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // Full screen, shown over the lock screen, and the screen is turned on and kept on while
        // this activity is visible.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_play4);
        mCameraPrefs = CameraPrefs.getInstance(this);
        // Must run before viewInit, which calls camera.getID() to pick the placeholder image and
        // to build the capture helpers.
        getDataFromOther();
        helper = DBHelper.getInstance(this);
        viewInit();
        dataInit();
        // Placed after viewInit because iv_voice is only assigned there.
        animation = MyAnimation.getInstance(this,R.array.voice_anim, 3).createProgressDialogAnim(iv_voice);
    }

    private void viewInit() {
        text_record_period1 = (TextView) findViewById(R.id.tv_record_time2);
        btn_power = (Button) findViewById(R.id.btn_power);
        btn_power.setVisibility(View.GONE);
        btn_back = (Button) findViewById(R.id.btn_exit_full);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A running TakeVideoUtil capture blocks leaving. Otherwise bStop is cleared so
                // that onPause leaves the camera running.
                if (takeVideoUtil.isTakeVideo()) {
                    Toast.makeText(PlayActivity_4.this, R.string.notice_3, Toast.LENGTH_SHORT).show();
                } else {
                    bStop = false;
                    finish();
                }
            }
        });

        btn_fbl = (TextView) findViewById(R.id.tv_fbl_2);
        btn_fbl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The resolution can't change during the shared MP4 recording, because that
                // recording was opened with a size taken from the quality at its start.
                if (DeviceListViewAdapter.bRecording) {
                    Toast.makeText(PlayActivity_4.this, R.string.notice_3, Toast.LENGTH_SHORT).show();
                } else {
                    final PopupMenu popupMenu = new PopupMenu(PlayActivity_4.this, btn_fbl);
                    getMenuInflater().inflate(R.menu.resolution_menu, popupMenu.getMenu());
                    popupMenu.show();
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Menu ids map to quality codes 0 to 3 (1080, 720, 640, 480). An
                            // unknown id keeps the old code, so nothing is sent. For example,
                            // picking 720 while at 1080 turns 0 into 1, and changeVideoQuality
                            // runs.
                            int oldQuality = camera.readVideoQuality();
                            int newQuality = oldQuality;
                            switch (item.getItemId()) {
                                case R.id.resolution_1080:
                                    newQuality = 0;
                                    break;
                                case R.id.resolution_720:
                                    newQuality = 1;
                                    break;
                                case R.id.resolution_640:
                                    newQuality = 2;
                                    break;
                                case R.id.resolution_480:
                                    newQuality = 3;
                                    break;
                                default:
                                    break;
                            }
                            if (oldQuality != newQuality) {
                                changeVideoQuality(handler, newQuality);
                            }
                            return true;
                        }
                    });
                }
            }
        });
        btn_voice = (Button) findViewById(R.id.btn_sperker2);
        btn_voice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggling audio is also refused while the shared recording runs.
                if (DeviceListViewAdapter.bRecording) {
                    Toast.makeText(PlayActivity_4.this, R.string.notice_3, Toast.LENGTH_SHORT).show();
                } else {
                    DeviceListViewAdapter.switch_audio(PlayActivity_4.this, camera, btn_voice);
                }
            }
        });
        iv_voice = (ImageView) findViewById(R.id.iv_voice);
        btn_mic = (Button) findViewById(R.id.btn_mic);
        btn_mic.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Push-to-talk: pressing starts the animation and talk, and releasing or
                // cancelling stops both. Returning true keeps this button receiving the rest of
                // the gesture, including its up event.
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if(animation !=null)
                        {
                            animation =null;
                        }
                        iv_voice.setVisibility(View.VISIBLE);
                        animation = MyAnimation.getInstance(PlayActivity_4.this,R.array.voice_anim, 3).createProgressDialogAnim(iv_voice);
                        animation.start();
                        startTalk(camera);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if(animation!=null)
                        {
                            animation.stop();
                        }
                        iv_voice.setVisibility(View.GONE);
                        stopTalk(camera);
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
        btn_snap = (Button) findViewById(R.id.btn_snap2);
        btn_snap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSnap();
            }
        });

        btn_record = (Button) findViewById(R.id.btn_redict_record2);
        btn_record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoRecord();
            }
        });
        surfaceView = (GLSurfaceView) this
                .findViewById(R.id.surface_view_4);
        // The GLES 2 context version has to be set before setRenderer.
        surfaceView.setEGLContextClientVersion(2);
        render = new GLFrameRenderer();
        // Until the first frame arrives, the renderer shows the camera's saved photo, or the
        // default image if there is none.
        Bitmap map = CommonUtils.getDevicePhoto(this, camera.getID());
        if (map == null) {
            render.writeBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.default_img));
        } else {
            render.writeBitmap(map);
        }
        surfaceView.setRenderer(render);

        RelativeLayout layout_full_screen = (RelativeLayout) findViewById(R.id.layout_full_screen);
        // Pinch and drag on the video are bound only above API 23.
        if (Build.VERSION.SDK_INT > 23) {
            GestureViewBinder.bind(this, layout_full_screen, surfaceView).setFullGroup(true);
        }

        if (camera != null) {

            EVCamera.setVideoListener(new IVideoDataListener() {
                @Override
                public void OnYUVData(String cameraId, byte[] yuvData, int length, int width, int height) {
                    // Runs on the listener's thread. The frame is denoised in place, so the
                    // display, the recorder and both helpers all receive the denoised bytes.
                    JH_HiSi.na3DNoiseReduction(yuvData, width, height);
                    yuv_data = yuvData;
                    yuv_width = width;
                    yuv_height = height;
                    // Rendering must happen on the main thread, so only a signal is sent here; the
                    // data itself goes through the yuv_* fields.
                    handler.sendEmptyMessage(MESSAGE_YUV_DATA);
                    if (DeviceListViewAdapter.bRecording) {
                        JH_HiSi.Hisi_AddVideoFrame(width, height, yuvData, length);
                    }
                    if (takeVideoUtil != null) {
                        takeVideoUtil.OnYUVData(cameraId, yuvData, length, width, height);
                    }
                    if (takePictureUtil != null) {
                        takePictureUtil.OnYUVData(cameraId, yuvData, length, width, height);
                    }
                }

                @Override
                public void OnNALUData(String cameraId, byte[] bytesNaluData, int flag, int timestamp) {

                }
            });
            talkVol = Pub.getTalkVol();
            CustomAudioRecorder.talkVol = talkVol;
            audioRecorder = new CustomAudioRecorder(PlayActivity_4.this, new CustomAudioRecorder.AudioRecordResult() {
                @Override
                public void AudioRecordData(byte[] buffer, int size) {
                    // audioPlayer is assigned after this callback is created, but the callback
                    // only fires once StartRecord runs on a mic press, and by then audioPlayer is
                    // set.
                    if (camera != null) {
                        audioPlayer.getPlayData();
                        camera.TalkAudioData(buffer, size);
                    }
                }
            });
            // Half-duplex is switched off in both the shared AudioPlayer flag and this screen's
            // own flag.
            AudioPlayer.isHalfDuplex = false;
            isFullDuplex = false;
            audioBuffer = new CustomBuffer();
            audioPlayer = new AudioPlayer(PlayActivity_4.this, audioBuffer);
            takePictureUtil = new TakePictureUtil(this, camera.getID(), helper, R.raw.snap_sound, R.string
                    .take_success, R.string.take_failed,false);
            takeVideoUtil = new TakeVideoUtil(this, camera.getID(), helper, R.id.layout_record_view2);
            takeVideoUtil.setResId(R.id.layout_record_view2, R.id.tv_record_time2, R.id.image_take_video2);
        }

    }

    private void dataInit() {
        // Restores the UI from shared state. A recording started on the list screen shows its
        // panel and restarts the timer label, and the speaker icon follows isAudio.
        if (DeviceListViewAdapter.bRecording) {
            findViewById(R.id.layout_record_view2).setVisibility(View.VISIBLE);
            btn_record.setBackgroundResource(R.mipmap.direct_video_h);
            RecHandler.post(RecTimeRunable);
        }
        if (DeviceListViewAdapter.isAudio) {
            btn_voice.setBackgroundResource(R.mipmap.speaker2x);
        } else {
            btn_voice.setBackgroundResource(R.mipmap.speaker_disabled2x);
        }
        updateVideoQualityUI();
    }

    /**
     * Reads the quality code back from the camera and labels the button. A code outside 0 to 3
     * leaves the text as it was.
     */
    private void updateVideoQualityUI() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (camera.readVideoQuality()) {
                    case 0:
                        btn_fbl.setText("1080P");
                        break;
                    case 1:
                        btn_fbl.setText("720P");
                        break;
                    case 2:
                        btn_fbl.setText("640P");
                        break;
                    case 3:
                        btn_fbl.setText("480P");
                        break;
                }
            }
        });
    }

    /**
     * Runs on the main thread through handler.
     */
    private void dealMessage(Message msg) {
        switch (msg.what) {
            case MESSAGE_YUV_DATA:
                // Renders the frame currently held in the yuv_* fields.
                render.writeSample(yuv_data, yuv_width, yuv_height);
                break;
            // Levels 1 to 6 select the images power_0 to power_5. Any other value leaves the
            // button visible with its current background.
            case MESSAGE_POWER_LEVEL_CHANGED:
                btn_power.setVisibility(View.VISIBLE);
                int power = camera.readPowerState();
                switch (power) {
                    case 1:
                        btn_power.setBackgroundResource(R.mipmap.power_0);
                        break;
                    case 2:
                        btn_power.setBackgroundResource(R.mipmap.power_1);
                        break;
                    case 3:
                        btn_power.setBackgroundResource(R.mipmap.power_2);
                        break;
                    case 4:
                        btn_power.setBackgroundResource(R.mipmap.power_3);
                        break;
                    case 5:
                        btn_power.setBackgroundResource(R.mipmap.power_4);
                        break;
                    case 6:
                        btn_power.setBackgroundResource(R.mipmap.power_5);
                        break;
                }
                break;
            default:
                break;
        }
    }

    private void getDataFromOther() {
        Intent intent = this.getIntent();
        // camera stays null when there is no intent.
        if (intent != null) {
            camera = ((CameraApplication) getApplication()).getCameraList()
                    .getCamera(intent.getStringExtra("device_did"));
        }
    }

    /**
     * Created while the activity is constructed, so it is bound to the main looper and dealMessage
     * runs on the UI thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            dealMessage(msg);
        }
    };


    private void startTalk(ICamera camera) {
        switchTalk(camera, true);
    }

    private void stopTalk(ICamera camera) {
        switchTalk(camera, false);
    }

    /**
     * Camera talk is started before the microphone and stopped after it, so every captured buffer
     * is sent while talk is on.
     */
    private void switchTalk(ICamera camera, boolean startOrStop) {
        if (startOrStop) {
            camera.StartTalk();
            audioRecorder.StartRecord();
        } else {
            audioRecorder.StopRecord();
            camera.StopTalk();
        }
    }

    private void doSnap() {
        CameraApplication.playSnapSound();
        takePictureUtil.doSnap();
    }

    /**
     * Toggles the shared MP4 recording. On start, the file is named from a yyyyMMddHHmmss
     * timestamp with the .avi extension swapped for .mp4. The output is sized from the current
     * quality's interpolation resolution, and the native recorder also gets the list adapter's
     * frame buffer and size.
     */
    private void videoRecord() {
        CameraApplication.playRecordSound();
        if (!DeviceListViewAdapter.bRecording) {
            btn_record.setBackgroundResource(R.mipmap.direct_video_h);
            //开始录像
            Date date = new Date();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            String time = simpleDateFormat.format(date);
            String path = CommonUtils.recordPathName(this, camera.getID(), time).replace(".avi", ".mp4");
            Pair<Integer, Integer> vq = Pub.getVideoInterpolationResolution(camera.readVideoQuality());
            JH_HiSi.Hisi_StartRecord2Mp4(path, 20, vq.first, vq.second, true, DeviceListViewAdapter.videobuffer, DeviceListViewAdapter.yuv_width, DeviceListViewAdapter.yuv_height);
            findViewById(R.id.layout_record_view2).setVisibility(View.VISIBLE);
            text_record_period1.setVisibility(View.VISIBLE);
            // bRecording is set only after the native recorder has started, so the video listener
            // adds frames only once recording is open.
            RecHandler.post(RecTimeRunable);
            DeviceListViewAdapter.bRecording = true;
        } else {
            btn_record.setBackgroundResource(R.mipmap.direct_video);
            findViewById(R.id.layout_record_view2).setVisibility(View.GONE);
            text_record_period1.setVisibility(View.GONE);
            // Removing the callbacks stops the timer label; the native recording is stopped next.
            RecHandler.removeCallbacksAndMessages(null);
            JH_HiSi.Hisi_StopRecord();
            DeviceListViewAdapter.bRecording = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause means events are handled only while this
        // screen is in the foreground.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops queued frame and power messages so none reach a paused screen.
        handler.removeCallbacksAndMessages(null);
        // A pause other than a back exit ends the whole session: recording, video stream and
        // speaker are stopped, then the screen closes.
        if(bStop)
        {
            if (DeviceListViewAdapter.bRecording) {
                videoRecord();
            }
            if (camera != null) {
                if (camera.isStartVideo()) {
                    camera.StopVideo();
                }
            }

            // A speaker left on is switched off through the shared toggle, with no button passed.
            if(mCameraPrefs.isSpeakerOn(camera.getID()))
            {
                DeviceListViewAdapter.switch_audio(PlayActivity_4.this, camera, null);
            }
            finish();
        }
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Back leaves a recording running, timed by the list from then on: this screen's timer
        // label stops with the screen.
        RecHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Delivered on the main thread, since videoRecord and finish change views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void cameraDisconnect(CameraStatusEvent event) {
        if (camera != null) {
            // A disconnect of this camera ends the session. An open recording is closed first,
            // and the list screen is told to stop the camera.
            if (camera.getID().equals(event.cameraID) && event.cameraMessageType == EVCamera.STATUS_DISCONNECT) {
                if (DeviceListViewAdapter.bRecording) {
                    videoRecord();
                }
                DeviceListViewAdapter.bStopCamera = true;
                finish();
            }
        }
    }
    /**
     * No thread mode is given, so this runs on the posting thread. It only sends a message, and
     * handler then moves the power update to the main thread.
     */
    @Subscribe
    public void getDeviceNoticeEvent(DeviceNoticeEvent event)
    {
        Log.d("OnEVCommand", "getDeviceNoticeEvent: "+ event.cameraID+ "   "+ event.noticeEventType);
        switch (event.noticeEventType)
        {
            case CommandDefs.Notice_VoltaStatus.notice_type:
                handler.sendEmptyMessage(MESSAGE_POWER_LEVEL_CHANGED);
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key follows the same rule as the back button; the key is consumed in both
        // cases.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (takeVideoUtil.isTakeVideo()) {
                Toast.makeText(this, R.string.notice_3, Toast.LENGTH_SHORT).show();
            } else {
                bStop = false;
                finish();
            }

            return true;
        } else if (keyCode == KeyEvent.KEYCODE_HOME) {

            // The home key code is consumed here and not passed to the superclass.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Stops the stream, asks the camera for the new quality and ignores the reply, then restarts
     * the stream and saves the quality. Quality 0 restarts with StartVideo(0), and every other
     * quality restarts with StartVideo(1). For example, choosing 480 (code 3) calls StartVideo(1),
     * saves 3, and the button is relabelled from readVideoQuality.
     */
    private void changeVideoQuality(Handler handler, final int quality) {
        if (camera.isStartVideo()) {
            camera.StopVideo();
        }
        camera.setVideoQuality(quality, new IRespondListener() {
            @Override
            public void OnResult(String cameraId, int cmdId, Object data) {
            }
        });
        if(quality ==0)
        {
            camera.StartVideo(0);
        }
        else{
            camera.StartVideo(1);
        }
        camera.saveVideoQuality(quality);
        updateVideoQualityUI();
    }

}
