/*
 * Shows the live video of one camera in direct mode and lets the user snap, record, listen, talk
 * and change image settings. onCreate takes the camera from the intent extras and builds both
 * layouts, one portrait and one landscape, which share one GL renderer, then installs the static
 * video and audio listeners. onResume registers for EventBus events and binds CameraStartService,
 * whose connection starts the camera list. Status events, battery changes and incoming frames are
 * turned into handler messages, and dealMessage handles them on the main thread. The flags
 * isPotraitScreenMode, isRecording and isAudio are shared by both layouts, and each orientation
 * switch resyncs its buttons from them.
 */
package com.obrerix.hicamera.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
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
import com.obrerix.hicamera.service.CameraStartService;
import com.obrerix.hicamera.service.CameraStatusEvent;
import com.obrerix.hicamera.service.DeviceNoticeEvent;
import com.obrerix.hicamera.utils.DoubleClickUtil;
import com.obrerix.hicamera.utils.GLFrameRenderer;
import com.obrerix.hicamera.utils.Pub;
import com.obrerix.hicamera.utils.SsidUtils;
import com.obrerix.hicamera.view.MyAnimation;
import com.obrerix.jh_HiSi_Lib.JH_HiSi;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class DirectDeviceActivity extends Activity  {

    /**
     * Codes for messages sent to handler. They are posted from listener and EventBus threads, and
     * dealMessage handles each one on the main thread.
     */
    private static final int MESSAGE_YUV_DATA=1;
    private static final int MESSAGE_CONNECTED=88;
    private static final int MESSAGE_DISCONNECT=99;

    /**
     * SD card codes are chosen in getDeviceNoticeEvent from the cached SDCardStateBean after a
     * storage notice.
     */
    private static final int MESSAGE_SD_NOT_EXIT=201;
    private static final int MESSAGE_SD_FORMAT_ERROR=202;
    private static final int MESSAGE_SD_IS_FULL=203;

    /**
     * Sent when the device reports a button status change. It refreshes the IR, LED and rotate
     * icons together.
     */
    private static final int MESSAGE_BUTTON_STATUE_CHANGED=300;

    //电量改变/重新连接/连接用户已满
    private static final int MESSAGE_POWER_LEVEL_CHANGED=101;
    /**
     * Sent by getIRespondListenerMessage after a user-full status. reConnectTimes decides which of
     * the two messages is sent.
     */
    private static final int MESSAGE_RECONNECT=102;
    private static final int MESSAGE_CONNECT_USER_FULL=103;
    /**
     * The first entry of the app's direct-mode CameraList, set in getCamera. onDestroy sets it to
     * null, so late recorder callbacks stop forwarding audio.
     */
    private ICamera camera;
    private CameraApplication app; //初始化操作的执行类

    /**
     * surface_view is the 16:9 portrait view and surface_view1 the landscape full-screen view.
     * Only one is visible at a time, and both draw through the same render.
     */
    private GLSurfaceView surface_view, surface_view1;
    private GLFrameRenderer render;
    /**
     * Holds the array the video callback delivered, not a copy. A newer frame can replace it
     * before MESSAGE_YUV_DATA is handled, and the handler then draws whichever frame is stored.
     */
    private byte[] yuv_data;
    private int yuv_data_len=0;
    /**
     * Size of the last frame. doRecord also passes these as the source size when it starts the MP4
     * recorder.
     */
    private int yuv_width=0;
    private int yuv_height=0;
    private ImageView btn_back;
    private Button btn_enter_fullScreen;
    private Button btn_exit_fullScreen;
    private RelativeLayout layout_full_screen;
    private RelativeLayout layout_small_screen;
    private LinearLayout layout_record_view, layout_record_view1, layout_1;
    private TextView tv_record_time,tv_record_time1, tv_quality,tv_fbl;
    private Button btn_led,btn_led_h,btn_LR,btn_UD,btn_snap,btn_record,btn_record1,btn_snap1,btn_speaker,btn_speaker1;
    private TextView tv_name;
    private Button btn_mic_full,btn_mic_small;//一个是竖屏的说话键，一个是横屏的说话键
    private ImageView iv_power,iv_power1;//一个是竖屏的电量，一个是横屏的电量
    private ImageView iv_voice1, iv_voice2;//一个是竖屏的按下说话按钮的效果，一个是横屏的按下说话按钮的效果
    private MyAnimation.FramesSequenceAnimation animation1, animation2;

    private ProgressBar progressBar2,progressBar3;

    private TakePictureUtil takePictureUtil;
    private TakeVideoUtil takeVideoUtil;
    /**
     * Chooses which icon set the speaker and record buttons use, because the two layouts have
     * different images.
     */
    private boolean isPotraitScreenMode;//true------>竖屏 false------>横屏
    private SweetAlertDialog dialog;

    private CameraList cameraList;
    /**
     * True while camera audio is playing. switch_audio toggles it, and the orientation switches
     * read it to redraw the speaker icons.
     */
    private boolean isAudio=false;

    private AudioPlayer audioPlayer;
    private CustomAudioRecorder audioRecorder;
    private CustomBuffer audioBuffer;
    /**
     * Loaded from Pub in cameraInit and copied into CustomAudioRecorder's static field before the
     * recorder is built.
     */
    private int talkVol=50;//talkVol,声音等级

    /**
     * Set only by doRecord. The frame listeners read it to feed the native encoder, and several
     * buttons refuse to act while it is true.
     */
    private boolean isRecording=false;

    /**
     * Stays null until onServiceConnected. Calls guarded by a null check do nothing before the
     * service binds.
     */
    private CameraStartService.CameraStartBinder mCameraStartBinder;

    private  int  RecTime=0;
    private Handler RecHandler=new Handler();
    /**
     * Sized for a 1920x1080 frame at 2 bytes per pixel, which is 4,147,200 bytes. VideoListener
     * copies each frame up to that length into it, and doRecord hands it to the native recorder.
     */
    private byte[] videobuffer=new byte[1920*1080*2];
    /**
     * Blocks a nested call of changeVideoQuality while one is running.
     */
    private boolean bChangeResolution=false;
    /**
     * Counts user-full events. The third one stops retrying and shows a dialog instead.
     */
    private int reConnectTimes=0;

    /**
     * Polls the native recording time, in milliseconds, every 500 ms and writes it to both time
     * labels. For example, 3,725,000 ms gives 3725 s, which shows as 01:02:05. The runnable
     * reposts itself until doRecord clears RecHandler.
     */
    private Runnable RecTimeRunable=new Runnable() {
        @Override
        public void run() {
            RecTime= JH_HiSi.HiSi_GetRecordTime()/1000;
            String strTime= String.format("%02d:%02d:%02d", RecTime/3600,(RecTime/60)%60,RecTime%60);
            tv_record_time.setText(strTime);
            tv_record_time1.setText(strTime);
            RecHandler.postDelayed(this,500);
        }
    };

    /**
     * Builds the save path plus /Direct, then one folder inside it. mkdirs creates any missing
     * parents of the first directory, and mkdir only the last level. doRecord calls it with
     * "VIDEO" before it names the file.
     */
    public static void creatFilesPath(Context mContext, String folderName) {
        String path = getSavePath(mContext) + "/Direct";
        final File filePath = new File(path);
        if (!filePath.exists()) {
            filePath.mkdirs();
        }
        final File folderPath = new File(filePath, folderName);
        if (!folderPath.exists()) {
            folderPath.mkdir();
        }
    }
    /**
     * This uses the last segment of the package name, so "com.obrerix.hicamera" gives external
     * storage + "/hicamera". A name with no dot is used whole.
     */
    public static String getSavePath(Context mContext) {
        String[] temp = mContext.getPackageName().split("\\.");
        String appName = mContext.getPackageName();
        if (temp.length > 0) appName = temp[temp.length - 1];
        return Environment.getExternalStorageDirectory() + "/" + appName;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on while video is being watched.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_direct_device);
        int activeNetworkType = SsidUtils.getActiveNetworkType(this);
        String ssid = SsidUtils.getSSID(this);
        if (activeNetworkType == 0) {
            TextUtils.equals(ssid, "JHCamera");
        }
        app = (CameraApplication) getApplication();
        // A progress dialog with empty texts, shown by the back button while playback is being
        // torn down.
        dialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        dialog.setContentText("");
        dialog.setTitleText("");
        // A static flag that end_play and onDestroy clear again.
        CameraApplication.isDirectMode=true;

        isPotraitScreenMode=true;//默认开始是竖屏

        getCamera();
        viewInit();
        cameraInit();
    }

    /**
     * Reads the did, name, user and pwd extras, adds them to the app's direct-mode list and takes
     * the entry at index 0. onDestroy clears that list again.
     */
    private void getCamera() {
        Intent tempintent=getIntent();
        String did=tempintent.getStringExtra("did");
        String name=tempintent.getStringExtra("name");
        String user=tempintent.getStringExtra("user");
        String pwd=tempintent.getStringExtra("pwd");

        cameraList=app.getDirectModeCameraList();
        cameraList.Add(name,did,user,pwd);
        camera= cameraList.getCamera(0);

    }

    /**
     * audioBuffer is filled by AudioListener and drained by audioPlayer. The video and audio
     * listeners are registered statically on EVCamera, and end_play removes them.
     */
    private void cameraInit() {
        audioBuffer = new CustomBuffer();
        audioPlayer = new AudioPlayer(this, audioBuffer);

        DBHelper mgr = DBHelper.getInstance(this);
        // The snapshot and video helpers are bound to this camera's ID and the shared DBHelper.
        // They also receive every YUV frame from VideoListener.
        takePictureUtil=new TakePictureUtil(this,camera.getID(),mgr,R.raw.snap_sound, R.string.take_success, R.string.take_failed,true);

        takeVideoUtil=new TakeVideoUtil(this,camera.getID(),mgr,R.id.layout_record_view_1);
        takeVideoUtil.setResId(R.id.layout_record_view_1, R.id.record_time_1,R.id.record_circle);
        EVCamera.setVideoListener(new VideoListener());
        EVCamera.setAudioListener(new AudioListener());

        talkVol= Pub.getTalkVol();
        CustomAudioRecorder.talkVol=talkVol;
        // Setting it false selects full duplex playback, so listening and talking can overlap.
        AudioPlayer.isHalfDuplex = false;
        // Each microphone chunk goes to the camera through TalkAudioData. The camera null check
        // skips chunks that arrive after onDestroy.
        audioRecorder = new CustomAudioRecorder(this, new CustomAudioRecorder.AudioRecordResult() {
            @Override
            public void AudioRecordData(byte[] data, int len) {
                if (camera != null) {
                    audioPlayer.getPlayData();
                    camera.TalkAudioData(data, len);
                }
            }
        });

        // The binder is normally still null here, because bindService only runs in onResume. The
        // actual start happens in onServiceConnected.
        if(mCameraStartBinder!=null)
            mCameraStartBinder.startCameraList(cameraList);
    }


    /**
     * Finds the views, sets up the GL surfaces and attaches the handlers. Most buttons pass
     * through canRespondClick, so they do nothing while the camera is disconnected or when tapped
     * twice within 500 ms.
     */
    private void viewInit() {
        iv_power =(ImageView)findViewById(R.id.iv_power);
        iv_power1 =(ImageView)findViewById(R.id.iv_power1);
        iv_voice1 =(ImageView)findViewById(R.id.iv_voice1);
        iv_voice2 =(ImageView)findViewById(R.id.iv_voice2);

        surface_view=(GLSurfaceView)findViewById(R.id.surface_view2);
        surface_view1=(GLSurfaceView)findViewById(R.id.surface_view_3);

        // The GLES 2 context version has to be set before setRenderer is called on each surface.
        surface_view.setEGLContextClientVersion(2);
        surface_view1.setEGLContextClientVersion(2);

        // The default image stays visible until the first decoded frame replaces it.
        render=new GLFrameRenderer();
        render.writeBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.default_img));

        surface_view.setRenderer(render);
        surface_view1.setRenderer(render);

        // Only the portrait surface is resized to 16:9. The landscape one keeps its layout size.
        setSurfaceViewMeasure(surface_view);
        layout_full_screen =(RelativeLayout)findViewById(R.id.layout_full_screen);
        layout_1 = (LinearLayout) findViewById(R.id.layout_1);
        layout_small_screen = (RelativeLayout)findViewById(R.id.layout_small_screen);
        // Gesture zoom on the full-screen view is bound only on API 24 and above.
        if(android.os.Build.VERSION.SDK_INT > 23)
        {
                   GestureViewBinder.bind(this,layout_full_screen, surface_view1).setFullGroup(true);
        }

        progressBar2=(ProgressBar)findViewById(R.id.progressBar2);
        progressBar3=(ProgressBar)findViewById(R.id.progressBar3);

        layout_record_view=(LinearLayout)findViewById(R.id.layout_record_time_l);
        layout_record_view1=(LinearLayout)findViewById(R.id.layout_record_view2);

        tv_record_time=(TextView)findViewById(R.id.tv_record_time_3);
        tv_record_time1=(TextView)findViewById(R.id.tv_record_time1);

        tv_name=(TextView)findViewById(R.id.tv_name);

        tv_quality=(TextView)findViewById(R.id.tv_quality);
        // Changing resolution is refused while recording, because changeVideoQuality stops and
        // restarts the stream.
        tv_quality.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!canRespondClick(view)) {
                    return;
                }
                if(isRecording ){
                    Toast.makeText(DirectDeviceActivity.this,R.string.notice_3,Toast.LENGTH_SHORT).show();
                    return;
                }
                switchVideoQuality(tv_quality);//切换分辨率
            }
        });

        Button btn_tf = (Button) findViewById(R.id.btn_tf);
        btn_tf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!canRespondClick(v)) {
                    return;
                }
                // Queries the device's storage, copies every field into the camera's cached SD
                // state and opens the TF list only if a card is inserted. The missing-card toast
                // goes through runOnUiThread, so it shows on the main thread whichever thread
                // delivers the result.
                camera.querystorageState(new IRespondListener() {
                    @Override
                    public void OnResult(String DID, int what, Object realResult) {
                        // A result of any other type ends the callback with no feedback.
                        if (!(realResult instanceof SDCardStateBean)) {
                            return;
                        }
                        SDCardStateBean sdCardStateBean = (SDCardStateBean) realResult;
                        SDCardStateBean sdCardState = camera.getSDCardState();
                        sdCardState.setTotalSize(sdCardStateBean.getTotalSize());
                        sdCardState.setFreeszie(sdCardStateBean.getFreeszie());
                        sdCardState.setSD_STATUS_IS_INSERT(sdCardStateBean.getSD_STATUS_IS_INSERT());
                        sdCardState.setSD_STATUS_IS_WRITABLE(sdCardStateBean.getSD_STATUS_IS_WRITABLE());
                        sdCardState.setSD_STATUS_IS_FREE(sdCardStateBean.getSD_STATUS_IS_FREE());
                        sdCardState.setSD_STATUS_IS_REC(sdCardStateBean.getSD_STATUS_IS_REC());
                        sdCardState.setSD_STATUS_IS_SNAP(sdCardStateBean.getSD_STATUS_IS_SNAP());
                        sdCardState.setSD_STATUS_IS_FORMATTING(sdCardStateBean.getSD_STATUS_IS_FORMATTING());

                        if (sdCardState.getSD_STATUS_IS_INSERT() == 0) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(DirectDeviceActivity.this, R.string.no_sdcard, Toast.LENGTH_SHORT).show();
                                }
                            });
                            return;
                        }

                        // The same camera ID is sent under both device_did and did, together with
                        // the credentials the list screen needs to reconnect.
                        Intent intent = new Intent(DirectDeviceActivity.this, TFDirectoryListActivity.class);
                        intent.putExtra("device_did", camera.getID());
                        intent.putExtra("did",camera.getID());
                        intent.putExtra("name", camera.getName());
                        intent.putExtra("user", camera.getUser());
                        intent.putExtra("pwd", camera.getPwd());
                        startActivity(intent);
                    }
                });
            }
        });

        Button btn_setting_1 = (Button) findViewById(R.id.btn_setting_1);
        btn_setting_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!canRespondClick(v)) {
                    return;
                }

                Intent intent;
                // The settings screen only receives the device ID.
                intent = new Intent(DirectDeviceActivity.this, SettingActivity.class);
                intent.putExtra("device_did", camera.getID());
                startActivity(intent);
            }
        });

        tv_fbl=(TextView)findViewById(R.id.tv_fbl);
        tv_fbl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!canRespondClick(view)) {
                    return;
                }
                if(isRecording ){
                    Toast.makeText(DirectDeviceActivity.this,R.string.notice_3,Toast.LENGTH_SHORT).show();
                    return;
                }
                switchVideoQuality(tv_fbl);//切换分辨率
            }
        });
        btn_back=(ImageView)findViewById(R.id.btn_back);
        // Leaving is refused while takeVideoUtil records. Otherwise it shows the progress dialog
        // and tears playback down with end_play. After 600 ms it dismisses the dialog and, on API
        // 23+, releases any process network binding, then finishes 100 ms later.
        btn_back.setOnClickListener(     new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (takeVideoUtil != null && takeVideoUtil.isTakeVideo()) {
                    Toast.makeText(DirectDeviceActivity.this, R.string.notice_3, Toast.LENGTH_SHORT).show();
                    return;
                }
                dialog.show();
                end_play();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();

                        if (connectivityManager != null && android.os.Build.VERSION.SDK_INT >= 23) {
                            connectivityManager.bindProcessToNetwork(null);
                        }
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                DirectDeviceActivity.this.finish();
                            }
                        }, 100);
                    }
                }, 600);
            }
    });
        btn_enter_fullScreen=(Button)findViewById(R.id.btn_full);
        btn_enter_fullScreen.setOnClickListener(     new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Full screen opens only while connected. No double-click guard applies here.
                if (!camera.isConnected()) {
                    return;
                }
                showLandScreen();
            }
        });
        btn_exit_fullScreen=(Button)findViewById(R.id.btn_exit_fullScreen);
        btn_exit_fullScreen.setOnClickListener(     new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPortraitScreen();
            }
        });
        btn_snap=(Button)findViewById(R.id.btn_snap);
        btn_snap.setOnClickListener(     new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The sound plays before the connection and double-click check, so it is heard
                // even when the snap is ignored.
                CameraApplication.playSnapSound();
                if (!canRespondClick(view)) {
                    return;
                }
                takePictureUtil.doSnap();
            }
        });
        btn_snap1=(Button)findViewById(R.id.btn_snap1);
        btn_snap1.setOnClickListener(     new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CameraApplication.playSnapSound();
                if (!canRespondClick(view)) {
                    return;
                }
                takePictureUtil.doSnap();
            }
        });
        btn_record = (Button) findViewById(R.id.btn_record);
        btn_record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CameraApplication.playRecordSound();
                if (!canRespondClick(v)) {
                    return;
                }
                // The pressed button is passed in so doRecord updates that layout's icon.
                doRecord(camera,btn_record);
            }
        });
        btn_record1=(Button)findViewById(R.id.btn_redict_record1);
        btn_record1.setOnClickListener(     new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CameraApplication.playRecordSound();
                if (!canRespondClick(view)) {
                    return;
                }
                doRecord(camera,btn_record1);
            }
        });
        btn_speaker=(Button)findViewById(R.id.btn_sperker);
        btn_speaker.setOnClickListener(     new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!canRespondClick(view)) {
                    return;
                }
                if(isRecording ){
                    Toast.makeText(DirectDeviceActivity.this,R.string.notice_3,Toast.LENGTH_SHORT).show();
                    return;
                }
                // The speaker toggle is refused while recording, as the check above shows.
                switch_audio(camera,btn_speaker);
            }
        });
        btn_speaker1=(Button)findViewById(R.id.btn_sperker1);
        btn_speaker1.setOnClickListener(     new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!canRespondClick(view)) {
                    return;
                }
                if(isRecording ){
                    Toast.makeText(DirectDeviceActivity.this,R.string.notice_3,Toast.LENGTH_SHORT).show();
                    return;
                }
                switch_audio(camera,btn_speaker1);
            }
        });
        btn_LR=(Button)findViewById(R.id.btn_LR);
        btn_LR.setOnClickListener(     new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!canRespondClick(view)) {
                    return;
                }
                // Toggles only the mirror flag: 0 becomes 1, and any other value becomes 0.
                // Contrast and flip are copied from the cached params so they stay the same. The
                // response is ignored, and the icons change only when updateRotateState runs.
                ParamsBean bean = camera.getDeviceParams();
                int rotateMirror = bean.getRotateMirror();
                if(rotateMirror == 0){
                    rotateMirror = 1;
                }else{
                    rotateMirror = 0;
                }
                ParamsBean rotateParamsBean = new ParamsBean();
                rotateParamsBean.setContrast(bean.getContrast());
                rotateParamsBean.setRotateFlip(bean.getRotateFlip());
                rotateParamsBean.setRotateMirror(rotateMirror);
                camera.setRotate(rotateParamsBean,new IRespondListener() {
                    @Override
                    public void OnResult(String DID, int what, Object realResult) {
                    }
                });
            }
        });

        btn_UD=(Button)findViewById(R.id.btn_UD);
        btn_UD.setOnClickListener(     new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!canRespondClick(view)) {
                    return;
                }
                // The same as the mirror button, but it toggles the flip flag and keeps mirror and
                // contrast.
                ParamsBean bean = camera.getDeviceParams();
                int flip = bean.getRotateFlip();
                if(flip==0){
                    flip = 1;
                }else{
                    flip=0;
                }
                ParamsBean rotateParamsBean = new ParamsBean();
                rotateParamsBean.setContrast(bean.getContrast());
                rotateParamsBean.setRotateFlip(flip);
                rotateParamsBean.setRotateMirror(bean.getRotateMirror());
                camera.setRotate(rotateParamsBean,new IRespondListener() {
                    @Override
                    public void OnResult(String DID, int what, Object realResult) {
                    }
                });
            }
        });
        btn_led=(Button)findViewById(R.id.btn_led);
        btn_led.setOnClickListener(     new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!canRespondClick(view)) {
                    return;
                }
                switchLEDState();
            }
        });
        btn_led_h=(Button)findViewById(R.id.btn_led_h);
        btn_led_h.setOnClickListener(     new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!canRespondClick(view)) {
                    return;
                }
                // Cycles contrast 0 → 1 → 2 → 0. Any other current value falls to the default of
                // 1. For example, a current value of 2 sends 0, while keeping flip and mirror.
                final ParamsBean bean = camera.getDeviceParams();
                final int curType = bean.getContrast();

                int nextType = 1;
                switch (curType) {
                    case 0:
                        break;
                    case 1:
                        nextType = 2;
                        break;
                    case 2:
                        nextType = 0;
                        break;
                }

                ParamsBean rotateParamsBean = new ParamsBean();
                rotateParamsBean.setRotateFlip(bean.getRotateFlip());
                rotateParamsBean.setRotateMirror(bean.getRotateMirror());
                rotateParamsBean.setContrast(nextType);
                camera.setRotate(rotateParamsBean,new IRespondListener() {
                    @Override
                    public void OnResult(String DID, int what, Object realResult) {
                    }
                });
            }
        });
        btn_mic_full=(Button)findViewById(R.id.btn_mic_full);
        // Push-to-talk: a press starts the voice animation and talking, and a release or cancel
        // stops both. Returning true consumes the press, so the matching up event reaches this
        // listener.
        btn_mic_full.setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (animation2 != null) {
                            animation2 = null;
                        }
                        iv_voice2.setVisibility(View.VISIBLE);
                        animation2 = MyAnimation.getInstance(DirectDeviceActivity.this, R.array.voice_anim, 3).createProgressDialogAnim(iv_voice2);
                        animation2.start();

                        startTalk(camera);
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:

                        if (animation2 != null) {
                            animation2.stop();
                        }
                        iv_voice2.setVisibility(View.GONE);
                        stopTalk(camera);
                        break;
                }
                return true;
            }
        });
        // The portrait twin of the landscape mic button. Both share animation2 but each shows its
        // own voice image.
        btn_mic_small=(Button)findViewById(R.id.btn_mic_small);
        btn_mic_small.setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (animation2 != null) {
                            animation2 = null;
                        }
                        iv_voice1.setVisibility(View.VISIBLE);
                        animation2 = MyAnimation.getInstance(DirectDeviceActivity.this, R.array.voice_anim, 3).createProgressDialogAnim(iv_voice1);
                        animation2.start();
                        startTalk(camera);
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (animation2 != null) {
                            animation2.stop();
                        }
                        iv_voice1.setVisibility(View.GONE);

                        stopTalk(camera);
                        break;
                }
                return true;
            }
        });

        // Only the double-click guard applies, so the media list opens even while disconnected.
        // "DirectMode" is passed as the device ID.
        Button btn_media = (Button) findViewById(R.id.btn_media);
        btn_media.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DoubleClickUtil.isFastDoubleClick(v, 500)) {
                    return;
                }
                Intent intent = new Intent(DirectDeviceActivity.this, DirectMediaActivity.class);
                intent.putExtra("device_did", "DirectMode");
                startActivity(intent);
            }
        });
    }

    /**
     * The connection is checked first, and && short-circuits, so the double-click helper is not
     * consulted while disconnected.
     */
    private boolean canRespondClick(View view) {
        return camera.isConnected()&&!DoubleClickUtil.isFastDoubleClick(view, 500);
    }
    /**
     * Height is width / 16 × 9, cast down to an int. For example, a 1080 px wide screen gives
     * 607.5, so the view becomes 1080 × 607.
     */
    private void setSurfaceViewMeasure(GLSurfaceView view) {
        //重新计算video的显示位置，如果不是全屏，则要有一个视频宽高比显示，这里是16：9。
        float viewWidth = this.getResources().getDisplayMetrics().widthPixels;
        float viewHeight = this.getResources().getDisplayMetrics().widthPixels / 16.0f * 9;
        ViewGroup.LayoutParams videoParams = view.getLayoutParams();
        videoParams.width = (int) viewWidth;
        videoParams.height = (int) viewHeight;
        view.setLayoutParams(videoParams);
    }
    /**
     * Maps menu items to quality codes 0 to 3 (1080, 720, 640, 480). An unknown item or the
     * current quality returns early, so the stream only restarts on a real change.
     */
    private void switchVideoQuality(View view) {
        PopupMenu popupMenu = new PopupMenu(DirectDeviceActivity.this, view);
        getMenuInflater().inflate(R.menu.resolution_menu, popupMenu.getMenu());
        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int curQuality = camera.readVideoQuality();
                int quality = curQuality;
                switch (item.getItemId()) {
                    case R.id.resolution_1080:
                        quality = 0;
                        break;
                    case R.id.resolution_720:
                        quality = 1;
                        break;
                    case R.id.resolution_640:
                        quality = 2;
                        break;
                    case R.id.resolution_480:
                        quality = 3;
                        break;
                }
                if (curQuality == quality) {
                    return true;
                }
                changeVideoQuality(quality);
                return true;
            }
        });
    }

    /**
     * Reads the stored quality and posts the label change to the main thread. A code outside 0 to
     * 3 leaves both labels as they were.
     */
    private void updateVideoQualityUI() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (camera.readVideoQuality()) {
                    case 0:
                        tv_quality.setText("1080P");
                        tv_fbl.setText("1080P");
                        break;
                    case 1:
                        tv_quality.setText("720P");
                        tv_fbl.setText("720P");
                        break;
                    case 2:
                        tv_quality.setText("640P");
                        tv_fbl.setText("640P");
                        break;
                    case 3:
                        tv_quality.setText("480P");
                        tv_fbl.setText("480P");
                        break;
                }
            }
        });
    }

    /**
     * Toggles on isAudio. A null camera is ignored.
     */
    public void switch_audio(ICamera camera, View view) {
        if (camera != null) {
            if (isAudio)    {
                stopAudio(camera, view);
            } else {
                startAudio(camera, view);
            }
        }
    }

    /**
     * The camera stream is started before the local player. stopAudio undoes these steps in
     * reverse order.
     */
    private void startAudio(ICamera camera, View view) {
        camera.StartAudio();
        audioPlayer.AudioPlayStart();
        isAudio = true;
        view.setBackgroundResource(isPotraitScreenMode?R.mipmap.speaker2x:R.mipmap.direct_speaker_on);
    }

    private void stopAudio(ICamera camera, View view) {
        audioPlayer.AudioPlayStop();
        camera.StopAudio();
        isAudio = false;
        view.setBackgroundResource(isPotraitScreenMode?R.mipmap.speaker_disabled2x:R.mipmap.direct_speaker_off);
    }

    private void startTalk(ICamera camera) {
        switchTalk(camera, true);
    }

    private void stopTalk(ICamera camera) {
        switchTalk(camera, false);

    }

    /**
     * Talk is opened on the camera before the microphone starts and closed after it stops, so
     * recorder chunks are only produced while the talk channel is open.
     */
    private void switchTalk(ICamera camera, boolean talk) {
        if (talk) {
            camera.StartTalk();
            audioRecorder.StartRecord();
        } else {
            audioRecorder.StopRecord();
            camera.StopTalk();
        }
    }

    /**
     * Toggles recording. Starting names the file with a 14-digit timestamp under Direct/VIDEO,
     * takes the encode size from the current quality and starts the native MP4 writer. The time
     * label is then polled. Stopping resets both layouts' record icons, cancels every RecHandler
     * callback and stops the writer. The start branch only updates the pressed button, and the
     * orientation switches resync the other.
     */
    public void doRecord(ICamera camera,Button button){
        if (!isRecording) {
            isRecording = true;
            Date currentTime = new Date();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
            String dateString = formatter.format(currentTime);
            DirectDeviceActivity.creatFilesPath(this, "VIDEO");
            String path = CommonUtils.getSavePath(this) +"/Direct"+ "/VIDEO/" + dateString + ".mp4";
            Pair<Integer, Integer> resolution = Pub.getVideoInterpolationResolution(camera.readVideoQuality());
            JH_HiSi.Hisi_StartRecord2Mp4(path,20,resolution.first,resolution.second ,true,videobuffer, yuv_width, yuv_height);
            if(isPotraitScreenMode){
                button.setBackgroundResource(R.mipmap.video_selected2x);
                layout_record_view.setVisibility(View.VISIBLE);
            }else{
                button.setBackgroundResource(R.mipmap.direct_video_h);
                layout_record_view1.setVisibility(View.VISIBLE);
            }
            RecHandler.post(RecTimeRunable);
        } else {
            isRecording=false;
            if(isPotraitScreenMode){
                button.setBackgroundResource(R.mipmap.video2x);
                btn_record1.setBackgroundResource(R.mipmap.direct_video);
                layout_record_view.setVisibility(View.GONE);
            }else{
                button.setBackgroundResource(R.mipmap.direct_video);
                btn_record.setBackgroundResource(R.mipmap.video2x);
                layout_record_view1.setVisibility(View.GONE);
            }
            RecHandler.removeCallbacksAndMessages(null);
            JH_HiSi.Hisi_StopRecord();
        }

    }

    /**
     * Runs on the main thread through handler, so it may touch views directly.
     */
    private void dealMessage(Message msg) {
        switch (msg.what) {
            case MESSAGE_DISCONNECT:
                Toast.makeText(this, "连接断开", Toast.LENGTH_SHORT).show();
                break;
            case MESSAGE_SD_NOT_EXIT:
                Toast.makeText(this, R.string.no_sdcard, Toast.LENGTH_SHORT).show();
                break;
            case MESSAGE_SD_FORMAT_ERROR:
                Toast.makeText(this, R.string.sd_need_format, Toast.LENGTH_SHORT).show();
                break;
            case MESSAGE_BUTTON_STATUE_CHANGED:
                updateIRState();
                updateLEDState();
                updateRotateState();
                break;
            // startCameraList is called on a new thread instead of the main thread. A null binder
            // skips the retry.
            case MESSAGE_RECONNECT:
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (mCameraStartBinder != null) {
                            mCameraStartBinder.startCameraList(cameraList);
                        }
                    }
                }).start();
                break;
            // Shown after the third user-full event. Confirming tears playback down and finishes
            // one second later.
            case MESSAGE_CONNECT_USER_FULL:
                progressBar2.setVisibility(View.GONE);
                final SweetAlertDialog pDialog = new SweetAlertDialog(this,SweetAlertDialog.NORMAL_TYPE);
                pDialog.setTitleText(getResources().getString(R.string.connect_by_other_device));
                pDialog.showCancelButton(false);
                pDialog.setConfirmText(getResources().getString(R.string.confirm));
                pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        pDialog.dismiss();
                        end_play();
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                DirectDeviceActivity.this.finish();
                            }
                        }, 1000);
                    }
                });
                pDialog.show();
                break;

            case MESSAGE_YUV_DATA:
                render.writeSample(yuv_data, yuv_width, yuv_height);
                break;

            case MESSAGE_CONNECTED:
                progressBar2.setVisibility(View.GONE);
                // Shows six characters of the ID, indexes 4 to 9. For example, "ABCD123456XYZ"
                // shows "123456". The ID must be at least 10 characters long.
                tv_name.setText(camera.getID().substring(4,10));
                // Each new connection starts the stream at quality 2, whatever was chosen before.
                changeVideoQuality(2);
                updateLEDState();
                updateRotateState();
                updateIRState();
                break;

            case MESSAGE_POWER_LEVEL_CHANGED:

                updateBatteryState();
                break;
        }
    }

    /**
     * Registers for events and binds the service on every resume. If the camera is still
     * connected, the stream restarts at quality 2, because onPause stopped it.
     */
    @Override
    protected void onResume() {
        super.onResume();
       EventBus.getDefault().register(this);
        bindService(new Intent(this, CameraStartService.class), cameraStartServiceConnection, BIND_AUTO_CREATE);
        if(this.camera!=null){
            if(camera.isConnected())
                changeVideoQuality(2);
        }
        updateLEDState();
        updateRotateState();
        updateIRState();
    }

    /**
     * An enable value of 0 means the LED is off, so an on request is sent. Otherwise an off
     * request is sent. The cached bean and the icon change only after the device replies.
     */
    private void switchLEDState() {
        final LEDInfoBean ledInfoBean = camera.getLEDInfoBean();
        final boolean ledOn = ledInfoBean.getEnable() == 0;
        camera.setLedStatus(ledOn,new IRespondListener() {
            @Override
            public void OnResult(String DID, int what, Object realResult) {
                // 0 means the device accepted the change
                if (realResult instanceof Integer && (Integer) realResult == 0) {
                    ledInfoBean.setEnable((ledOn ? 1 : 0));
                    updateLEDState();
                }
            }
        });
    }

    /**
     * The value is read on the calling thread and only the icon change is posted. Any non-zero
     * value counts as on.
     */
    private void updateLEDState() {
        final int ledState = camera.getLEDInfoBean().getEnable();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int resId=R.mipmap.led_off;
                if(ledState!=0)
                    resId=R.mipmap.led_on;
                btn_led.setBackgroundResource(resId);
            }
        });
    }
    /**
     * Contrast 0 shows the auto icon, 2 the highlighted icon, and 1 or any other value the normal
     * icon.
     */
    private void updateIRState()
    {
        final int irState = camera.getDeviceParams().getContrast();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int resId = R.mipmap.b_setting_light;
                switch (irState){
                    case 0 :
                        resId = R.mipmap.b_setting_light_auto;
                        break;
                    case 1 :
                        resId = R.mipmap.b_setting_light;
                        break;
                    case 2 :
                        resId = R.mipmap.b_setting_light_h;
                        break;

                    default:
                        resId = R.mipmap.b_setting_light;
                        break;
                }
                btn_led_h.setBackgroundResource(resId);
            }
        });


    }

    /**
     * A value of exactly 1 highlights each icon. Any other value shows the normal image.
     */
    private void updateRotateState() {
        final ParamsBean bean = camera.getDeviceParams();
        final int rotateFlip = bean.getRotateFlip();
        final int rotateMirror = bean.getRotateMirror();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int rotateFlipId=R.mipmap.b_video_upsidedown;
                int rotateMirrorId=R.mipmap.b_video_left_right;
                if(rotateFlip==1){
                    rotateFlipId=R.mipmap.b_video_upsidedown_h;
                }

                if(rotateMirror==1){
                    rotateMirrorId=R.mipmap.b_video_left_right_h;
                }

                btn_LR.setBackgroundResource(rotateMirrorId);
                btn_UD.setBackgroundResource(rotateFlipId);
            }
        });


    }

    /**
     * Levels 1 to 6 map to power_0 to power_5, and 0 or below hides both icons. A level above 6
     * makes them visible but keeps the previous image. It is only called from dealMessage, so it
     * sets the views without posting.
     */
    private void updateBatteryState(){
        final int batteryState = camera.readPowerState();
        if (batteryState <= 0){
            iv_power.setVisibility(View.INVISIBLE);
            iv_power1.setVisibility(View.INVISIBLE);
        }else{
            iv_power.setVisibility(View.VISIBLE);
            iv_power1.setVisibility(View.VISIBLE);
            switch (batteryState){
                case 1:
                    iv_power.setImageResource(R.mipmap.power_0);
                    iv_power1.setImageResource(R.mipmap.power_0);
                    break;
                case 2:
                    iv_power.setImageResource(R.mipmap.power_1);
                    iv_power1.setImageResource(R.mipmap.power_1);
                    break;
                case 3:
                    iv_power.setImageResource(R.mipmap.power_2);
                    iv_power1.setImageResource(R.mipmap.power_2);
                    break;
                case 4:
                    iv_power.setImageResource(R.mipmap.power_3);
                    iv_power1.setImageResource(R.mipmap.power_3);
                    break;
                case 5:
                    iv_power.setImageResource(R.mipmap.power_4);
                    iv_power1.setImageResource(R.mipmap.power_4);
                    break;
                case 6:
                    iv_power.setImageResource(R.mipmap.power_5);
                    iv_power1.setImageResource(R.mipmap.power_5);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Drops pending handler messages, returns to portrait and stops an active recording through
     * doRecord. If video is running, it then stops the mic, the player, listening, talk and video.
     * The connection itself is left open, so onResume can restart the stream.
     */
    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
        handler.removeCallbacksAndMessages(null);

        if(!isPotraitScreenMode)
        {
            showPortraitScreen();
        }
        if(isRecording){
            // The call runs while isRecording is true, so doRecord takes its stop branch.
            doRecord(camera,btn_record);
        }
        if (camera.isStartVideo()) {
            audioRecorder.StopRecord();
            audioPlayer.AudioPlayStop();

            if (isAudio) {
                // The screen was just forced to portrait, so the portrait speaker button is the
                // one redrawn.
                stopAudio(camera, btn_speaker);
            }
            camera.StopAudio();
            camera.StopTalk();
            camera.StopVideo();
            Log.d("OnEVCommand", "onPause: stop Video");
        }
    }

    /**
     * In landscape, back only returns to portrait. Otherwise it takes the back button's path,
     * including its refusal while recording.
     */
    @Override
    public void onBackPressed() {
        if(layout_full_screen.getVisibility()==View.VISIBLE)
        {
            showPortraitScreen();
          return;
        }

        btn_back.performClick();
    }

    /**
     * The service is unbound once here, although onResume binds it on every resume.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        camera=null;
        CameraApplication.isDirectMode=false;
        app.clearDirectModeCameraList();
        unbindService(cameraStartServiceConnection);
    }

    /**
     * Sets landscape and gives the media overlay z-order to the visible full-screen surface. The
     * landscape record and speaker controls are then redrawn from the shared flags, because only
     * the pressed layout's buttons change while the other is hidden.
     */
    private void showLandScreen() {
        isPotraitScreenMode=false;

        layout_1.setVisibility(View.GONE);
        layout_full_screen.setVisibility(View.VISIBLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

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
        btn_speaker1.setBackgroundResource(isAudio?R.mipmap.direct_speaker_on:R.mipmap.direct_speaker_off);

        updateVideoQualityUI();
    }
    /**
     * The reverse of showLandScreen: portrait orientation, the 16:9 surface on top, and the
     * portrait controls resynced from isRecording and isAudio.
     */
    private void showPortraitScreen() {
        isPotraitScreenMode=true;

        layout_full_screen.setVisibility(View.GONE);
        layout_1.setVisibility(View.VISIBLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        surface_view1.setZOrderMediaOverlay(false);
        surface_view.setZOrderMediaOverlay(true);

        surface_view1.setVisibility(View.GONE);
        surface_view.setVisibility(View.VISIBLE);

        if (isRecording) {
            btn_record.setBackgroundResource(R.mipmap.video_selected2x);
            layout_record_view.setVisibility(View.VISIBLE);
        }else{
            layout_record_view.setVisibility(View.GONE);
        }

        if (isAudio) {
            btn_speaker.setBackgroundResource(R.mipmap.speaker2x);
        } else {
            btn_speaker.setBackgroundResource(R.mipmap.speaker_disabled2x);
        }
        updateVideoQualityUI();
    }


    /**
     * Receives decoded frames on the SDK's callback thread, whatever the DID. Each frame is stored
     * for rendering and posted as MESSAGE_YUV_DATA. It is also passed to the encoder while
     * recording and to both capture helpers.
     */
    class VideoListener implements IVideoDataListener {

        @Override
        public void OnYUVData(String DID, byte[] data, int length, int width, int height) {
            yuv_data = data;
            yuv_data_len=length;
            yuv_width = width;
            yuv_height = height;
            // A frame longer than 4,147,200 bytes is not copied, so videobuffer keeps the previous
            // contents.
            if(length <= (1920*1080*2))
                System.arraycopy(yuv_data,0,videobuffer,0,yuv_data_len);
            handler.sendEmptyMessage(MESSAGE_YUV_DATA);
            if(isRecording){
                JH_HiSi.Hisi_AddVideoFrame(width,height,data,length);
            }
            if(takeVideoUtil !=null){
                takeVideoUtil.OnYUVData(DID, data, length,width,height);
            }
            if(takePictureUtil != null)
                takePictureUtil.OnYUVData(DID,data,length,width,height);
        }

        @Override
        public void OnNALUData(String DID, byte[] data, int length, int key) {

        }
    }

    /**
     * Converts each incoming packet in place. Each sample is then wrapped with a length header and
     * queued for playback, and passed to the native recorder while recording.
     */
    class AudioListener implements IDataListener {

        @Override
        public void OnData(String DID, byte[] data, int length) {

            CustomBufferHead cbh = new CustomBufferHead();
            CustomBufferData cbd = new CustomBufferData();
            int v = 0;
            // 16-bit little-endian samples, clamped to the short range
            for (int i = 0; i < length; i += 2) {
                // Worked example: bytes 0x34 and 0x12 give 0x34 + 0x12 × 256 = 4660. The high byte
                // is signed, so 0xFF gives a negative sample. The length is taken to be even, with
                // each step consuming one two-byte sample.
                v = (data[i] & 0xFF) + data[i + 1] * 256;
                v = v * 1;
                if (v > 32767) {
                    v = 32767;
                } else if (v < -32768) {
                    v = -32768;
                }
                data[i] = (byte) v;
                data[i + 1] = (byte) (v >> 8);
            }

            cbh.length = length;
            cbh.startcode = 0x00ff00ff;
            cbd.head = cbh;
            cbd.data = data;
            if (audioBuffer != null) audioBuffer.addData(cbd);
            if(isRecording){
                JH_HiSi.Hisi_AddAudioFrame(data, length);
            }
        }
    }

    /**
     * The field is initialized while the activity is constructed on the main thread, so its
     * messages are handled on the main thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            dealMessage(msg);
        }
    };

    /**
     * Used by the back button to release a process network binding, and by setNetWork to request
     * and bind a Wi-Fi network.
     */
    private ConnectivityManager connectivityManager;
    /**
     * EventBus subscriber. Notices for other cameras, or arriving while disconnected, are ignored.
     * The SD checks run in order (inserted, then writable, then free), so only the first failing
     * condition is reported.
     */
    @Subscribe
    public void getDeviceNoticeEvent(DeviceNoticeEvent event) {
        Log.d("OnEVCommand", "getDeviceNoticeEvent: " + event.cameraID + "   " + event.noticeEventType);
        if (!TextUtils.equals(camera.getID(), event.cameraID) || !camera.isConnected())return;
        switch (event.noticeEventType) {
            case CommandDefs.Notice_SDStatus.notice_type:
                SDCardStateBean sdCardState = camera.getSDCardState();
                if (sdCardState.getSD_STATUS_IS_INSERT() == 0) {
                    handler.sendEmptyMessage(MESSAGE_SD_NOT_EXIT);
                } else if (sdCardState.getSD_STATUS_IS_WRITABLE() == 0) {
                    handler.sendEmptyMessage(MESSAGE_SD_FORMAT_ERROR);
                } else if (sdCardState.getSD_STATUS_IS_FREE() == 0) {
                    handler.sendEmptyMessage(MESSAGE_SD_IS_FULL);
                }
                break;
            case CommandDefs.Notice_ButtonStatus.notice_type:
                handler.sendEmptyMessage(MESSAGE_BUTTON_STATUE_CHANGED);
                break;

            case CommandDefs.Notice_VoltaStatus.notice_type: //电量改变事件
                handler.sendEmptyMessage(MESSAGE_POWER_LEVEL_CHANGED);
                break;

        }
    }

    /**
     * Filters by camera ID. A disconnect clears the whole queue first, so stale frame and status
     * messages are dropped before the disconnect toast. On user full it stops the camera and
     * reinitializes P2P. For example, the first and second events post MESSAGE_RECONNECT, and the
     * third posts MESSAGE_CONNECT_USER_FULL.
     */
    @Subscribe
    public void getIRespondListenerMessage(CameraStatusEvent event) {
        Log.d("OnEVCommand", "getIRespondListenerMessage: " + event.cameraID+"   "+event.cameraMessageType+"   "+camera.getID());
        if (!TextUtils.equals(event.cameraID, camera.getID()))return;
        switch (event.cameraMessageType) {
            case EVCamera.STATUS_ON_LINE:
                handler.sendEmptyMessage(MESSAGE_CONNECTED);
                break;
            case EVCamera.STATUS_DISCONNECT:
                //断开连接了，清空消息队列
                handler.removeCallbacksAndMessages(null);
                handler.sendEmptyMessage(MESSAGE_DISCONNECT);
                break;
            case EVCamera.LOGIN_USER_FULL:
            case EVCamera.CONNECT_USER_FULL:
                camera.Stop();//先取消掉连接
                //再重新连接
                app.DeinitP2P();
                app.InitP2P();
                reConnectTimes++;
                if (reConnectTimes >= 3) {
                    handler.sendEmptyMessage(MESSAGE_CONNECT_USER_FULL);
                } else
                    handler.sendEmptyMessage(MESSAGE_RECONNECT);

                break;
        }
    }

    /**
     * Each time the service binds, it starts the camera list, which begins the connection whose
     * status later arrives as CameraStatusEvent.
     */
    private ServiceConnection cameraStartServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mCameraStartBinder = (CameraStartService.CameraStartBinder) service;
            mCameraStartBinder.startCameraList(cameraList);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * The static listeners are cleared first, so no more frames reach this activity during
     * teardown. Video and audio are stopped only if video was started. Stop then ends the
     * connection.
     */
    private void end_play() {
        CameraApplication.isDirectMode=false;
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
     * The flag is cleared before returning, so it only blocks re-entry during a single call. The
     * quality request's reply is ignored: video restarts at once on the matching stream, and the
     * quality is saved and shown.
     */
    private void changeVideoQuality(int quality) {
        if (bChangeResolution) return;
        bChangeResolution = true;
        int streamType = 1;
        if (camera.isStartVideo()) {
            camera.StopVideo();
        }
        camera.setVideoQuality(quality, new IRespondListener() {
            @Override
            public void OnResult(String did, int what, Object obj) {

            }
        });

        // 1080P uses stream 0, every other quality uses stream 1
        if (quality == 0) {
            streamType = 0;
        } else {
            streamType = 1;
        }
        camera.StartVideo(streamType);
        camera.saveVideoQuality(quality);
        updateVideoQualityUI();
        bChangeResolution = false;
    }
    /**
     * On API 21+, requests any Wi-Fi network. The first one that becomes available is bound for
     * the whole process, using bindProcessToNetwork on API 23+ and setProcessDefaultNetwork before
     * that. The callback then unregisters itself, so the binding happens only once per request.
     */
    public void setNetWork() {
        if (Build.VERSION.SDK_INT >= 21) {
            // Create Network Object
            NetworkRequest.Builder networkRequest = new NetworkRequest.Builder();
            NetworkRequest build = networkRequest.
                addTransportType(NetworkCapabilities.TRANSPORT_WIFI).
                build();
            ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
                @TargetApi(23)
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    Log.i("test", "已根据功能和传输类型找到合适的网络");
                    if (Build.VERSION.SDK_INT >= 23) {
                        connectivityManager.bindProcessToNetwork(network);
                    } else {
                        ConnectivityManager.setProcessDefaultNetwork(network);
                    }
                    connectivityManager.unregisterNetworkCallback(this);
                }
            };
            connectivityManager.requestNetwork(build, networkCallback);
        }
    }
}
