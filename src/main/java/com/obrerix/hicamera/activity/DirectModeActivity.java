/*
 * Runs a direct connection to one camera found by a local search. It shows the camera's live video
 * and offers snapshots, MP4 recording, listening, push-to-talk and device controls. onCreate stops
 * the application's regular camera list and starts the search; the search listener posts the found
 * device to `handler`, and dealMessage adds it to the direct-mode list, takes camera 0 and runs
 * cameraInit, which wires the static EVCamera video and audio listeners and the audio player and
 * recorder, then asks the bound CameraStartService to start the list. Status events, notices,
 * frames and search results are all turned into `handler` messages, so views change on the main
 * thread. Leaving runs end_play to detach the listeners and stop the camera before the screen
 * finishes.
 */
package com.obrerix.hicamera.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.fendavex.audioutils.AudioPlayer;
import com.fendavex.audioutils.CustomAudioRecorder;
import com.fendavex.audioutils.CustomBuffer;
import com.fendavex.audioutils.CustomBufferData;
import com.fendavex.audioutils.CustomBufferHead;
import com.fendavex.bean.LEDInfoBean;
import com.fendavex.bean.ParamsBean;
import com.fendavex.bean.SDCardStateBean;
import com.fendavex.camera.EVCamera;
import com.fendavex.camera.ICamera;
import com.fendavex.dbutils.DBHelper;
import com.fendavex.listener.IDataListener;
import com.fendavex.listener.IRespondListener;
import com.fendavex.listener.IVideoDataListener;
import com.fendavex.protocol.CommandDefs;
import com.fendavex.utils.CommonUtils;
import com.fendavex.utils.TakePictureUtil;
import com.fendavex.utils.TakeVideoUtil;
import com.jarvislau.destureviewbinder.GestureViewBinder;
import com.obrerix.hicamera.R;
import com.obrerix.hicamera.SettingActivity;
import com.obrerix.hicamera.camera.CameraApplication;
import com.obrerix.hicamera.camera.CameraList;
import com.obrerix.hicamera.camera.CameraPrefs;
import com.obrerix.hicamera.service.CameraStartService;
import com.obrerix.hicamera.service.CameraStatusEvent;
import com.obrerix.hicamera.service.DeviceNoticeEvent;
import com.obrerix.hicamera.utils.DoubleClickUtil;
import com.obrerix.hicamera.utils.GLFrameRenderer;
import com.obrerix.hicamera.utils.Pub;
import com.obrerix.hicamera.utils.SearchBellUtils;
import com.obrerix.hicamera.utils.SsidUtils;
import com.obrerix.hicamera.utils.statusbar.StatusBarUtil;
import com.obrerix.hicamera.view.MyAnimation;
import com.obrerix.jh_HiSi_Lib.JH_HiSi;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import java.io.File;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class DirectModeActivity extends Activity {

    private CameraApplication app;
    /**
     * The paired camera; null until startCamera sets it after pairing, and set back to null in
     * onDestroy.
     */
    private ICamera camera;
    private TakePictureUtil takePictureUtil;
    private TakeVideoUtil takeVideoUtil;
    /**
     * Size and dimensions of the most recent frame, written by VideoListener; yuv_width and
     * yuv_height stay 0 until the first frame arrives and are handed to the native recorder by
     * doRecord.
     */
    private int yuv_data_len=0 ;
    private int yuv_width =0;
    private int yuv_height=0;

    /**
     * True while the portrait layout is shown; startAudio, stopAudio and doRecord use it to pick
     * which icon set and which record indicator to change.
     */
    private boolean isPotraitScreenMode;
    /**
     * True while camera audio is being played; only startAudio and stopAudio change it.
     */
    private boolean isAudio=false;

    /**
     * Message codes handled by dealMessage on `handler`; each only needs a value distinct from the
     * others.
     */
    private final int MESSAGE_YUV_DATA = 1;
    private final int MESSAGE_PAIR_DEVICE = 3;
    private final int MESSAGE_PAIR_FAIL = 6;

    private final int MESSAGE_CONNECTED=88;

    private final int MESSAGE_DISCONNECT=99;
    private final int MESSAGE_POWER_LEVEL_CHANGED = 101;
    private final int MESSAGE_RECONNECT = 102;
    private final int MESSAGE_CONNECT_USER_FULL = 103;
    private static final int MESSAGE_BUTTON_STATUE_CHANGED = 300;

    private static final int MESSAGE_SD_NOT_EXIT = 201;
    private static final int MESSAGE_SD_FORMAT_ERROR = 202;
    private static final int MESSAGE_SD_IS_FULL = 203;

    /**
     * Request code passed to the system settings page when the user chooses to grant the
     * microphone permission there.
     */
    private static final int REQUEST_MIC_PERMISSION = 100;
    /**
     * Talk volume; the default is replaced in cameraInit by Pub.getTalkVol() and copied into the
     * static CustomAudioRecorder.talkVol.
     */
    private int talkVol = 50;


    private LinearLayout layout_1;
    private RelativeLayout layout_full_screen;
    private RelativeLayout layout_small_screen;
    private RelativeLayout searchZone;
    private LinearLayout layout_record_view;
    private LinearLayout layout_record_view1;
    private ProgressBar progressBar2;
    private ProgressBar progressBar3;
    private ImageView btn_back;
    private Button btn_enter_fullScreen;
    private Button btn_exit_fullScreen;
    private ImageView iv_power;
    private ImageView iv_power1;
    private ImageView iv_voice1;
    private ImageView iv_voice2;

    private Button btn_snap;
    private Button btn_snap1;
    private Button btn_record;
    private Button btn_record1;
    private Button btn_speaker;
    private Button btn_speaker1;
    private Button btn_LR;
    private Button btn_UD;
    private Button btn_led;
    private Button btn_led_h;
    private Button btn_mic_full;
    private Button btn_mic_small;

    private TextView tv_fbl;
    private TextView tv_quality;
    private TextView tv_name;
    private TextView tv_record_time;
    private TextView tv_record_time1;

    /**
     * One renderer is set on both surfaces, so a frame written to it appears on whichever surface
     * is visible.
     */
    private GLFrameRenderer render;
    private GLSurfaceView surface_view;
    private GLSurfaceView surface_view1;

    private MyAnimation.FramesSequenceAnimation animation1;
    private MyAnimation.FramesSequenceAnimation animation2;
    /**
     * Binder of CameraStartService; null until onServiceConnected, so cameraInit and the reconnect
     * message skip the start call until then.
     */
    private CameraStartService.CameraStartBinder mCameraStartBinder;


    //====================下面是录像=======
    private Handler RecHandler = new Handler();
    /**
     * isRecording marks an MP4 recording in progress. Its clock runs on RecHandler, separate from
     * `handler`, so clearing `handler` on disconnect or after a search result does not stop it;
     * doRecord stops it by clearing RecHandler.
     */
    private boolean isRecording = false;
    private int RecTime = 0;
    private Runnable RecTimeRunable = new Runnable() {
        @Override
        public void run() {
            // Reads the elapsed time from the native recorder, divides it by 1000 and splits the
            // quotient as seconds: a reading of 3725000 gives t 3725, sh 5, sm 62 % 60 = 2 and
            // hour 1, shown as 01:02:05. Hours are not wrapped, so after 99 hours the first field
            // grows past two digits.
            int t = JH_HiSi.HiSi_GetRecordTime();
            t = t / 1000;
            RecTime = t;
            int sh = t % 60;
            int sm = t / 60;
            sm = sm % 60;
            int sHour = t / 3600;
            String strText = String.format("%02d:%02d:%02d", sHour, sm, sh);
            tv_record_time.setText(strText);
            tv_record_time1.setText(strText);
            // Reposts itself every 500 ms until doRecord removes all RecHandler callbacks; both
            // text views are updated, so the clock is right in either orientation.
            RecHandler.postDelayed(this, 500);
        }
    };
//===============声音录制===================
    private CustomAudioRecorder audioRecorder;
    /**
     * AudioListener puts decoded camera audio into audioBuffer, and audioPlayer, created on that
     * buffer in cameraInit, plays it while listening is on.
     */
    private AudioPlayer audioPlayer;
    private CustomBuffer audioBuffer;


    /**
     * Progress dialog shown for the 600 ms between end_play and finish when the back button leaves
     * a paired camera.
     */
    private SweetAlertDialog dialog; // 销毁当前页面的对话框

    /**
     * Refers to the latest frame array from VideoListener, not a copy; a MESSAGE_YUV_DATA draw
     * uses whatever frame it refers to when handled, so several queued messages may draw the same
     * newest frame.
     */
    private byte [] yuv_data ;
    private CameraPrefs mCameraPrefs;

    private SearchBellUtils util; // 搜索工具类
    private ConnectivityManager connectivityManager; // 网络连接工具类

    private CameraList cameraList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_direct_mode);
        StatusBarUtil.setRootViewFitsSystemWindows(this, true);
        StatusBarUtil.setTranslucentStatus(this);
        if (!StatusBarUtil.setStatusBarDarkTheme(this, true)) {
            StatusBarUtil.setStatusBarColor(this, 0x55000000);
        } else {
            StatusBarUtil.setStatusBarColor(this, Color.WHITE);
        }
        int currentNetworkType = SsidUtils.getActiveNetworkType(this);
        String currentSSID = SsidUtils.getSSID(this);
        if (currentNetworkType == 0) {
            TextUtils.equals(currentSSID, "JHCamera");
        }
        app =(CameraApplication) getApplication();
        mCameraPrefs=CameraPrefs.getInstance(this);
        cameraList =app.getCameraList();
        // The regular list is stopped first; the camera used here comes from the separate
        // direct-mode list built in startCamera.
        cameraList.Stop();
        // Static flag set for the life of this screen and cleared in end_play and onDestroy.
        CameraApplication.isDirectMode = true;
        isPotraitScreenMode = true;
        initView();
        // Arms a 60-second search timeout; SearchListener cancels it by clearing all handler work
        // when a device is found, and onPause clears it as well.
        handler.postDelayed(searchTimeoutRunnable, 60 * 1000);
        // The search runs before any camera exists, so canRespondClick rejects clicks until
        // pairing sets camera.
        start_pair();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so EventBus events reach this screen only while
        // it is in the foreground.
        EventBus.getDefault().register(this);
        Intent intent = new Intent(DirectModeActivity.this, CameraStartService.class);
        // BIND_AUTO_CREATE starts CameraStartService if needed; onServiceConnected then hands it
        // cameraList.
        bindService(intent, cameraStartServiceConnection, Context.BIND_AUTO_CREATE);
        // On return to this screen a still-connected camera gets the quality request again, which
        // restarts the video that onPause stopped, and its controls are redrawn; a disconnected
        // one is set up again by cameraInit. Before pairing camera is null and nothing happens.
        if (camera != null) {
            if (camera.isConnected()) {
                changeVideoQuality(2);
                updateLEDState();
                updateRotateState();
                updateIRState();
            } else {
                cameraInit();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
        // Clears every pending message and runnable on `handler`, including queued frame draws and
        // the search timeout; the recording clock on RecHandler is not touched here.
        handler.removeCallbacksAndMessages(null);
        // Portrait mode is restored before the recording is stopped, so doRecord takes its
        // portrait branch, resets both record buttons and hides the portrait indicator.
        if (!isPotraitScreenMode) {
            showPortraitScreen();
        }
        if (isRecording) {
            doRecord(camera, btn_record);
        }
        if (camera != null) {
            // Runs only once video has been started, which happens through changeVideoQuality
            // after cameraInit has created audioRecorder and audioPlayer.
            if (camera.isStartVideo()) {
                audioRecorder.StopRecord();
                audioPlayer.AudioPlayStop();
                // stopAudio also resets isAudio and the speaker icon, so the speaker shows off
                // when the screen returns.
                if (isAudio) {
                    stopAudio(camera, btn_speaker);
                }
                camera.StopAudio();
                camera.StopTalk();
                camera.StopVideo();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first leaves landscape full screen; only from portrait does it act like the back
        // button, with that button's search-cancel and recording checks.
        if (layout_full_screen.getVisibility() == View.VISIBLE) {
            showPortraitScreen();
        } else {
            btn_back.performClick();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        camera=null;
        CameraApplication.isDirectMode = false;
        // Empties the application's direct-mode camera list that startCamera filled, then unbinds
        // from the CameraStartService bound in onResume.
        app.clearDirectModeCameraList();
        unbindService(cameraStartServiceConnection);
    }

    /**
     * Replaces cameraList with the application's direct-mode list, adds the paired device and
     * takes entry 0, which is the new device only if the list was empty; later service starts and
     * reconnects use this list.
     */
    private void startCamera(String deviceId, String deviceName, String deviceUser, String devicePwd) {
        cameraList = app.getDirectModeCameraList();
        cameraList.Add(deviceName, deviceId, deviceUser, devicePwd);
        camera = cameraList.getCamera(0);
        cameraInit();
    }

    /**
     * Builds the per-camera helpers: a fresh audio buffer and player, the snapshot and record-view
     * utilities keyed by camera ID, and the static EVCamera video and audio listeners that feed
     * this screen. It runs from startCamera and again from onResume for a disconnected camera, so
     * each run replaces these objects, while the talk recorder is kept once created.
     */
    private void cameraInit(){
        audioBuffer = new CustomBuffer();
        audioPlayer = new AudioPlayer(this, audioBuffer);
        DBHelper dbHelper = DBHelper.getInstance(this);
        takePictureUtil = new TakePictureUtil(this, camera.getID(), dbHelper, R.raw.snap_sound, R.string.take_success, R.string.take_failed, true);
        takeVideoUtil = new TakeVideoUtil(DirectModeActivity.this, camera.getID(), dbHelper, R.id.layout_record_view_1);
        takeVideoUtil.setResId(R.id.layout_record_view_1, R.id.record_time_1, R.id.record_circle);
        EVCamera.setVideoListener(new VideoListener());
        EVCamera.setAudioListener(new AudioListener());
        talkVol = Pub.getTalkVol();
        CustomAudioRecorder.talkVol = talkVol;
        AudioPlayer.isHalfDuplex = false;
        Log.d("TalkTest", "cameraInit: ");
        initRecorder();
        // If the service is already bound the direct-mode list starts now; otherwise
        // onServiceConnected starts it, so whichever of pairing and binding finishes last starts
        // the camera.
        if (mCameraStartBinder != null) {
            mCameraStartBinder.startCameraList(cameraList);
        }
    }

    private void initView() {
        // One progress dialog is built here with empty texts and reused by the back button.
        dialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        dialog.setContentText("");
        dialog.setTitleText("");
        searchZone = (RelativeLayout) findViewById(R.id.search_zone);
        // Returning true consumes every touch on the search zone, so the controls underneath
        // cannot be pressed while the search is shown.
        searchZone.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        iv_power = (ImageView) findViewById(R.id.iv_power);
        iv_power1 = (ImageView) findViewById(R.id.iv_power1);
        iv_voice1 = (ImageView) findViewById(R.id.iv_voice1);
        iv_voice2 = (ImageView) findViewById(R.id.iv_voice2);

        surface_view = (GLSurfaceView) findViewById(R.id.surface_view2);
        surface_view1 = (GLSurfaceView) findViewById(R.id.surface_view_3);
        // The GLES 2 context version must be set before setRenderer, as GLSurfaceView requires.
        surface_view.setEGLContextClientVersion(2);
        surface_view1.setEGLContextClientVersion(2);
        render = new GLFrameRenderer();
        // A default image is drawn until the first frame arrives.
        render.writeBitmap(BitmapFactory.decodeResource(getResources(),R.mipmap.default_img));
        surface_view.setRenderer(render);
        surface_view1.setRenderer(render);
        // Only the portrait surface is sized here; the landscape surface keeps its layout size.
        setSurfaceViewMeasure(surface_view);

        layout_full_screen = (RelativeLayout) findViewById(R.id.layout_full_screen);
        layout_1= (LinearLayout) findViewById(R.id.layout_1);
        layout_small_screen = (RelativeLayout) findViewById(R.id.layout_small_screen);

        // GestureViewBinder is bound to the full-screen surface only when SDK_INT is above M (API
        // 23), that is from API 24.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            GestureViewBinder.bind(this, layout_full_screen, surface_view1).setFullGroup(true);
        }

        progressBar2 = (ProgressBar) findViewById(R.id.progressBar2);
        progressBar3 = (ProgressBar) findViewById(R.id.progressBar3);
        layout_record_view = (LinearLayout) findViewById(R.id.layout_record_time_l);
        layout_record_view1 = (LinearLayout) findViewById(R.id.layout_record_view2);
        tv_record_time = (TextView) findViewById(R.id.tv_record_time_3);
        tv_record_time1 = (TextView) findViewById(R.id.tv_record_time1);
        tv_name = (TextView) findViewById(R.id.tv_name);

        tv_quality = (TextView) findViewById(R.id.tv_quality);
        tv_quality.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Quality changes are refused during a recording, because doRecord passed the
                // quality-derived resolution and frame size to the recorder when it began.
                if (!canRespondClick(v)) return;
                if (isRecording) {
                    Toast.makeText(DirectModeActivity.this, R.string.notice_3, Toast.LENGTH_SHORT).show();
                    return;
                }
                switchVideoQuality(tv_quality);
            }
        });

        Button btn_tf = (Button) findViewById(R.id.btn_tf);
        btn_tf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!canRespondClick(v)) return;
                // Only an SDCardStateBean answer is used; its fields are copied one by one into
                // the bean returned by camera.getSDCardState(), and any other result type is
                // ignored.
                camera.querystorageState(new IRespondListener() {
                    @Override
                    public void OnResult(String cmd, int error, Object object) {
                        if(!(object instanceof SDCardStateBean)){ return;}
                        SDCardStateBean storageStatus=(SDCardStateBean)object;
                        SDCardStateBean cardStateBean = camera.getSDCardState();
                        cardStateBean.setTotalSize(storageStatus.getTotalSize());
                        cardStateBean.setFreeszie(storageStatus.getFreeszie());
                        cardStateBean.setSD_STATUS_IS_INSERT(storageStatus.getSD_STATUS_IS_INSERT());
                        cardStateBean.setSD_STATUS_IS_WRITABLE(storageStatus.getSD_STATUS_IS_WRITABLE());
                        cardStateBean.setSD_STATUS_IS_FREE(storageStatus.getSD_STATUS_IS_FREE());
                        cardStateBean.setSD_STATUS_IS_REC(storageStatus.getSD_STATUS_IS_REC());
                        cardStateBean.setSD_STATUS_IS_SNAP(storageStatus.getSD_STATUS_IS_SNAP());
                        cardStateBean.setSD_STATUS_IS_FORMATTING(storageStatus.getSD_STATUS_IS_FORMATTING());
                        // The callback may run off the main thread, so the toast is posted with
                        // runOnUiThread; without a card the browser is not opened.
                        if (cardStateBean.getSD_STATUS_IS_INSERT() == 0) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(DirectModeActivity.this, R.string.no_sdcard, Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else {
                            // The browser receives the camera ID under both device_did and did,
                            // plus the name, user and password.
                            Intent intent = new Intent(DirectModeActivity.this, TFDirectoryListActivity.class);
                            intent.putExtra("device_did", camera.getID());
                            intent.putExtra("did", camera.getID());
                            intent.putExtra("name", camera.getName());
                            intent.putExtra("user", camera.getUser());
                            intent.putExtra("pwd", camera.getPwd());
                            startActivity(intent);
                        }
                    }
                });


            }
        });

        Button btn_setting_1 = (Button) findViewById(R.id.btn_setting_1);
        btn_setting_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!canRespondClick(v)) return;
                Intent intent = new Intent(DirectModeActivity.this, SettingActivity.class);
                intent.putExtra("device_did", camera.getID());
                startActivity(intent);
            }
        });

        tv_fbl = (TextView) findViewById(R.id.tv_fbl);
        tv_fbl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!canRespondClick(v)) return;
                if (isRecording) {
                    Toast.makeText(DirectModeActivity.this, R.string.notice_3, Toast.LENGTH_SHORT).show();
                    return;
                }
                switchVideoQuality(tv_fbl);
            }
        });

        btn_back = (ImageView) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the search zone is visible no camera exists yet, so back only stops the
                // search, clears handler work including the timeout and closes.
                if (searchZone.getVisibility() != View.GONE) {
                    util.stopSearch();
                    handler.removeCallbacksAndMessages(null);
                    finish();
                } else {
                    // Once paired, leaving is refused while takeVideoUtil reports a recording;
                    // otherwise end_play runs under the progress dialog, and 600 ms later any
                    // process network binding is undone on API 23 and up before the screen closes.
                    if (takeVideoUtil != null && takeVideoUtil.isTakeVideo()) {
                        Toast.makeText(DirectModeActivity.this, R.string.notice_3, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    dialog.show();
                    end_play();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                            if (connectivityManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                connectivityManager.bindProcessToNetwork(null);
                            }
                            finish();
                        }
                    }, 600);
                }
            }
        });

        btn_enter_fullScreen = (Button) findViewById(R.id.btn_full);
        btn_enter_fullScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Full screen opens only for a connected camera.
                if (!camera.isConnected()) return;
                showLandScreen();
            }
        });

        btn_exit_fullScreen = (Button) findViewById(R.id.btn_exit_fullScreen);
        btn_exit_fullScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPortraitScreen();
            }
        });

        btn_snap = (Button) findViewById(R.id.btn_snap);
        btn_snap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shutter sound plays before the click check, so it is heard even when the
                // press is ignored for no connection or a double click.
                CameraApplication.playSnapSound();
                if (!canRespondClick(v)) return;
                takePictureUtil.doSnap();
            }
        });
        // Landscape copy of the snapshot button with the same behaviour.
        btn_snap1 = (Button) findViewById(R.id.btn_snap1);
        btn_snap1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CameraApplication.playSnapSound();
                if (!canRespondClick(v)) return;
                takePictureUtil.doSnap();
            }
        });

        btn_record = (Button) findViewById(R.id.btn_record);
        btn_record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CameraApplication.playRecordSound();
                if (!canRespondClick(v)) return;
                // Both record buttons toggle the same isRecording state; the button passed decides
                // which image doRecord changes when a recording starts.
                doRecord(camera, btn_record);
            }
        });
        btn_record1 = (Button) findViewById(R.id.btn_redict_record1);
        btn_record1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CameraApplication.playRecordSound();
                if (!canRespondClick(v)) return;
                doRecord(camera, btn_record1);
            }
        });

        btn_speaker = (Button) findViewById(R.id.btn_sperker);
        btn_speaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!canRespondClick(v)) return;
                if (isRecording) {
                    Toast.makeText(DirectModeActivity.this, R.string.notice_3, Toast.LENGTH_SHORT).show();
                    return;
                }
                // switch_audio flips listening and updates only the pressed button; the other
                // orientation's speaker icon is refreshed when showLandScreen or
                // showPortraitScreen runs.
                switch_audio(camera, btn_speaker);
            }
        });
        btn_speaker1 = (Button) findViewById(R.id.btn_sperker1);
        btn_speaker1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!canRespondClick(v)) return;
                if (isRecording) {
                    Toast.makeText(DirectModeActivity.this, R.string.notice_3, Toast.LENGTH_SHORT).show();
                    return;
                }
                switch_audio(camera, btn_speaker1);
            }
        });

        btn_LR = (Button) findViewById(R.id.btn_LR);
        btn_LR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!canRespondClick(v)) return;
                // Toggles the mirror value: 0 becomes 1 and any other value 0. A new ParamsBean
                // carries the unchanged flip and contrast along, so setRotate sends all three
                // values together. The button images come from getDeviceParams through
                // updateRotateState, which runs on connect, resume and button-status notices.
                ParamsBean p = camera.getDeviceParams();
                int leftRight = p.getRotateMirror();
                leftRight = (leftRight == 0) ? 1 : 0;
                ParamsBean paramsBean = new ParamsBean();
                paramsBean.setContrast(p.getContrast());
                paramsBean.setRotateFlip(p.getRotateFlip());
                paramsBean.setRotateMirror(leftRight);

                camera.setRotate(paramsBean, new IRespondListener() {
                    @Override
                    public void OnResult(String did, int cmd, Object value) {
                        boolean result = (value instanceof Integer) ? ((Integer) value == 0) ? true : false : false;
                    }
                });
            }
        });

        btn_UD = (Button) findViewById(R.id.btn_UD);
        btn_UD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!canRespondClick(v)) return;
                // Same as the mirror button but toggling the flip value, with mirror and contrast
                // copied through unchanged.
                ParamsBean p = camera.getDeviceParams();
                int UD = p.getRotateFlip();
                UD = (UD == 0) ? 1 : 0;
                ParamsBean paramsBean = new ParamsBean();
                paramsBean.setContrast(p.getContrast());
                paramsBean.setRotateFlip(UD);
                paramsBean.setRotateMirror(p.getRotateMirror());

                camera.setRotate(paramsBean, new IRespondListener() {
                    @Override
                    public void OnResult(String did, int cmd, Object value) {
                        boolean result = (value instanceof Integer) ? ((Integer) value == 0) ? true : false : false;
                    }
                });
            }
        });

        btn_led = (Button) findViewById(R.id.btn_led);
        btn_led.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!canRespondClick(v)) return;
                switchLEDState();
            }
        });

        btn_led_h = (Button) findViewById(R.id.btn_led_h);
        btn_led_h.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!canRespondClick(v)) return;
                // Cycles the contrast value 0 → 1 → 2 → 0, and any unexpected value restarts at 1.
                // Like the rotate buttons it goes through setRotate with the two rotate values
                // copied unchanged, and updateIRState maps the stored value to the auto, normal
                // and high light icons.
                ParamsBean currentParams = camera.getDeviceParams();
                int contrast = currentParams.getContrast();
                switch (contrast) {
                    case 1:
                        contrast = 2;
                        break;
                    case 2:
                        contrast = 0;
                        break;
                    default:
                        contrast = 1;
                        break;
                }
                ParamsBean paramsBean = new ParamsBean();
                paramsBean.setRotateFlip(currentParams.getRotateFlip());
                paramsBean.setRotateMirror(currentParams.getRotateMirror());
                paramsBean.setContrast(contrast);

                camera.setRotate(paramsBean, new IRespondListener() {
                    @Override
                    public void OnResult(String did, int cmd, Object value) {
                        boolean result = (value instanceof Integer) ? ((Integer) value == 0) ? true : false : false;
                    }
                });
            }
        });

        // 全屏模式下，按住话筒说话
        btn_mic_full = (Button) findViewById(R.id.btn_mic_full);
        btn_mic_full.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Without the microphone permission the touch only starts one permission request,
                // guarded by permissionRequesting, and is consumed; talk does not start, so the
                // user presses again after granting.
                if (!AndPermission.hasPermissions(DirectModeActivity.this, Manifest.permission.RECORD_AUDIO)) { // 如果没有录音权限的话
                    if (!permissionRequesting) {
                        permissionRequesting = true;
                        requestPermission(DirectModeActivity.this, null, Manifest.permission.RECORD_AUDIO, REQUEST_MIC_PERMISSION);
                    }
                    return true;
                }
                // Returning true for ACTION_DOWN keeps the gesture coming to this listener, so the
                // matching UP or CANCEL stops talk even if the finger leaves the button.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // animation2 is shared by both mic buttons; each press replaces it with a
                        // new frame animation.
                        if (animation2 != null) {
                            animation2 = null;
                        }
                        iv_voice2.setVisibility(View.VISIBLE);
                        animation2 = MyAnimation.getInstance(DirectModeActivity.this, R.array.voice_anim, 3).createProgressDialogAnim(iv_voice2);
                        animation2.start();
                        // startTalk opens the camera talk channel and then the recorder, whose
                        // callback sends each captured chunk to the camera.
                        startTalk(camera);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (animation2 != null) animation2.stop();
                        iv_voice2.setVisibility(View.GONE);
                        stopTalk(camera);
                        break;
                }
                return true;
            }
        });

        // 半屏/小窗口模式下，按住话筒说话
        btn_mic_small = (Button) findViewById(R.id.btn_mic_small);
        // Portrait copy of the full-screen mic button, animating iv_voice1 instead of iv_voice2.
        btn_mic_small.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!AndPermission.hasPermissions(DirectModeActivity.this, Manifest.permission.RECORD_AUDIO)) { // 如果没有录音权限的话
                    if (!permissionRequesting) {
                        permissionRequesting = true;
                        Log.d("RecordTest", "onTouch: request permission");
                        requestPermission(DirectModeActivity.this, null, Manifest.permission.RECORD_AUDIO, REQUEST_MIC_PERMISSION);
                    }
                    return true;
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (animation2 != null) {
                            animation2 = null;
                        }
                        iv_voice1.setVisibility(View.VISIBLE);
                        animation2 = MyAnimation.getInstance(DirectModeActivity.this, R.array.voice_anim, 3).createProgressDialogAnim(iv_voice1);
                        animation2.start();
                        startTalk(camera);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (animation2 != null) animation2.stop();
                        iv_voice1.setVisibility(View.GONE);
                        stopTalk(camera);
                        break;
                }
                return true;
            }
        });

        Button btn_media = (Button) findViewById(R.id.btn_media);
        btn_media.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs no camera, so only the 500 ms double-click guard applies; the media list
                // is opened with device_did set to DirectMode instead of a camera ID.
                if (DoubleClickUtil.isFastDoubleClick(v, 500)) return;
                Intent intent = new Intent(DirectModeActivity.this, DirectMediaActivity.class);
                intent.putExtra("device_did", "DirectMode");
                startActivity(intent);
            }
        });

    }

    /**
     * Set while a microphone permission request is in progress so repeated touches do not start
     * more; cleared by onPermissionGranted and onPermissionDenied.
     */
    private boolean permissionRequesting = false;

    private void initRecorder() {
        // Built once; later calls return early, so reInitRecorder must null the field to get a new
        // recorder.
        if (audioRecorder != null) return;
        Log.d("TalkTest", "initRecorder: ");
        //===============声音录制===================
        audioRecorder = new CustomAudioRecorder(this, new CustomAudioRecorder.AudioRecordResult() {
            @Override
            public void AudioRecordData(byte[] pbyAudioData, int length) {
                // Each captured chunk of length bytes is passed to camera.TalkAudioData while
                // camera is set.
                if (camera != null) {
                    Log.d("TalkTest", "AudioRecordData: getData");
                    audioPlayer.getPlayData();
                    boolean fullDuplex = AudioPlayer.isFullDuplex;
                    camera.TalkAudioData(pbyAudioData, length);
                }
            }
        });
    }

    /**
     * Stops and releases an existing recorder before building a new one; with none yet it simply
     * builds one. Called after the microphone permission is granted.
     */
    private void reInitRecorder() {
        if (audioRecorder == null) {
            initRecorder();
        } else {
            audioRecorder.StopRecord();
            audioRecorder.releaseRecord();
            audioRecorder = null;
            initRecorder();
        }
    }

    private boolean canRespondClick(View v) {
        // A click counts only when a camera exists, is connected and this view was not clicked
        // within the last 500 ms, as judged by DoubleClickUtil.
        return null != camera && camera.isConnected() && !DoubleClickUtil.isFastDoubleClick(v, 500);
    }

    private void setSurfaceViewMeasure(GLSurfaceView glSurfaceView) {
        // The surface takes the full screen width and a 16:9 height: a width of 1080 px gives 1080
        // / 16 × 9 = 607.5, stored as 607 by the int cast.
        float width = getResources().getDisplayMetrics().widthPixels;
        float height = width / 16.f * 9.f;
        ViewGroup.LayoutParams layoutParams = glSurfaceView.getLayoutParams();
        layoutParams.width = (int) width;
        layoutParams.height = (int) height;
        glSurfaceView.setLayoutParams(layoutParams);
    }

    /**
     * Menu items map to the quality index also used by updateVideoQualityUI: 1080P is 0, 720P 1,
     * 640P 2 and 480P 3. An unknown item keeps the current value, and choosing the current quality
     * sends nothing.
     */
    private void switchVideoQuality(View showView) {
        PopupMenu popupMenu = new PopupMenu(this, showView);
        getMenuInflater().inflate(R.menu.resolution_menu, popupMenu.getMenu());
        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int currentVid = camera.readVideoQuality();
                int vid = currentVid;
                switch (item.getItemId()) {
                    case R.id.resolution_480:
                        vid = 3;
                        break;
                    case R.id.resolution_1080:
                        vid = 0;
                        break;
                    case R.id.resolution_640:
                        vid = 2;
                        break;
                    case R.id.resolution_720:
                        vid = 1;
                        break;
                }
                if (currentVid != vid) {
                    changeVideoQuality(vid);
                }
                return true;
            }
        });
    }


    /**
     * Values outside 0 to 3 leave both labels unchanged; the work is posted with runOnUiThread, so
     * it can be called from any thread.
     */
    private void updateVideoQualityUI() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int videoQuality = camera.readVideoQuality();
                switch (videoQuality) {
                    case 0:
                        tv_quality.setText("1080P");
                        tv_fbl.setText("1080P");
                        break;
                    case 3:
                        tv_quality.setText("480P");
                        tv_fbl.setText("480P");
                        break;
                    case 2:
                        tv_quality.setText("640P");
                        tv_fbl.setText("640P");
                        break;
                    case 1:
                        tv_quality.setText("720P");
                        tv_fbl.setText("720P");
                        break;
                }
            }
        });

    }

    /**
     * Toggles listening from isAudio; a null camera is ignored.
     */
    public void switch_audio(ICamera camera, View showView) {
        if (camera == null) return;
        if (isAudio) {
            stopAudio(camera, showView);
        } else {
            startAudio(camera, showView);
        }
    }

    /**
     * Starts the camera's audio stream before local playback; the icon depends on
     * isPotraitScreenMode, so the view passed should belong to the current orientation.
     */
    public void startAudio(ICamera camera, View view){
        camera.StartAudio();
        audioPlayer.AudioPlayStart();
        isAudio = true;
        view.setBackgroundResource(isPotraitScreenMode ? R.mipmap.speaker2x : R.mipmap.direct_speaker_on);
    }

    public void stopAudio(ICamera camera, View view){
        // Stops local playback before the camera stream, the reverse order of startAudio.
        audioPlayer.AudioPlayStop();
        camera.StopAudio();
        isAudio = false;
        view.setBackgroundResource(isPotraitScreenMode ? R.mipmap.speaker_disabled2x : R.mipmap.direct_speaker_off);
    }

    public static void switch_talk() {
    }

    private void startTalk(ICamera camera) {
        switchTalk(camera, true);
    }

    private void stopTalk(ICamera camera) {
        switchTalk(camera, false);
    }

    /**
     * Turning on opens the camera talk channel before the recorder; turning off stops the recorder
     * before closing the channel, so capture ends before the channel does.
     */
    private void switchTalk(ICamera camera, boolean bOn) {
        if (bOn) {
            Log.d("TalkTest", "switchTalk: true");
            camera.StartTalk();
            audioRecorder.StartRecord();
        } else {
            Log.d("TalkTest", "switchTalk: false");
            audioRecorder.StopRecord();
            camera.StopTalk();
        }
    }

    /**
     * Toggles the MP4 recording. Starting ensures the Direct/VIDEO folder exists, names the file
     * by the current time down to the second, so two starts within one second share a name, and
     * starts the native recorder. Frames and audio are then added by the two listeners while
     * isRecording is true.
     */
    public void doRecord(ICamera camera, Button showView) {
        if (!isRecording) {
            isRecording = true;
            Date currentTime = new Date();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
            String dateString = formatter.format(currentTime);
            String path;
            creatFilesPath(DirectModeActivity.this, "VIDEO");
            path = CommonUtils.getSavePath(DirectModeActivity.this) + "/Direct/VIDEO/" + dateString + ".mp4";
            // Pub maps the current quality index to the pair whose two values are passed to the
            // recorder after the constant 20.
            Pair<Integer, Integer> resolution = Pub.getVideoInterpolationResolution(camera.readVideoQuality());
            // yuv_width and yuv_height come from the last frame received and are 0 if none has
            // arrived yet; videobuffer holds a copy of that frame.
            JH_HiSi.Hisi_StartRecord2Mp4(path, 20, resolution.first, resolution.second, true, videobuffer, yuv_width, yuv_height);
            if (isPotraitScreenMode) {
                showView.setBackgroundResource(R.mipmap.video_selected2x);
                layout_record_view.setVisibility(View.VISIBLE);
            } else {
                showView.setBackgroundResource(R.mipmap.direct_video_h);
                layout_record_view1.setVisibility(View.VISIBLE);
            }
            RecHandler.post(RecTimeRunable);
        } else {
            // Stopping resets both record buttons: in portrait the pressed one gets the portrait
            // image and btn_record1 the landscape one, in landscape the reverse. Only the current
            // orientation's indicator is hidden here, because the layout switch methods hide the
            // other one when not recording.
            isRecording = false;
            if (isPotraitScreenMode) {
                showView.setBackgroundResource(R.mipmap.video2x);
                btn_record1.setBackgroundResource(R.mipmap.direct_video);
                layout_record_view.setVisibility(View.GONE);
            } else {
                showView.setBackgroundResource(R.mipmap.direct_video);
                btn_record.setBackgroundResource(R.mipmap.video2x);
                layout_record_view1.setVisibility(View.GONE);
            }
            // Clearing RecHandler stops the clock before the native recorder is stopped; the label
            // keeps its last value.
            RecHandler.removeCallbacksAndMessages(null);
            JH_HiSi.Hisi_StopRecord();
        }
    }

    /**
     * Fixed buffer that VideoListener copies each frame into when it fits; a longer frame is not
     * copied and the buffer keeps the previous one. The same array is passed to the native
     * recorder when recording starts.
     */
    private byte[] videobuffer= new byte[4147200];


    /**
     * Created on the main thread with the activity, so every message and runnable posted here from
     * search, camera and EventBus threads runs on the main thread through dealMessage.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            dealMessage(msg);
        }
    };

    /**
     * Counts user-full status events; the third one ends the reconnect attempts.
     */
    private int reConnectTimes = 0;
    /**
     * Turns away a call to changeVideoQuality made while a change is under way.
     */
    private boolean bChangeResolution = false;

    private void dealMessage(Message msg) {
        switch (msg.what) {
            // Only a toast; the disconnect event has already cleared all pending handler work.
            case MESSAGE_DISCONNECT:
                Toast.makeText(this, R.string.disconnect, Toast.LENGTH_SHORT).show();
                break;
            case MESSAGE_YUV_DATA:
                // Draws whatever frame yuv_data refers to at this moment, with the size held in
                // the frame fields.
                render.writeSample(yuv_data, yuv_width, yuv_height);
                break;
            case MESSAGE_PAIR_FAIL:
                searchFailedProcess();
                break;
            case MESSAGE_CONNECTED:
                progressBar2.setVisibility(View.GONE);
                // Shows characters 4 to 9 of the camera ID, so the ID must be at least 10
                // characters long: an ID ABCD123456XY shows 123456.
                tv_name.setText(camera.getID().substring(4, 10));
                // Quality index 2, shown as 640P, is requested on each connect, and
                // changeVideoQuality also starts the video.
                changeVideoQuality(2);
                updateLEDState();
                updateRotateState();
                updateIRState();
                break;
            case MESSAGE_PAIR_DEVICE:
                Bundle bundle = msg.getData();
                String did = bundle.getString("did");
                String name = bundle.getString("name");
                String user = bundle.getString("user");
                String pwd = bundle.getString("pwd");
                // The login user is the found user name with the search's safecode appended, so
                // user u and safecode 42 give u42; a missing safecode appends the text null.
                String deviceUser = user + bundle.getString("safecode") ;
                Log.i("search", "  1: " + did + "   " + name + "   " + deviceUser + "    " + pwd);
                // Hiding the search zone marks pairing as done; the back button checks this to
                // choose between stopping the search and running end_play.
                searchZone.setVisibility(View.GONE);
                startCamera(did, name, deviceUser, pwd);
                break;
            case MESSAGE_POWER_LEVEL_CHANGED:
                updateBatteryState();
                break;
            case MESSAGE_RECONNECT:
                // startCameraList runs on a new thread so the main thread is not held while the
                // service restarts the list; nothing happens if the service is not bound.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (mCameraStartBinder != null) {
                            mCameraStartBinder.startCameraList(cameraList);
                        }
                    }
                }).start();
                break;
            case MESSAGE_CONNECT_USER_FULL:
                progressBar2.setVisibility(View.GONE);

                // The dialog has only a confirm button; confirming stops the camera through
                // end_play and closes the screen after 1000 ms.
                final SweetAlertDialog pDialog = new SweetAlertDialog(this, SweetAlertDialog.NORMAL_TYPE);
                pDialog.setTitleText(getResources().getString(R.string.connect_by_other_device));
                pDialog.showCancelButton(false);
                pDialog.setConfirmText(getResources().getString(R.string.confirm));
                pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        pDialog.dismiss();
                        end_play();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        }, 1000);
                    }
                });
                pDialog.show();
                break;
            case MESSAGE_BUTTON_STATUE_CHANGED:
                updateIRState();
                updateLEDState();
                updateRotateState();
                break;
            // A full card reaches this case and shows nothing.
            case MESSAGE_SD_IS_FULL:
                break;
            case MESSAGE_SD_FORMAT_ERROR:
                Toast.makeText(DirectModeActivity.this, R.string.sd_need_format, Toast.LENGTH_SHORT).show();
                break;
            case MESSAGE_SD_NOT_EXIT:
                Toast.makeText(DirectModeActivity.this, R.string.no_sdcard, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    private void switchLEDState() {
        // ledOn is the requested state: an enable value of 0 asks for the light on, any other
        // value for off. The LEDInfoBean and the button image change only after the device answers
        // with Integer 0.
        final LEDInfoBean ledInfoBean = camera.getLEDInfoBean();
        final boolean ledOn = ledInfoBean.getEnable() == 0;
        camera.setLedStatus(ledOn, new IRespondListener() {
            @Override
            public void OnResult(String did, int cmd, Object value) {
                boolean result = (value instanceof Integer) ? ((Integer) value == 0) ? true : false : false;
                if (result) {
                    ledInfoBean.setEnable(ledOn ? 1 : 0);
                    updateLEDState();
                }
            }
        });
    }

    private void updateLEDState() {
        // The state is read on the calling thread and the image is set on the main thread, so this
        // can be called from the LED callback; 0 shows the off image, any other value the on
        // image.
        final int ledState = camera.getLEDInfoBean().getEnable();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btn_led.setBackgroundResource((ledState == 0) ? R.mipmap.led_off : R.mipmap.led_on);
            }
        });
    }

    private void updateIRState() {
        // The contrast value picks the light icon: 0 auto, 1 normal, 2 high; any other value keeps
        // the normal icon.
        final int irState = camera.getDeviceParams().getContrast();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int img = R.mipmap.b_setting_light;
                switch (irState) {
                    case 0:
                        img = R.mipmap.b_setting_light_auto;
                        break;
                    case 1:
                        img = R.mipmap.b_setting_light;
                        break;
                    case 2:
                        img = R.mipmap.b_setting_light_h;
                        break;
                }
                btn_led_h.setBackgroundResource(img);
            }
        });
    }

    private void updateRotateState() {
        // A value of 1 highlights the matching button; any other value shows it plain.
        final ParamsBean paramsBean = camera.getDeviceParams();
        final int upDown = paramsBean.getRotateFlip();
        final int leftRight = paramsBean.getRotateMirror();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int UD = (upDown == 1) ? R.mipmap.b_video_upsidedown_h : R.mipmap.b_video_upsidedown;
                int LR = (leftRight == 1) ? R.mipmap.b_video_left_right_h : R.mipmap.b_video_left_right;
                btn_LR.setBackgroundResource(LR);
                btn_UD.setBackgroundResource(UD);
            }
        });
    }

    private void updateBatteryState() {
        // Runs on the main thread from dealMessage and sets views directly. Levels 1 to 6 map to
        // power_0 to power_5, so 4 shows power_3; 0 or less hides both icons, and a level above 6
        // shows them with their previous image.
        final int powerLevel = camera.readPowerState();
        if (powerLevel <= 0) {
            iv_power.setVisibility(View.INVISIBLE);
            iv_power1.setVisibility(View.INVISIBLE);
        } else {
            iv_power.setVisibility(View.VISIBLE);
            iv_power1.setVisibility(View.VISIBLE);
            switch (powerLevel) {
                case 1:  //0格
                    iv_power.setImageResource(R.mipmap.power_0);
                    iv_power1.setImageResource(R.mipmap.power_0);
                    break;
                case 2:  //1格
                    iv_power.setImageResource(R.mipmap.power_1);
                    iv_power1.setImageResource(R.mipmap.power_1);
                    break;
                case 3: //2格
                    iv_power.setImageResource(R.mipmap.power_2);
                    iv_power1.setImageResource(R.mipmap.power_2);
                    break;
                case 4:  //3格
                    iv_power.setImageResource(R.mipmap.power_3);
                    iv_power1.setImageResource(R.mipmap.power_3);
                    break;
                case 5: //4格
                    iv_power.setImageResource(R.mipmap.power_4);
                    iv_power1.setImageResource(R.mipmap.power_4);
                    break;
                case 6:         //充满
                    iv_power.setImageResource(R.mipmap.power_5);
                    iv_power1.setImageResource(R.mipmap.power_5);
                    break;
            }


        }

    }

    // 屏幕变为横屏的全屏模式
    private void showLandScreen() {
        // Hides the portrait layout and status bar, puts surface_view1 on top and shows only it,
        // then sets the landscape record button, indicator and speaker icon from isRecording and
        // isAudio.
        isPotraitScreenMode = false;
        layout_1.setVisibility(View.GONE);
        layout_full_screen.setVisibility(View.VISIBLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        surface_view.setZOrderMediaOverlay(false);
        surface_view1.setZOrderMediaOverlay(true);
        surface_view.setVisibility(View.GONE);
        surface_view1.setVisibility(View.VISIBLE);
        if (isRecording) {
            btn_record1.setBackgroundResource(R.mipmap.direct_video_h);
            layout_record_view1.setVisibility(View.VISIBLE);
        } else {
            layout_record_view1.setVisibility(View.GONE);
        }
        btn_speaker1.setBackgroundResource(isAudio ? R.mipmap.direct_speaker_on : R.mipmap.direct_speaker_off);
        updateVideoQualityUI();
    }

    // 竖屏模式
    private void showPortraitScreen() {
        // Mirror of showLandScreen: surface_view is shown on top, the status bar returns, and the
        // portrait record and speaker icons follow isRecording and isAudio.
        isPotraitScreenMode = true;
        layout_full_screen.setVisibility(View.GONE);
        layout_1.setVisibility(View.VISIBLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        surface_view1.setZOrderMediaOverlay(false);
        surface_view.setZOrderMediaOverlay(true);
        surface_view1.setVisibility(View.GONE);
        surface_view.setVisibility(View.VISIBLE);
        if (isRecording) {
            btn_record.setBackgroundResource(R.mipmap.video_selected2x);
            layout_record_view.setVisibility(View.VISIBLE);
        } else {
            layout_record_view.setVisibility(View.GONE);
        }
        if(isAudio){
            btn_speaker.setBackgroundResource(R.mipmap.speaker2x);
        }else {
            btn_speaker.setBackgroundResource(R.mipmap.speaker_disabled2x);
        }
        updateVideoQualityUI();
    }

    /**
     * Detaches the static EVCamera listeners first, so no more frames or audio reach this screen,
     * then stops talk, video, audio and the camera connection. It needs cameraInit to have run,
     * which both callers meet: the back button gets here only after pairing, and the user-full
     * dialog only after a camera exists.
     */
    private void end_play() {
        CameraApplication.isDirectMode = false;
        EVCamera.setAlarmListener(null);
        EVCamera.setVideoListener(null);
        EVCamera.setAudioListener(null);
        audioRecorder.StopRecord();
        audioPlayer.AudioPlayStop();
        camera.StopTalk();
        if (camera.isStartVideo()) {
            camera.StopVideo();
            camera.StopAudio();
        }
        camera.Stop();
    }

    /**
     * Receives each decoded frame from EVCamera and passes it on to the display, the copy buffer,
     * the MP4 recorder and the snapshot and record utilities.
     */
    class VideoListener implements IVideoDataListener {

        @Override
        public void OnYUVData(String did, byte[] byYuv, int length, int width, int height) {
            JH_HiSi.na3DNoiseReduction(byYuv, width, height);
            // Only the reference is stored; the draw message reads these fields later on the main
            // thread, by which time a newer frame may have replaced them.
            yuv_data=byYuv;
            yuv_data_len=length;
            yuv_width=width;
            yuv_height=height;
            if(length<=videobuffer.length){
                System.arraycopy(byYuv,0,videobuffer,0,length);
            }
            // One draw message is queued per frame; onPause and disconnects clear any that are
            // still queued.
            handler.sendEmptyMessage(MESSAGE_YUV_DATA);
            // Frames go to the native recorder only while isRecording is true, each with its own
            // width and height.
            if (isRecording) {
                JH_HiSi.Hisi_AddVideoFrame(width, height, byYuv, length);
            }
            if (takeVideoUtil != null) {
                takeVideoUtil.OnYUVData(did, byYuv, length, width, height);
            }
            if (takePictureUtil != null) {
                takePictureUtil.OnYUVData(did, byYuv, length, width, height);
            }
        }

        @Override
        public void OnNALUData(String did, byte[] byNalu, int length, int Frametype) {
        }
    }


    /**
     * Receives camera audio chunks, rewrites them in place in buf and queues them for playback
     * and, during a recording, for the MP4 file.
     */
    class AudioListener implements IDataListener {
        @Override
        public void OnData(String did, byte[] buf, int length) {
            Log.i("voice2", "OnData: " + length + "   len => " + buf.length + "    i= " + length);

            CustomBufferHead bufferHead = new CustomBufferHead();
            CustomBufferData bufferData = new CustomBufferData();

            // Steps two bytes per sample across the first length bytes of buf, so buf must hold
            // at least length bytes. Each sample is changed in place.
            for (int k = 0; k < length; k = k + 2) {
                // Reads one little-endian 16-bit sample: the low byte unsigned plus the high byte
                // signed times 256. Bytes 0x34, 0x12 give 52 + 18 × 256 = 4660; bytes 0xFF, 0xFF
                // give 255 − 256 = −1. The value is written back low byte first.
                int value = (buf[k] & 0xFF) + buf[k + 1] * 256;
                value *= 1;
                if (value > 32767)
                    value = 32767;
                else if (value < -32768)
                    value = -32768;
                buf[k] = (byte) value;
                buf[k + 1] = (byte) (value >> 8);
            }
            // After the call the first 640 bytes of buf are overwritten from
            // JH_HiSi.mDirectBuffer, read by absolute index. buf must therefore hold at least 640
            // bytes, and any bytes past 640 keep the values written by the loop above.
            JH_HiSi.CancelNoisePreprocess(buf, 640);
            ByteBuffer buffer = JH_HiSi.mDirectBuffer;
            buffer.rewind();
            for (int j = 0; j < 640; ++j) {
                buf[j] = buffer.get(j);
            }
            // The queued entry refers to buf itself, not a copy, and records the original length;
            // the same array then goes to the MP4 recorder.
            bufferHead.length = length;
            bufferHead.startcode = 0xff00ff;
            bufferData.head = bufferHead;
            bufferData.data = buf;
            if (audioBuffer != null) {
                audioBuffer.addData(bufferData);
            }
            if (isRecording) {
                JH_HiSi.Hisi_AddAudioFrame(buf, length);
            }
        }
    }


    @Subscribe
    public void getDeviceNoticeEvent(DeviceNoticeEvent event) {
        Log.d("OnEVCommand", "getDeviceNoticeEvent: "+event.cameraID+"   "+event.noticeEventType);
        // Notices are handled only for the current camera (none while the search runs) while it is
        // connected. The work is passed to the handler because EventBus's default mode calls this
        // on the posting thread.
        if (camera != null && TextUtils.equals(camera.getID(), event.cameraID) && camera.isConnected()) {
            // The SD checks run in order, so a missing card hides the other two states and an
            // unwritable card hides a full one.
            switch (event.noticeEventType) {
                case CommandDefs.Notice_SDStatus.notice_type: //SD卡状态
                    SDCardStateBean state = camera.getSDCardState();
                    if (state.getSD_STATUS_IS_INSERT() == 0) { // 无SD卡
                        handler.sendEmptyMessage(MESSAGE_SD_NOT_EXIT);
                    } else if (state.getSD_STATUS_IS_WRITABLE() == 0) { // SD 卡需要格式化
                        handler.sendEmptyMessage(MESSAGE_SD_FORMAT_ERROR);
                    } else if (state.getSD_STATUS_IS_FREE() == 0) { // SD卡已存满
                        handler.sendEmptyMessage(MESSAGE_SD_IS_FULL);
                    }
                    break;
                case CommandDefs.Notice_ButtonStatus.notice_type: //设备状态改变
                    handler.sendEmptyMessage(MESSAGE_BUTTON_STATUE_CHANGED);
                    break;
                case CommandDefs.Notice_VoltaStatus.notice_type: //电量改变
                    handler.sendEmptyMessage(MESSAGE_POWER_LEVEL_CHANGED);
                    break;
                default:
                    break;
            }
        }
    }

    @Subscribe
    public void getIRespondListenerMessage(CameraStatusEvent event) {
        Log.d("OnEVCommand", "getIRespondListenerMessage: "+event.cameraID+"   "+event.cameraMessageType);
        // Events for other camera IDs are ignored, and so are all while the search has found none
        // (the service also starts the regular list then).
        if (camera == null || !TextUtils.equals(event.cameraID, camera.getID())) {
            return;
        }
        // Status codes other than these are ignored.
        switch (event.cameraMessageType) {
            case EVCamera.STATUS_ON_LINE:
                handler.sendEmptyMessage(MESSAGE_CONNECTED);
                break;
            case EVCamera.STATUS_DISCONNECT:     //断开
                // Clearing first drops queued frame draws and other pending work before the
                // disconnect toast is posted.
                handler.removeCallbacksAndMessages(null);
                handler.sendEmptyMessage(MESSAGE_DISCONNECT);
                break;
            case EVCamera.LOGIN_USER_FULL:
            case EVCamera.CONNECT_USER_FULL:
                // A full device is answered by stopping the camera and restarting the P2P layer;
                // the first two such events retry through MESSAGE_RECONNECT, and the third and
                // later show the give-up dialog.
                camera.Stop();
                app.DeinitP2P();
                app.InitP2P();
                reConnectTimes++;
                if (reConnectTimes >= 3) {
                    handler.sendEmptyMessage(MESSAGE_CONNECT_USER_FULL);
                } else {
                    handler.sendEmptyMessage(MESSAGE_RECONNECT);
                }
                break;
        }
    }

    /**
     * Stops running video, sends the new quality, restarts the video at once without waiting for
     * the device's answer, stores the quality locally and redraws the labels. StartVideo gets 0
     * for index 0 (1080P) and 1 for any other index. The guard flag is cleared at the end of the
     * same call.
     */
    private void changeVideoQuality(final int resolution) {
        if (bChangeResolution) return;
        bChangeResolution = true;
        if (camera.isStartVideo()) {
            camera.StopVideo();
        }

        camera.setVideoQuality(resolution, new IRespondListener() {
            @Override
            public void OnResult(String did, int cmd, Object value) {

            }
        });
        camera.StartVideo((resolution == 0) ? 0 : 1);
        camera.saveVideoQuality(resolution);
        updateVideoQualityUI();
        bChangeResolution = false;
    }

    /**
     * Asks for a Wi-Fi network and, on the first one that becomes available, binds the whole
     * process to it (bindProcessToNetwork from API 23, setProcessDefaultNetwork before), then
     * unregisters the callback so this happens once. It needs connectivityManager to be set; the
     * back button later passes null to undo the binding on API 23 and up.
     */
    public void setNetWork() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            NetworkRequest request = builder.build();
            ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
                @TargetApi(Build.VERSION_CODES.M)
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    Log.i("test", "已根据功能和传输类型找到合适的网络");
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        connectivityManager.bindProcessToNetwork(network);
                    } else {
                        ConnectivityManager.setProcessDefaultNetwork(network);
                    }
                    connectivityManager.unregisterNetworkCallback(this);
                }
            };
            connectivityManager.requestNetwork(request, callback);
        }
    }


    /**
     * Starts the local search with the stored search code, or its default, and the constant
     * parameters as given; results arrive at SearchListener. Each call creates a new
     * SearchBellUtils, and util refers to the latest one, which the back button stops.
     */
    private void start_pair() {
        Log.i("search", "  start_pair: ");
        String default_code = "";
        default_code = mCameraPrefs.getSearchCodeWithDefault();
        util = new SearchBellUtils(this, default_code, 9640);
        util.StartSearch(1, new SearchListener());
    }


    /**
     * Forwards each search result through `handler`, so dealMessage acts on it on the main thread.
     */
    class SearchListener implements SearchBellUtils.IAddBellListener {
        @Override
        public void OnAdd(String did, String name, String user, String index, String safecode, String user_id) {
            // An empty device ID counts as a failed search and shows the retry dialog.
            if (TextUtils.isEmpty(did)) {
                handler.sendEmptyMessage(MESSAGE_PAIR_FAIL);
            } else {
                // Clearing all handler work cancels the search timeout, so no failure dialog
                // follows a found device.
                handler.removeCallbacksAndMessages(null); // 清除所有消息
                Message message = new Message();
                message.what = MESSAGE_PAIR_DEVICE;
                Bundle bundle = new Bundle();
                bundle.putString("did", did);
                bundle.putString("name", name);
                bundle.putString("user", user);
                bundle.putString("pwd", "admin");
                bundle.putString("confirm_index", index);
                bundle.putString("safecode", safecode);
                message.setData(bundle);
                handler.sendMessage(message);
            }
        }
    }

    /**
     * Posted on `handler`, so it already runs on the main thread and runOnUiThread executes
     * searchFailedProcess at once.
     */
    Runnable searchTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    searchFailedProcess();
                }
            });
        }
    };

    private void searchFailedProcess() {
        // Skipped while finishing, so no dialog appears on a closing screen. Confirm starts a new
        // search and rearms the 60-second timeout; cancel only closes the dialog, leaving the
        // search zone shown so the back button can leave.
        if (isFinishing()) return;
        SweetAlertDialog pDialog = new SweetAlertDialog(DirectModeActivity.this, SweetAlertDialog.NORMAL_TYPE);
        pDialog.setTitleText(getResources().getString(R.string.searched_no_device))
                .setContentText(getResources().getString(R.string.search_again))
                .setConfirmText(getResources().getString(R.string.confirm))
                .setCancelText(getResources().getString(R.string.cancel))
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismiss();
                    }
                }).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismiss();
                start_pair();
                handler.postDelayed(searchTimeoutRunnable, 60 * 1000);
            }
        }).show();
    }

    /**
     * Calls onPermissionGranted at once when the permission is held; otherwise asks through
     * AndPermission, and a grant counts only after a recheck. A denial is rechecked after 200 ms
     * on the main looper, and if the permission is still missing a dialog offers the system
     * settings page, opened with requestType, while cancel calls onPermissionDenied.
     */
    private void requestPermission(final Context context, final View v, final String permission, final int requestType) {
        if (AndPermission.hasPermissions(context, permission)) {
            onPermissionGranted(context, v, permission);
        } else {
            AndPermission.with(context)
                    .runtime()
                    .permission(permission)
                    .onGranted(new Action<List<String>>() {
                        @Override
                        public void onAction(List<String> data) {
                            if (AndPermission.hasPermissions(context, permission)) {
                                onPermissionGranted(context, v, permission);
                            }
                        }
                    })
                    .onDenied(new Action<List<String>>() {
                        @Override
                        public void onAction(List<String> data) {
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (AndPermission.hasPermissions(context, permission)) {
                                        onPermissionGranted(context, v, permission);
                                    } else {
                                        new SweetAlertDialog(context)
                                                .setTitleText(context.getResources().getString(R.string.setting_tips))
                                                .setCancelText(context.getResources().getString(R.string.cancel))
                                                .setConfirmText(context.getResources().getString(R.string.confirm))
                                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                    @Override
                                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                        sweetAlertDialog.dismiss();
                                                        AndPermission.with(context)
                                                                .runtime()
                                                                .setting()
                                                                .start(requestType);
                                                    }
                                                }).setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                sweetAlertDialog.dismiss();
                                                onPermissionDenied();
                                            }
                                        }).show();
                                    }
                                }
                            }, 200);
                        }
                    })
                    .start();
        }

    }

    /**
     * Clears the request guard and rebuilds the talk recorder.
     */
    private void onPermissionGranted(Context context, View v, String permission) {
        permissionRequesting = false;
        Log.d("TalkTest", "onPermissionGranted: ");
        reInitRecorder();
    }

    private void onPermissionDenied() {
        permissionRequesting = false;
    }

    /**
     * Creates <save path>/Direct with mkdirs, which also makes missing parents, then the fileType
     * folder inside it with mkdir; existing folders are left alone. doRecord calls it with VIDEO.
     */
    public static void creatFilesPath(Context context, String fileType) {
        String savepath = getSavePath(context);
        savepath = savepath + "/Direct";
        File file = new File(savepath);
        if (!file.exists()) {//判断此文件是否存在
            file.mkdirs();//创建
        }
        savepath = savepath + "/" + fileType;
        file = new File(savepath);
        if (!file.exists()) {//判断此文件是否存在
            file.mkdir();//创建
        }
    }


    public  static  String getSavePath(Context context)
    {
        String str="";

        // split takes a regular expression, so the dot is escaped. A package like
        // com.obrerix.hicamera gives the folder name "hicamera" under the external storage root.
        String [] ss= context.getPackageName().split("\\.");
        // A package name with no dot splits into one element, the whole name, so the folder is
        // then the full package name.
        str=context.getPackageName();
        if(ss.length>0) {
            str = ss[ss.length - 1];
        }
        // The result has no trailing slash; callers append their own path starting with a slash.
        str= Environment.getExternalStorageDirectory() + "/" + str;
        return str;

    }

    /**
     * On connect the binder is kept and the current cameraList is started: before pairing that is
     * still the list from app.getCameraList(), afterwards the direct-mode list set by startCamera.
     */
    private ServiceConnection cameraStartServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mCameraStartBinder = (CameraStartService.CameraStartBinder)iBinder;
            mCameraStartBinder.startCameraList(cameraList);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };
}
