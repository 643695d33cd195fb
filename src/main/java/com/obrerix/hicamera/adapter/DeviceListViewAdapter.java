/*
 * Binds a list of ICamera devices to RecyclerView rows and runs live view for one camera at a
 * time; each row has a GL video surface, status text and control buttons. Pressing a row's play
 * button stops any other stream, stores that camera in currentCamera, points render at the row's
 * GLFrameRenderer and starts video through changeVideoQuality. YUV frames then reach
 * myVideoDataListener, which keeps the latest frame in shared fields and posts to mhandler so
 * dealMessage draws it. Audio frames pass through myAudioDataListener into audioBuffer for the
 * AudioPlayer, and a static CustomAudioRecorder sends microphone data to currentCamera while talk
 * is held. The static bRecording flag holds the recording state and blocks most other controls
 * while it is set.
 */
package com.obrerix.hicamera.adapter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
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
import com.fendavex.protocol.enumset.E_NET_VIDEO_QUALITY;
import com.fendavex.utils.CommonUtils;
import com.fendavex.utils.TakePictureUtil;
import com.fendavex.utils.TakeVideoUtil;
import com.obrerix.hicamera.MainActivity;
import com.obrerix.hicamera.R;
import com.obrerix.hicamera.SettingActivity;
import com.obrerix.hicamera.ShareDeviceActivity;
import com.obrerix.hicamera.activity.DirectMediaActivity;
import com.obrerix.hicamera.activity.PlayActivity_4;
import com.obrerix.hicamera.activity.TFDirectoryListActivity;
import com.obrerix.hicamera.camera.CameraApplication;
import com.obrerix.hicamera.camera.CameraPrefs;
import com.obrerix.hicamera.utils.DoubleClickUtil;
import com.obrerix.hicamera.utils.GLFrameRenderer;
import com.obrerix.hicamera.utils.Pub;
import com.obrerix.hicamera.utils.SsidUtils;
import com.obrerix.hicamera.view.MyAnimation;
import com.obrerix.jh_HiSi_Lib.JH_HiSi;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Each bind rebuilds a row from its camera (isStartVideo, isConnected, shared property) plus
 * adapter-wide fields such as currentCamera, bRecording and isAudio. Most actions therefore change
 * state and then call notifyDataSetChanged rather than editing views directly.
 */
public class DeviceListViewAdapter extends RecyclerView.Adapter<DeviceListViewAdapter.DeviceViewHolder> {

    private Activity mContext;
    /**
     * Starts empty and is replaced wholesale by setCameraList; bind, the stop loops and getCamera
     * all index into it.
     */
    private List<ICamera> mCameraList;
    private CameraPrefs mCameraPrefs;
    private static final int REQUEST_MIC_PERMISSION = 100;
    /**
     * Set before the microphone permission request from the mic button, so repeated touches do not
     * start another request; onPermissionGranted and onPermissionDenied clear it.
     */
    private boolean permissionRequesting = false;

    private DBHelper helper;


    /**
     * Holds a copy of the latest frame for Hisi_StartRecord2Mp4. OnYUVData copies a frame in only
     * when its length is at most 3840*1080 = 4147200 bytes, so a longer frame leaves the previous
     * contents in place.
     */
    public static byte[] videobuffer = new byte[3840*1080];

    /**
     * Updated from each frame in OnYUVData. Until the first frame they stay 0, and that is what
     * doRecord passes on if recording starts before any video arrives.
     */
    public static int yuv_width = 0;
    public static int yuv_height = 0;
    /**
     * Becomes true on the first frame and is never reset here; until then the snap and record
     * buttons only play their sound.
     */
    private boolean b_init = false;

    /**
     * Refers to the most recent frame array handed to OnYUVData. dealMessage draws whatever it
     * points to when the message is handled, which may be a newer frame than the one that posted
     * the message.
     */
    private byte[] yuv_data = null;
    private int yuv_data_len = 0;

    /**
     * The GLFrameRenderer of the row whose stream was started last; dealMessage draws into it, and
     * it stays null until the first play.
     */
    private GLFrameRenderer render = null;
    private myVideoDataListener video_listener;
    private myAudioDataListener audio_listener;
    /**
     * Static and rebuilt by every adapter's init, so switch_audio and the other static audio
     * helpers use the player of the most recently built adapter. At least one adapter must exist
     * before they are called.
     */
    private static AudioPlayer audioPlayer;
    /**
     * Queue shared between myAudioDataListener, which adds processed chunks, and audioPlayer,
     * which init builds over it.
     */
    private  CustomBuffer audioBuffer;

    private static CustomAudioRecorder audioRecorder;
    /**
     * Mirrors the speaker state: startAudio and stopAudio set it, and the fullScreen click copies
     * the stored preference into it. Bind picks the speaker icon from it first, then the
     * per-camera preference overrides it for a playing row.
     */
    public static boolean isAudio = false;
    public static boolean bEnterFullScreen = false;
    public static boolean bStopCamera = false;

    /**
     * The camera currently streaming into render, set when play starts. The recorder callback, LED
     * requests, changeVideoQuality and the resolution label of any playing row all use it.
     */
    private ICamera currentCamera;

    private TakeVideoUtil takeVideoUtil;

    private TakePictureUtil takePictureUtil;  //快照工具

    /**
     * Told when a row starts or stops video; it may be null, and every call site checks for that.
     */
    private OnCameraStartVideoListener cameraStartVideoListener;

    /**
     * init runs before the listeners are built and before mCameraList exists, so the audio player
     * and recorder are ready before the first bind.
     */
    public DeviceListViewAdapter(Activity context) {
        this.mContext = context;
        helper = DBHelper.getInstance(mContext);
        mCameraPrefs = CameraPrefs.getInstance(context);
        init();
        video_listener = new myVideoDataListener();
        audio_listener = new myAudioDataListener();
        mCameraList = new ArrayList<>();
    }

    /**
     * Toggles the stored speaker preference for the camera: when it is on, stopAudio runs; when it
     * is off, startAudio runs; then the opposite value is saved. With v null only the audio
     * changes and no icon is updated, which is how Stop() uses it.
     */
    public static void switch_audio(Context context, ICamera camera, View v) {
        if (camera == null) {
            return;
        }
        boolean isOn = CameraPrefs.getInstance(context).isSpeakerOn(camera.getID());
        if (isOn) {
            stopAudio(camera,v);
        } else {
            startAudio(camera,v);
        }
        CameraPrefs.getInstance(context)
                .setDeviceSpeakerStatus(camera.getID(), !isOn);
    }

    /**
     * Starts the camera's audio before the shared player, then shows the enabled speaker image as
     * a Button background or as an ImageView source.
     */
    private static void startAudio(ICamera camera,View v) {
        camera.StartAudio();
        audioPlayer.AudioPlayStart();
        isAudio = true;
        if (null != v) {
            if (v instanceof Button) {
                v.setBackgroundResource(R.mipmap.speaker2x);
            } else if (v instanceof ImageView) {
                ((ImageView) v).setImageResource(R.mipmap.speaker2x);
            }
        }
    }

    /**
     * Reverse order of startAudio: the player stops first, then the camera's audio, and isAudio is
     * cleared last.
     */
    private static void stopAudio(ICamera camera,View v) {
        audioPlayer.AudioPlayStop();
        camera.StopAudio();
        if (null != v) {
            if (v instanceof Button) {
                v.setBackgroundResource(R.mipmap.speaker_disabled2x);
            } else if (v instanceof ImageView) {
                ((ImageView) v).setImageResource(R.mipmap.speaker_disabled2x);
            }
        }
        isAudio = false;
    }

    /**
     * 开始对讲
     *
     * @param camera
     */
    private void startTalk(ICamera camera) {
        switchTalk(camera, true);
    }

    /**
     * 停止对讲
     *
     * @param camera
     */
    private void stopTalk(ICamera camera) {
        switchTalk(camera, false);
    }

    /**
     * 开启或者关闭对讲
     *
     * @param camera
     * @param start
     */
    private void switchTalk(ICamera camera, boolean start) {
        // On start the camera enters talk before the recorder begins feeding data; on stop the
        // recorder halts before the camera leaves talk. This way the recorder only runs while a
        // talk session is open.
        if (start) {
            camera.StartTalk();
            audioRecorder.StartRecord();
        } else {
            audioRecorder.StopRecord();
            camera.StopTalk();
        }
    }

    @NonNull
    @Override
    public DeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_device_1, parent, false);
        return new DeviceViewHolder(view);

    }

    /**
     * A single voice animation shared by all rows; each mic press replaces it with a new one for
     * that row's iv_voice.
     */
    private MyAnimation.FramesSequenceAnimation animation;

    /**
     * Set to a camera's ID when its fullScreen button is pressed; while recording, bind shows the
     * running timer only on the connected row with this ID.
     */
    private String camerID;

    @Override
    public void onBindViewHolder(@NonNull final DeviceViewHolder holder, final int position) {
        // Both the surface and the placeholder image are sized on every bind to the screen width
        // at 16:9.
        setSurfaceViewMeasure(holder.VideoSurface);
        holder.VideoSurface.setZOrderMediaOverlay(true);
        setImgBackgroundMeasure(holder.videoBG);
        final ICamera camera = mCameraList.get(position);
        // A playing row shows ActionLayout and the playing icon. An idle row shows SettingLayout
        // and forces the play button visible, because hideRunable may have hidden it.
        if (camera.isStartVideo()) {
            holder.ActionLayout.setVisibility(View.VISIBLE);
            holder.SettingLayout.setVisibility(View.GONE);
            holder.imageViewPlay.setBackgroundResource(R.mipmap.time_playing);
        } else {
            holder.ActionLayout.setVisibility(View.GONE);
            holder.SettingLayout.setVisibility(View.VISIBLE);
            holder.imageViewPlay.setVisibility(View.VISIBLE);
            holder.imageViewPlay.setBackgroundResource(R.mipmap.time_play);
        }

        if (isAudio) {
            holder.btn_sperker.setImageResource(R.mipmap.speaker2x);
        } else {
            holder.btn_sperker.setImageResource(R.mipmap.speaker_disabled2x);
        }

        // The saved device photo, if any, becomes the placeholder image; with no photo the view
        // keeps whatever image it had.
        Bitmap bmp = CommonUtils.getDevicePhoto(mContext, camera.getID());
        if (bmp != null) {
            holder.videoBG.setImageBitmap(bmp);
        }

        if (camera.isStartVideo()) {
            holder.videoBG.setVisibility(View.GONE);
            // Power state is read only for the row of currentCamera. Values 1 to 6 map to power_0
            // to power_5; a value above 6 makes the icon visible with its image unchanged, and 0
            // or below leaves the icon as it was.
            if (camera.getID().equals(currentCamera.getID())) {
                int readPowerstate = camera.readPowerState();
                if (readPowerstate > 0) {
                    holder.iv_power.setVisibility(View.VISIBLE);
                    switch (readPowerstate) {
                        case 1:
                            holder.iv_power.setImageResource(R.mipmap.power_0);
                            break;
                        case 2:
                            holder.iv_power.setImageResource(R.mipmap.power_1);
                            break;
                        case 3:
                            holder.iv_power.setImageResource(R.mipmap.power_2);
                            break;
                        case 4:
                            holder.iv_power.setImageResource(R.mipmap.power_3);
                            break;
                        case 5:
                            holder.iv_power.setImageResource(R.mipmap.power_4);
                            break;
                        case 6:
                            holder.iv_power.setImageResource(R.mipmap.power_5);
                            break;
                    }
                }
            }
        } else {
            holder.videoBG.setVisibility(View.VISIBLE);
            holder.iv_power.setVisibility(View.GONE);
        }

        if (camera.getName().startsWith("JOY") && camera.getName().length() >= 10) {
            // Names starting with "JOY" show the six characters after a four-character prefix, so
            // "JOY_A1B2C3" gives "A1B2C3"; a shorter one shows whole.
            holder.textViewName.setText(camera.getName().substring(4, 10));
        } else {
            holder.textViewName.setText(camera.getName());
        }
        // For a playing row the label comes from currentCamera's quality, not from this row's
        // camera; a quality outside the four cases leaves the previous text.
        if (camera.isStartVideo()) {
            int currentVideoQuality = currentCamera.readVideoQuality();
            switch (currentVideoQuality) {
                case E_NET_VIDEO_QUALITY.E_VIDEO_QUALITY_1080:
                    holder.textStatus.setText("1080P");

                    break;
                case E_NET_VIDEO_QUALITY.E_VIDEO_QUALITY_720:
                    holder.textStatus.setText("720P");

                    break;
                case E_NET_VIDEO_QUALITY.E_VIDEO_QUALITY_640:
                    holder.textStatus.setText("640P");
                    break;
                case E_NET_VIDEO_QUALITY.E_VIDEO_QUALITY_480:
                    holder.textStatus.setText("480P");
                    break;
            }

        } else if (camera.isConnected()) {
            holder.textStatus.setText(R.string.online);
        } else {
            // STATUS_INVALID_USER is shown as invalid_match. Until MainActivity's countdown is over,
            // other offline rows read "connecting".
            if (camera.getStatus() == EVCamera.STATUS_INVALID_USER) {
                holder.textStatus.setText(R.string.invalid_match);
            } else {
                if (MainActivity.bCountyDownOver) {
                    holder.textStatus.setText(R.string.disconnect);
                } else {
                    holder.textStatus.setText(R.string.connecting);
                }

            }
            // If the row of currentCamera is offline while recording, doRecord is called with
            // bRecording true, so it takes its stop branch and ends the recording.
            if (currentCamera != null && TextUtils.equals(camera.getID(), currentCamera.getID())) {
                if (bRecording) {
                    doRecord(camera, holder.btn_record, holder);
                }
            }
        }

        // Every idle row reports onCameraStopVideo on each bind, so the listener can be told about
        // the same camera many times.
        if (camera.isStartVideo()) {
            holder.bottom_menu_layout.setVisibility(View.VISIBLE);
        } else {
            holder.bottom_menu_layout.setVisibility(View.GONE);

            if (cameraStartVideoListener != null) {
                cameraStartVideoListener.onCameraStopVideo(camera.getID(), position);
            }
        }
        // 本地是否分享 和按钮设备色及文字
        if (camera.isConnected()) {
            if (mCameraPrefs.getDeviceSharedProperty(camera.getID()) == 1) {
                holder.imageViewShare.setImageResource(R.mipmap.share_ali_2);
                holder.tvSharedState.setVisibility(View.VISIBLE);

                holder.btn_photo.setColorFilter(0xaaffffff);
                holder.btn_liangdu.setColorFilter(Color.GRAY);
                holder.btn_hongwai.setColorFilter(Color.GRAY);
            } else {
                holder.imageViewShare.setImageResource(R.mipmap.share_ali_1);
                holder.tvSharedState.setVisibility(View.GONE);
            }
        } else {
            if (mCameraPrefs.getDeviceSharedProperty(camera.getID()) == 1) {
                holder.imageViewShare.setImageResource(R.mipmap.share_ali_2);
                holder.tvSharedState.setVisibility(View.VISIBLE);
            } else {
                holder.imageViewShare.setImageResource(R.mipmap.share_ali_2);
                holder.tvSharedState.setVisibility(View.GONE);
            }
        }

        // Control icons are refreshed only for a playing, connected row, from the device state
        // last queried.
        if (camera.isConnected()) {
            if (camera.isStartVideo()) {

                initIRandRotateState(camera, holder);  //设置查询回来的对应摄像头状态

                updateLEDState(camera, holder);

                if (mCameraPrefs.isSpeakerOn(camera.getID())) {
                    holder.btn_sperker.setImageResource(R.mipmap.speaker2x);
                } else {
                    holder.btn_sperker.setImageResource(R.mipmap.speaker_disabled2x);
                }
            }


            // While not recording, every connected row hides its timer, resets the record icon and
            // clears RecHandler. While recording, only the row matching camerID points video_time
            // at its own text view and posts RecTimeRunable.
            if (!bRecording) {

                holder.layout_record_time1.setVisibility(View.GONE);

                holder.btn_record.setImageResource(R.mipmap.video2x);

                RecHandler.removeCallbacksAndMessages(null);
            } else {
                if (TextUtils.equals(camera.getID(), camerID)) {
                    holder.btn_record.setImageResource(R.mipmap.video_selected2x);

                    holder.layout_record_time1.setVisibility(View.VISIBLE);
                    video_time = null;
                    video_time = holder.record_time1;
                    RecHandler.post(RecTimeRunable);
                }
            }
        }

        // Hold to talk. Without RECORD_AUDIO the touch starts a single permission request and is
        // consumed. With it, pressing starts talk and the voice animation, and release or cancel
        // stops both. Returning true for ACTION_DOWN is what makes Android deliver the later move
        // and up events.
        holder.btn_mic.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!AndPermission.hasPermissions(mContext, Manifest.permission.RECORD_AUDIO)){
                    if (!permissionRequesting) {
                        permissionRequesting = true;
                        requestPermission(mContext, null, Manifest.permission.RECORD_AUDIO,REQUEST_MIC_PERMISSION);
                    }
                    return true;
                }

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (animation != null) {
                            animation = null;
                        }
                        holder.iv_voice.setVisibility(View.VISIBLE);
                        animation = MyAnimation
                                .getInstance(mContext, R.array.voice_anim, 3)
                                .createProgressDialogAnim(holder.iv_voice);
                        animation.start();

                        startTalk(camera);

                        Log.d("TouchTest", "onTouch: ACTION_DOWN");
                        break;
                    case MotionEvent.ACTION_MOVE:

                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (animation != null) {
                            animation.stop();
                        }
                        holder.iv_voice.setVisibility(View.GONE);
                        stopTalk(camera);

                        Log.d("TouchTest", "onTouch: ACTION_UP");
                        break;
                }
                return true;
            }
        });

        // The status label opens the resolution menu only while this row is playing and no
        // recording runs, because changing quality restarts the stream.
        holder.textStatus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!camera.isStartVideo()) {
                    return;
                }
                if (bRecording) {
                    Toast.makeText(mContext, R.string.notice_3, Toast.LENGTH_SHORT).show();
                    return;
                }
                showResolutionSwitchMenu(holder, camera);
            }
        });

        // Shared devices ignore this button. The request asks for the opposite of the stored
        // enable value (0 asks for on) and goes through currentCamera. The stored value flips only
        // when the reply object is the Integer 0, and the icon changes at the next bind through
        // updateLEDState.
        holder.btn_liangdu.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DoubleClickUtil.isFastDoubleClick(v, 500)) {
                    return;
                }
                if(mCameraPrefs.getDeviceSharedProperty(camera.getID()) == 1){
                    return;
                }

                final LEDInfoBean ledInfoBean = camera.getLEDInfoBean();
                final boolean ledOn = ledInfoBean.getEnable() == 0;
                currentCamera.setLedStatus(ledOn, new IRespondListener() {
                    @Override
                    public void OnResult(String s, int i, Object o) {
                        if (o instanceof Integer) {
                            if (((Integer) o).intValue() == 0) {
                                ledInfoBean.setEnable(ledOn ? 1 : 0);
                            }

                        }
                    }
                });
            }
        });

        // Cycles contrast 0→1→2→0 (any other value goes to 1) and sends it with the current flip
        // and mirror values, because setRotate takes all three together. The reply is ignored, and
        // the stored params are not changed here.
        holder.btn_hongwai.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DoubleClickUtil.isFastDoubleClick(v, 500)) {
                    return;
                }
                if(mCameraPrefs.getDeviceSharedProperty(camera.getID()) == 1){
                    return;
                }
                int contrast = 1;
                final ParamsBean params = camera.getDeviceParams();
                switch (params.getContrast()) {
                    case 0:
                        contrast = 1;
                        break;
                    case 1:
                        contrast = 2;
                        break;
                    case 2:
                        contrast = 0;
                        break;
                }
                final ParamsBean newParams = new ParamsBean();
                newParams.setRotateFlip(params.getRotateFlip());
                newParams.setRotateMirror(params.getRotateMirror());
                newParams.setContrast(contrast);
                camera.setRotate(newParams, new IRespondListener() {
                    @Override
                    public void OnResult(String s, int i, Object o) {
                    }
                });
            }
        });



        // Toggles mirror: a stored 0 sends 1 and any nonzero value sends 0, with contrast and flip
        // copied unchanged.
        holder.btn_video_lr.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DoubleClickUtil.isFastDoubleClick(v, 500)) {
                    return;
                }
                if(mCameraPrefs.getDeviceSharedProperty(camera.getID()) == 1){
                    return;
                }
                int mirror = 1;
                final ParamsBean params = camera.getDeviceParams();
                if (params.getRotateMirror() != 0) {
                    mirror = 0;
                }
                final ParamsBean newParams = new ParamsBean();
                newParams.setContrast(params.getContrast());
                newParams.setRotateFlip(params.getRotateFlip());
                newParams.setRotateMirror(mirror);
                camera.setRotate(newParams, new IRespondListener() {
                    @Override
                    public void OnResult(String s, int i, Object o) {
                    }
                });
            }
        });

        // Same as the mirror toggle but for flip: 0 sends 1 and any nonzero value sends 0.
        holder.btn_video_fb.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DoubleClickUtil.isFastDoubleClick(v, 500)) {
                    return;
                }
                if(mCameraPrefs.getDeviceSharedProperty(camera.getID()) == 1){
                return;
            }
                int flip = 1;
                final ParamsBean params = camera.getDeviceParams();
                if (params.getRotateFlip() != 0) {
                    flip = 0;
                }
                final ParamsBean newParams = new ParamsBean();
                newParams.setContrast(params.getContrast());
                newParams.setRotateFlip(flip);
                newParams.setRotateMirror(params.getRotateMirror());
                camera.setRotate(newParams, new IRespondListener() {
                    @Override
                    public void OnResult(String s, int i, Object o) {
                    }
                });
            }
        });

        // Asks the device for its storage state and copies each listed field into the camera's own
        // SDCardStateBean. When no card is inserted it shows no_sdcard; otherwise it opens
        // TFDirectoryListActivity with the camera's ID, name and credentials.
        holder.btn_photo.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (DoubleClickUtil.isFastDoubleClick(v, 500)) {
                    return;
                }
                if (mCameraPrefs.getDeviceSharedProperty(camera.getID()) == 1) {
                    return;
                }
                if (!camera.isConnected()) {
                    Toast.makeText(mContext, R.string.device_off_line, Toast.LENGTH_SHORT).show();
                    return;
                }
                camera.querystorageState(new IRespondListener() {
                    @Override
                    public void OnResult(String cmd, int what, Object msg) {
                        // A reply whose payload is not an SDCardStateBean is dropped without any
                        // message.
                        if (!(msg instanceof SDCardStateBean)) {
                            return;
                        }

                        SDCardStateBean p = (SDCardStateBean) msg;
                        SDCardStateBean cardState = camera.getSDCardState();
                        cardState.setTotalSize(p.getTotalSize());
                        cardState.setFreeszie(p.getFreeszie());
                        cardState.setSD_STATUS_IS_INSERT(p.getSD_STATUS_IS_INSERT());
                        cardState.setSD_STATUS_IS_WRITABLE(p.getSD_STATUS_IS_WRITABLE());
                        cardState.setSD_STATUS_IS_FREE(p.getSD_STATUS_IS_FREE());
                        cardState.setSD_STATUS_IS_REC(p.getSD_STATUS_IS_REC());
                        cardState.setSD_STATUS_IS_SNAP(p.getSD_STATUS_IS_SNAP());
                        cardState.setSD_STATUS_IS_FORMATTING(p.getSD_STATUS_IS_FORMATTING());

                        if (p.getSD_STATUS_IS_INSERT() == 0) {
                            // The toast is wrapped in runOnUiThread so that it runs on the UI
                            // thread whatever thread delivers the reply.
                            mContext.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mContext, R.string.no_sdcard, Toast.LENGTH_SHORT).show();
                                }
                            });
                            return;
                        }

                        Intent mintent = new Intent(mContext, TFDirectoryListActivity.class);
                        mintent.putExtra("device_did", camera.getID());
                        mintent.putExtra("did", camera.getID());
                        mintent.putExtra("name", camera.getName());
                        mintent.putExtra("user", camera.getUser());
                        mintent.putExtra("pwd", camera.getPwd());
                        mContext.startActivity(mintent);
                    }
                });


            }
        });

        // Opens DirectMediaActivity for this camera unless a recording is running.
        holder.btn_video.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (DoubleClickUtil.isFastDoubleClick(v, 500)) {
                    return;
                }
                if (bRecording) {
                    Toast.makeText(mContext, R.string.notice_3, Toast.LENGTH_SHORT).show();
                    return;
                }
                String deviceID = camera.getID();
                Intent intent = new Intent(mContext, DirectMediaActivity.class);
                intent.putExtra("device_did", deviceID);
                mContext.startActivity(intent);
            }
        });




        // The shutter sound plays even before the first frame. After that, a new TakePictureUtil
        // is built for this camera on each click and kept in takePictureUtil, where OnYUVData
        // keeps feeding it frames.
        holder.btn_snap.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                CameraApplication.playSnapSound();

                if (!b_init) {
                    return;
                }

                takePictureUtil = new TakePictureUtil(mContext, camera.getID(), helper, R.raw.snap_sound, R.string.take_success, R.string.take_failed, false);
                doSnap();
            }
        });


        // The sound plays first; then, once at least one frame has arrived, doRecord toggles
        // recording for this row.
        holder.btn_record.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CameraApplication.playRecordSound();

                if (!b_init) {
                    return;
                }

                doRecord(camera, holder.btn_record, holder);
            }
        });


        // Blocked while recording. After the toggle, notifyDataSetChanged rebinds, so every row's
        // speaker icon follows isAudio and the stored preference.
        holder.btn_sperker.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (bRecording) {
                    Toast.makeText(mContext, R.string.notice_3, Toast.LENGTH_SHORT).show();
                    return;
                }
                switch_audio(mContext, camera, holder.btn_sperker);
                notifyDataSetChanged();
            }
        });

        // Needs RECORD_AUDIO first; when it is missing, the click only starts the request. A
        // connected camera sets bEnterFullScreen, copies the speaker preference into isAudio and
        // opens PlayActivity_4; camerID is stored even when the camera is offline.
        holder.fullScreen.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AndPermission.hasPermissions(mContext, Manifest.permission.RECORD_AUDIO)){
                    requestPermission(mContext, null, Manifest.permission.RECORD_AUDIO,REQUEST_MIC_PERMISSION);
                return;
                }
                camerID = camera.getID();
                if (camera.isConnected()) {
                    bEnterFullScreen = true;
                    isAudio = mCameraPrefs.isSpeakerOn(camera.getID());
                    Intent intent = new Intent(mContext, PlayActivity_4.class);
                    intent.putExtra("device_did", camera.getID());
                    mContext.startActivity(intent);
                } else {
                    Toast.makeText(mContext, R.string.device_off_line, Toast.LENGTH_SHORT).show();
                }

            }
        });

        // Opens SettingActivity for this camera unless a recording is running; btn_setting_1 below
        // does the same.
        holder.imageViewSetting.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (DoubleClickUtil.isFastDoubleClick(v, 500)) {
                    return;
                }

                if (bRecording) {
                    Toast.makeText(mContext, R.string.notice_3, Toast.LENGTH_SHORT).show();
                    return;
                }

                final Intent intent = new Intent(mContext, SettingActivity.class);
                intent.putExtra("device_did", camera.getID());
                mContext.startActivity(intent);
            }
        });

        holder.btn_setting_1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DoubleClickUtil.isFastDoubleClick(v, 500)) {
                    return;
                }

                if (bRecording) {
                    Toast.makeText(mContext, R.string.notice_3, Toast.LENGTH_SHORT).show();
                    return;
                }

                final Intent intent = new Intent(mContext, SettingActivity.class);
                intent.putExtra("device_did", camera.getID());
                mContext.startActivity(intent);
            }
        });

        // Tapping the video toggles the play button. Hiding it cancels any pending hide; showing
        // it schedules hideRunable to hide it again after 2000 ms. Only one hide is ever pending,
        // because all rows share hideImageView and viewHideHandler.
        holder.VideoSurface.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!camera.isStartVideo()) {
                    return;
                }
                if (holder.imageViewPlay.getVisibility() == View.VISIBLE) {
                    viewHideHandler.removeCallbacksAndMessages(null);
                    holder.imageViewPlay.setVisibility(View.GONE);
                } else {
                    holder.imageViewPlay.setVisibility(View.VISIBLE);
                    hideImageView = holder.imageViewPlay;
                    viewHideHandler.removeCallbacksAndMessages(null);
                    viewHideHandler.postDelayed(hideRunable, 2000);// 2000ms后执行Runnable中的run方法
                }
            }
        });
        // Connected and playing: stops this camera, cancels pending work and rebinds. Connected
        // and idle: stops other streams, binds render and a new TakeVideoUtil to this row, shows a
        // placeholder frame, makes this camera currentCamera and starts it at 640 quality.
        // Offline: a short dialog appears. Both connected paths refuse while recording.
        holder.imageViewPlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (camera.isConnected()) {
                    CameraApplication.playBtnSound();
                    if (camera.isStartVideo()) {
                        if (bRecording) {
                            Toast.makeText(mContext, R.string.notice_3, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        handler.removeCallbacksAndMessages(null);
                        viewHideHandler.removeCallbacksAndMessages(null);
                        holder.imageViewPlay.setBackgroundResource(R.mipmap.time_play);
                        stopCamera(camera);
                        holder.ActionLayout.setVisibility(View.GONE);
                        holder.SettingLayout.setVisibility(View.VISIBLE);
                        notifyDataSetChanged();
                        if (cameraStartVideoListener != null) {
                            cameraStartVideoListener.onCameraStopVideo(camera.getID(), position);
                        }
                    } else {
                        if (bRecording) {
                            Toast.makeText(mContext, R.string.notice_3, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // stopAllPlay posts its own rebind 30 ms later.
                        stopAllPlay();

                        takeVideoUtil = new TakeVideoUtil(mContext, camera.getID(), helper, holder.layout_record_time.getId());
                        takeVideoUtil.setResId(holder.layout_record_time.getId(), holder.record_time.getId(), holder.record_circle.getId());
                        // From here on, frames drawn by dealMessage go to this row's surface.
                        render = null;
                        render = holder.render;

                        // Until the first frame arrives, the surface shows the saved photo, or
                        // default_img when none was saved.
                        Bitmap photo = CommonUtils.getDevicePhoto(mContext, camera.getID());
                        if (photo == null) {
                            Bitmap defaultPhoto = BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.default_img);
                            render.writeBitmap(defaultPhoto);
                        } else {
                            render.writeBitmap(photo);
                        }

                        holder.imageViewPlay.setBackgroundResource(R.mipmap.time_playing);
                        holder.ActionLayout.setVisibility(View.VISIBLE);
                        holder.SettingLayout.setVisibility(View.GONE);
                        hideImageView = holder.imageViewPlay;
                        // The play button hides 500 ms after starting.
                        viewHideHandler.postDelayed(hideRunable, 500);
                        // currentCamera must be set before changeVideoQuality, because that method
                        // starts video on currentCamera rather than on its camera argument.
                        currentCamera = camera;
                        changeVideoQuality(currentCamera, handler, E_NET_VIDEO_QUALITY.E_VIDEO_QUALITY_640);
                        // Each start resets this camera's stored speaker preference to off.
                        mCameraPrefs.setDeviceSpeakerStatus(camera.getID(), false);
                        // Cleared so that the first frame of this session is saved as the device
                        // photo.
                        bGetVideoBitmap = false;
                        if (mCameraPrefs.isSpeakerOn(camera.getID())) {
                            camera.StartAudio();
                            audioPlayer.AudioPlayStart();
                        }
                        notifyDataSetChanged();
                        // Registered here so frames from the started stream reach
                        // myVideoDataListener; the call is static on EVCamera, not made on this
                        // camera.
                        EVCamera.setVideoListener(video_listener);
                        if (cameraStartVideoListener != null) {
                            cameraStartVideoListener.onCameraStartVideo(camera.getID(), position);
                        }
                    }
                } else {
                    if (mContext.isFinishing()) {
                        return;
                    }
                    // An offline camera with STATUS_INVALID_USER shows invalid_match; otherwise a
                    // "connecting" dialog appears. Both dialogs dismiss themselves after 1500 ms.
                    if (camera.getStatus() == EVCamera.STATUS_INVALID_USER) {
                        final SweetAlertDialog pDialog = new SweetAlertDialog(mContext, SweetAlertDialog.NORMAL_TYPE);
                        pDialog.setTitleText(mContext.getResources().getString(R.string.invalid_match));
                        pDialog.showCancelButton(false);
                        pDialog.setConfirmText("ok");
                        pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                pDialog.dismiss();
                            }
                        });
                        pDialog.show();
                        //设置定时关闭
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (null != pDialog) {
                                    pDialog.dismiss();
                                }
                            }
                        }, 1500);
                    } else {
                        // When the current Wi-Fi SSID contains "JHCamera", tapping an offline row
                        // shows nothing.
                        String ssidName = SsidUtils.getSSID(mContext);
                        if (ssidName != null) {
                            if (ssidName.contains("JHCamera")) {
                                return;
                            }
                        }
                        final SweetAlertDialog pDialog = new SweetAlertDialog(mContext, SweetAlertDialog.NORMAL_TYPE);
                        pDialog.setTitleText(mContext.getResources().getString(R.string.device_connecting));
                        pDialog.showCancelButton(false);
                        pDialog.setConfirmText("ok");
                        pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                pDialog.dismiss();
                            }
                        });
                        pDialog.show();
                        //设置定时关闭
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (null != pDialog) {
                                    pDialog.dismiss();
                                }
                            }
                        }, 1500);
                    }
                }
            }
        });

        // Shared devices ignore this button, and offline cameras show notice_1; otherwise
        // ShareDeviceActivity opens for the camera.
        holder.imageViewShare.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DoubleClickUtil.isFastDoubleClick(v, 500)) {
                    return;
                }

                if(mCameraPrefs.getDeviceSharedProperty(camera.getID()) == 1){
                    return;
                }

                if (!camera.isConnected()) {
                    Toast.makeText(mContext, R.string.notice_1, Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(mContext, ShareDeviceActivity.class);
                intent.putExtra("device_did", camera.getID());
                mContext.startActivity(intent);
            }
        });

    }

    /**
     * Stops video, audio and talk on the camera without touching audioPlayer, audioRecorder or the
     * stored speaker preference.
     */
    private void stopCamera(ICamera camera) {
        camera.StopVideo();
        camera.StopAudio();
        camera.StopTalk();
    }

    @Override
    public int getItemCount() {
        return mCameraList.size();
    }

    /**
     * Caches the row's views. Each holder builds its own GLFrameRenderer and attaches it to its
     * surface once, so render can later point at the renderer of whichever holder is playing.
     */
    class DeviceViewHolder extends RecyclerView.ViewHolder {
        TextView textViewName;
        TextView tvSharedState;
        TextView textStatus;
        ImageView imageViewShare;
        ImageView imageViewSetting;
        ImageView imageViewPlay;
        ImageView videoBG;
        ImageView fullScreen;
        ImageView iv_power;

        GLSurfaceView VideoSurface;
        GLFrameRenderer render;

        LinearLayout SettingLayout;
        LinearLayout ActionLayout;
        ImageView btn_photo;
        ImageView btn_snap;
        ImageView btn_record;
        ImageView btn_video;

        LinearLayout layout_record_time;
        TextView record_time;
        ImageView record_circle;

        LinearLayout layout_record_time1;
        TextView record_time1;

        ImageView btn_sperker;
        ImageView btn_mic;
        ImageView iv_voice;

        //底部操作菜单
        LinearLayout bottom_menu_layout;

        ImageView btn_video_lr;
        ImageView btn_video_fb;
        ImageView btn_liangdu;
        ImageView btn_hongwai;
        ImageView btn_setting_1;

        public DeviceViewHolder(View itemView) {
            super(itemView);
            textViewName = itemView.findViewById(R.id.tv_deviceName);
            tvSharedState = itemView.findViewById(R.id.shared_device);
            textStatus = itemView.findViewById(R.id.tv_device_status);
            imageViewShare = itemView.findViewById(R.id.tv_device_share);
            imageViewSetting = itemView.findViewById(R.id.btn_setting);
            imageViewPlay = itemView.findViewById(R.id.img_play);
            videoBG = itemView.findViewById(R.id.videoBG);
            fullScreen = itemView.findViewById(R.id.fullScreen);
            iv_power = itemView.findViewById(R.id.iv_power);

            VideoSurface = itemView.findViewById(R.id.surface_view1);
            render = new GLFrameRenderer(VideoSurface);
            VideoSurface.setRenderer(render);

            SettingLayout = itemView.findViewById(R.id.camera_setting);
            ActionLayout = itemView.findViewById(R.id.camera_action);

            btn_photo = itemView.findViewById(R.id.btn_photo);
            btn_snap = itemView.findViewById(R.id.btn_snap);
            btn_record = itemView.findViewById(R.id.btn_record);
            btn_video = itemView.findViewById(R.id.btn_video);
            layout_record_time = itemView.findViewById(R.id.layout_record_time);
            record_time = itemView.findViewById(R.id.record_time);
            record_circle = itemView.findViewById(R.id.record_circle);

            layout_record_time1 = itemView.findViewById(R.id.layout_record_time1);
            record_time1 = itemView.findViewById(R.id.record_time1);

            btn_sperker = itemView.findViewById(R.id.btn_sperker);
            btn_mic = itemView.findViewById(R.id.btn_mic);
            iv_voice = itemView.findViewById(R.id.iv_voice);

            bottom_menu_layout = itemView.findViewById(R.id.bottom_menu_layout);
            btn_video_lr = itemView.findViewById(R.id.btn_video_lr);
            btn_video_fb = itemView.findViewById(R.id.btn_video_fb);
            btn_liangdu = itemView.findViewById(R.id.btn_liangdu);
            btn_hongwai = itemView.findViewById(R.id.btn_hongwai);
            btn_setting_1 = itemView.findViewById(R.id.btn_setting_1);


        }
    }

    /**
     * Picks icons from the last known device params. Contrast 0 gives the auto image, 2 gives the
     * _h image, and any other value gives the plain image. Mirror and flip show their _h image
     * only when equal to 1. Shared devices also get grey mirror and flip buttons.
     */
    private void initIRandRotateState(ICamera camera, DeviceViewHolder holder) {
        //0自动 1关闭 2开启
        int cont = camera.getDeviceParams().getContrast();

        int rotateMirror = camera.getDeviceParams().getRotateMirror();

        int rotateFlip = camera.getDeviceParams().getRotateFlip();


        int resId = R.mipmap.b_setting_light;
        switch (cont) {
            case 0:
                resId = R.mipmap.b_setting_light_auto;
                break;
            case 2:
                resId = R.mipmap.b_setting_light_h;
                break;
        }
        holder.btn_hongwai.setImageResource(resId);

        resId = (rotateMirror == 1) ? R.mipmap.b_video_left_right_h : R.mipmap.b_video_left_right;

        int flipId = (rotateFlip == 1) ? R.mipmap.b_video_upsidedown_h : R.mipmap.b_video_upsidedown;

        holder.btn_video_lr.setImageResource(resId);
        holder.btn_video_fb.setImageResource(flipId);

        if (mCameraPrefs.getDeviceSharedProperty(camera.getID())==1){
            holder.btn_video_lr.setColorFilter(Color.GRAY);
            holder.btn_video_fb.setColorFilter(Color.GRAY);
        }
    }

    /**
     * The enable value is read on the calling thread, and the icon is set through runOnUiThread: 0
     * shows led_off and any other value shows led_on.
     */
    private void updateLEDState(final ICamera camera, final DeviceViewHolder holder) {

        final int ledState = camera.getLEDInfoBean().getEnable();

        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                holder.btn_liangdu.setImageResource(ledState == 0 ? R.mipmap.led_off : R.mipmap.led_on);

            }
        });


    }

    /**
     * Anchors a PopupMenu on the status label. The new quality starts as the current one, so an
     * item outside the four IDs, or the quality already active, sends nothing. For example, a
     * current quality of 640 and the choice 720 calls changeVideoQuality with 720.
     */
    private void showResolutionSwitchMenu(DeviceViewHolder holder, final ICamera camera) {
        PopupMenu popupMenu = new PopupMenu(mContext, holder.textStatus);

        //获得菜单布局文件
        mContext.getMenuInflater().inflate(R.menu.resolution_menu, popupMenu.getMenu());

        //弹出菜单显示（依附于状态文字控件）
        popupMenu.show();

        //设置菜单项点击事件
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {

                int newQuality = camera.readVideoQuality();
                int prevQuality = newQuality;
                switch (item.getItemId()) {
                    case R.id.resolution_1080:
                        newQuality = E_NET_VIDEO_QUALITY.E_VIDEO_QUALITY_1080;
                        break;
                    case R.id.resolution_720:
                        newQuality = E_NET_VIDEO_QUALITY.E_VIDEO_QUALITY_720;
                        break;
                    case R.id.resolution_640:
                        newQuality = E_NET_VIDEO_QUALITY.E_VIDEO_QUALITY_640;
                        break;
                    case R.id.resolution_480:
                        newQuality = E_NET_VIDEO_QUALITY.E_VIDEO_QUALITY_480;
                        break;
                }
                if (prevQuality != newQuality) {
                    changeVideoQuality(camera, handler, newQuality);
                }
                return true;
            }
        });
    }
    /**
     * setVideoDataListener and setAudioDataListener register this adapter's listeners on EVCamera.
     * Frames reach the adapter only after these calls, or, for video, after a play start.
     */
    public void setVideoDataListener() {
        EVCamera.setVideoListener(video_listener);
    }

    public void setAudioDataListener() {
        EVCamera.setAudioListener(audio_listener);
    }

    /**
     * Default talk volume; init replaces it with Pub.getTalkVol().
     */
    private int talkVol = 60;
    //初始化
    private void init() {
        // Sets the recorder's static talk volume and turns half duplex off. Then it builds
        // audioBuffer and audioPlayer over that buffer before reInitRecorder, because the recorder
        // callback uses audioPlayer.
        talkVol = Pub.getTalkVol();                    //获取对讲音量
        CustomAudioRecorder.talkVol = talkVol;
        AudioPlayer.isHalfDuplex = false;              //是否半双工
        audioBuffer = new CustomBuffer();
        //实例化音频播放对象
        audioPlayer = new AudioPlayer(mContext, audioBuffer);
        reInitRecorder();

    }
    /**
     * audioRecorder is static; its callback sends to the currentCamera of the adapter that built
     * it, so each new adapter rebuilds it (init). Recorded data is dropped while there is no
     * currentCamera.
     */
    private void initRecorder() {
        // An existing recorder is kept as it is; reInitRecorder nulls the field first when a fresh
        // one is needed.
        if (null != audioRecorder) {
            return;
        }
        Log.d("TalkTest", "initRecorder: ");
        audioRecorder = new CustomAudioRecorder(mContext, new CustomAudioRecorder.AudioRecordResult() {
            @Override
            public void AudioRecordData(byte[] data, int length) {
                if (null != currentCamera) {

                    Log.d("TalkTest", "AudioRecordData: getData");
                    audioPlayer.getPlayData();
                    currentCamera.TalkAudioData(data, length);
                }
            }
        });
    }

    /**
     * Stops and releases any existing recorder before building a new one. It is called from init
     * and again after the microphone permission is granted, so a recorder built before the grant
     * is replaced.
     */
    private void reInitRecorder() {
        if (null == audioRecorder) {
            initRecorder();
        } else {
            audioRecorder.StopRecord();
            audioRecorder.releaseRecord();
            audioRecorder = null;
            initRecorder();
        }
    }

    /**
     * Keeps the caller's list object itself, so later changes to that list show up at the next
     * notify.
     */
    public void setCameraList(final List<ICamera> cameraList) {
        this.mCameraList = cameraList;
        notifyDataSetChanged();
    }

    /**
     * Follows List.get, so a position outside 0..size-1 throws IndexOutOfBoundsException.
     */
    public ICamera getCamera(int position) {
        return mCameraList.get(position);
    }

    /**
     * Its pending callbacks are cleared when a playing row is stopped, and it is passed to
     * changeVideoQuality.
     */
    private Handler handler = new Handler();

    /**
     * Created with the no-argument Handler constructor, so it handles messages on the looper of
     * the thread that builds the adapter. OnYUVData posts here so that drawing happens on that
     * thread.
     */
    Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            dealMessage(msg);
        }
    };
    /**
     * Width is the screen width in pixels, and height is width / 16 * 9 truncated: a 1080-pixel
     * screen gives 1080 × 607 (607.5 cut down).
     */
    private void setSurfaceViewMeasure(GLSurfaceView mSurfaceView) {
        //需要显示的View的大小
        int mVideoWidth = mContext.getResources().getDisplayMetrics().widthPixels;
        int mVideoHeight = (int) (mContext.getResources().getDisplayMetrics().widthPixels / 16.0f * 9.0f);

        //获取SurfaceView布局参数对象
        ViewGroup.LayoutParams layoutParams = mSurfaceView.getLayoutParams();

        //设置真实像素宽高
        layoutParams.width = mVideoWidth;
        layoutParams.height = mVideoHeight;
        mSurfaceView.setLayoutParams(layoutParams);
    }
    /**
     * Same 16:9 sizing as setSurfaceViewMeasure, so the placeholder image matches the video
     * surface.
     */
    private void setImgBackgroundMeasure(ImageView bg) {
        //需要显示的View的大小
        int mVideoWidth = mContext.getResources().getDisplayMetrics().widthPixels;
        int mVideoHeight = (int) (mContext.getResources().getDisplayMetrics().widthPixels / 16.0f * 9.0f);

        //获取ImageView布局参数对象
        ViewGroup.LayoutParams layoutParams = bg.getLayoutParams();

        //设置真实像素宽高
        layoutParams.width = mVideoWidth;
        layoutParams.height = mVideoHeight;
        bg.setLayoutParams(layoutParams);
    }
    /**
     * For each frame: JH_HiSi.na3DNoiseReduction is called, the shared fields are updated, an
     * occasional device photo is saved, and a copy goes into videobuffer. Then a draw message is
     * posted and the frame is passed to the recorder and the video and snapshot helpers.
     */
    class myVideoDataListener implements IVideoDataListener {
        @Override
        public void OnYUVData(final String cameraID, byte[] nv21, int inlen, int w, int h) {
            JH_HiSi.na3DNoiseReduction(nv21, w, h);
            yuv_data = nv21;
            yuv_data_len = inlen;
            yuv_width = w;
            yuv_height = h;
            b_init = true;
            // At most one photo is saved every 5000 ms; the flag is set here and a Timer clears
            // it. The frame is converted to RGB565 at 2 bytes per pixel (640×360 needs 460800
            // bytes) and saved only when it came from currentCamera.
            if (!bGetVideoBitmap) {
                if (yuv_data != null) {
                    bGetVideoBitmap = true;
                    byte[] videoBuff = new byte[yuv_width * yuv_height * 2];
                    EVCamera.YUV4202RGB565(yuv_data, videoBuff, yuv_width, yuv_height);
                    if (null != currentCamera && TextUtils.equals(currentCamera.getID(), cameraID)) {
                        CommonUtils.saveDevicePhoto(mContext, currentCamera.getID(), videoBuff, yuv_width, yuv_height);
                    }
                }
                // Each save creates a new Timer whose single task clears the flag after 5000 ms.
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        bGetVideoBitmap = false;
                    }
                }, 5000);
            }
            // Frames longer than videobuffer are skipped rather than cut, so the buffer keeps the
            // last frame that fitted.
            if(inlen<=3840 * 1080){
                System.arraycopy(nv21, 0, videobuffer, 0, inlen);
            }

            // Only a message is posted; dealMessage reads the frame from yuv_data when it runs.
            mhandler.sendEmptyMessage(MESSAGE_YUV_DATA);

            // While recording, each frame goes to the recorder as it arrives, on the callback's
            // own thread.
            if (bRecording == true) {
                JH_HiSi.Hisi_AddVideoFrame(w, h, nv21, inlen);
            }

            if (takeVideoUtil != null) {
                takeVideoUtil.OnYUVData(cameraID, nv21, inlen, w, h);
            }
            if (takePictureUtil != null) {
                takePictureUtil.OnYUVData(cameraID, nv21, inlen, w, h);
            }
        }

        @Override
        public void OnNALUData(String cameraID, byte[] h264, int inlen, int iskey) {

        }
    }

    /**
     * Returns true at the first playing camera; an empty list gives false.
     */
    private boolean hasCameraPlaying() {
        for (int i = 0; i < mCameraList.size(); i++) {
            ICamera camera = mCameraList.get(i);
            if (camera.isStartVideo()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stops each playing camera. If a recording is running, it shows notice_3 and leaves the loop
     * at the first playing camera, so that camera and the ones after it keep running. The rebind
     * is posted 30 ms later on a Handler of the calling thread.
     */
    private void stopAllPlay() {
        for (int i = 0; i < mCameraList.size(); i++) {
            ICamera camera = mCameraList.get(i);
            if (camera.isStartVideo()) {
                if (bRecording) {
                    Toast.makeText(mContext, R.string.notice_3, Toast.LENGTH_SHORT).show();
                    break;
                }
                stopCamera(camera);
            }
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        }, 30);
    }

    /**
     * Hides whichever play button was last stored in hideImageView; the surface click and the play
     * start store it before posting.
     */
    private Runnable hideRunable = new Runnable() {

        @Override
        public void run() {
            hideImageView.setVisibility(View.GONE);
        }
    };


    /**
     * Gate for the periodic device photo in OnYUVData; true means a photo was saved in the last
     * 5000 ms or a save is under way.
     */
    private boolean bGetVideoBitmap = false;

    /**
     * Ends any recording and stops every playing camera. It also turns off the speaker of each
     * camera whose preference is on, because switch_audio with a null view changes only the audio
     * and the stored value. The closing rebind resets the row icons from the cleared state.
     */
    public void Stop() {
        if (bRecording) {
            stopRecording();
        }
        for (int i = 0; i < mCameraList.size(); i++) {
            ICamera camera = mCameraList.get(i);
            if (camera.isStartVideo()) {
                stopCamera(camera);
            }
            if (mCameraPrefs.isSpeakerOn(camera.getID())) {
                switch_audio(mContext, camera, null);
            }
        }
        notifyDataSetChanged();
    }
    class myAudioDataListener implements IDataListener {
        @Override
        public void OnData(String cameraID, byte[] pcm, int inlen) {
            // Logs each incoming chunk's length and array size.
            Log.i("voice", "OnData: " + inlen + "   len => " + pcm.length + "    i= " + inlen);
            CustomBufferHead head = new CustomBufferHead();
            CustomBufferData data = new CustomBufferData();
            int c;
            // Reads each 16-bit little-endian sample, low byte first and high byte signed: bytes
            // 0x34, 0x12 give 0x12*256 + 0x34 = 4660. The sample is scaled by 1, clamped to
            // -32768..32767 and written back in the same byte order, so with gain 1 the bytes come
            // out unchanged.
            for (int i = 0; i < inlen; i +=2) {
                c = (pcm[i] & 0xFF );
                c = pcm[i+1] * 256 + c;
                c *=1;
                if(c > 0x7fff)
                {c = 0x7fff;}
                else if(c < -32768)
                {c = -32768;}
                pcm[i] = (byte) c;
                pcm[i+1] = (byte) (( c >>8) );
            }
                    // After noise processing, the first 640 bytes of pcm are replaced from
                    // JH_HiSi.mDirectBuffer, read by absolute index after rewind.
                    JH_HiSi.CancelNoisePreprocess(pcm,640);
            ByteBuffer buffer = JH_HiSi.mDirectBuffer;
            buffer.rewind();
            for (int j = 0; j < 640; j++) {
                pcm[j] = buffer.get(j);
            }
            // The chunk is queued with its original length and the fixed start code. The same
            // array that is queued also goes to the recorder while recording.
            head.length = inlen;
            head.startcode = 0x00ff00ff;
            data.head = head;
            data.data = pcm;
            if (audioBuffer != null) {
                audioBuffer.addData(data);
            }

            if (bRecording == true) {
                JH_HiSi.Hisi_AddAudioFrame(pcm, inlen);
            }
        }
    }



    private static final int MESSAGE_YUV_DATA = 1;
    private static final int MESSAGE_WAIT_ONINE = 2;
    private static final int MESSAGE_SOUND_POOL = 3;
    /**
     * MESSAGE_YUV_DATA draws the current yuv_data into render and is skipped while no stream has
     * been started.
     */
    private void dealMessage(Message msg) {
        int msgId = msg.what;
        switch (msgId) {
            case MESSAGE_YUV_DATA:
                if (render!=null) {
                    Log.d("Language2",":::::::");
                    render.writeSample(yuv_data, yuv_width, yuv_height);
                }
                break;

            case MESSAGE_SOUND_POOL:
                mhandler.sendEmptyMessageDelayed(MESSAGE_SOUND_POOL, 5000);
                break;

        }
    }

    /**
     * takePictureUtil must already be set, as the snap click does just before calling this.
     */
    private void doSnap() {
        takePictureUtil.doSnap();
    }


    /**
     * Start: builds a file name from the camera ID and a yyyyMMddHHmmss stamp with .avi swapped
     * for .mp4, gets the output size from Pub.getVideoInterpolationResolution for the current
     * quality, starts with the last frame and its size, and shows this row's timer. bRecording is
     * set only after the start call, so frames before that are not added.
     */
    public void doRecord(ICamera camera, ImageView btn_record, DeviceViewHolder holder) {
        if (bRecording == false) {
            Log.i("rrr", "doRecord: " + " 开始录制");
            btn_record.setImageResource(R.mipmap.video_selected2x);

            final Date date = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            String time = sdf.format(date);

            String cameraId = camera.getID();

            String PathName = CommonUtils.recordPathName(mContext,cameraId, time);
            String sPathName = PathName.replace(".avi", ".mp4");

            int videoQuality = camera.readVideoQuality();
            Pair<Integer, Integer> res = Pub.getVideoInterpolationResolution(videoQuality);
            JH_HiSi.Hisi_StartRecord2Mp4(sPathName, 20, res.first, res.second, true, videobuffer, yuv_width, yuv_height);


            holder.layout_record_time1.setVisibility(View.VISIBLE);
            video_time = null;
            video_time = holder.record_time1;
            RecHandler.removeCallbacksAndMessages(null);
            RecHandler.post(RecTimeRunable);
            bRecording = true;
        } else {
            Log.i("rrr", "doRecord:  停止录制");

            // Stop: hides the timer, stops its updates, restores the idle icon and ends the
            // recording before clearing the flag.
            holder.layout_record_time1.setVisibility(View.GONE);
            RecHandler.removeCallbacksAndMessages(null);

            btn_record.setImageResource(R.mipmap.video2x);

            JH_HiSi.Hisi_StopRecord();
            bRecording = false;
        }
    }

    /**
     * Unlike doRecord's stop branch, it changes no views; callers rebind, as Stop does, so the row
     * icons follow the cleared flag.
     */
    public void stopRecording() {
        RecHandler.removeCallbacksAndMessages(null);
        JH_HiSi.Hisi_StopRecord();
        bRecording = false;
    }

    /**
     * Stops microphone capture and playback and ends a running TakeVideoUtil capture; the recorder
     * and player objects stay allocated.
     */
    public void releaseAudio() {
        audioRecorder.StopRecord();
        audioPlayer.AudioPlayStop();
        if (null != takeVideoUtil && takeVideoUtil.isTakeVideo()) {
            takeVideoUtil.stop();
        }
    }

    /**
     * Static, so every adapter instance shares the recording state; most controls and both data
     * listeners check it.
     */
    public static boolean bRecording;
    /**
     * The row's timer text that RecTimeRunable writes to; it is reassigned whenever a row shows
     * the running timer.
     */
    private TextView video_time;


    private Handler RecHandler = new Handler();
    /**
     * Reposts itself every 500 ms until RecHandler is cleared. The value from HiSi_GetRecordTime
     * is divided by 1000 and split: 3725000 gives 3725 s, that is 1 h, 2 min and 5 s, shown as
     * 01:02:05.
     */
    private Runnable RecTimeRunable = new Runnable() {
        @Override
        public void run() {
            // 当前的录像时长
            int recordTime = JH_HiSi.HiSi_GetRecordTime() / 1000;

            Log.e("RecordTime", "time = " + recordTime);

            // 显示时间格式
            int nHour = recordTime / 3600;
            int nMin = (recordTime - nHour * 3600) / 60;
            int nSec = recordTime - nHour * 3600 - nMin * 60;
            String videoTime = String.format("%02d:%02d:%02d", nHour, nMin, nSec);

            video_time.setText(videoTime);
            RecHandler.postDelayed(this, 500);
        }
    };

    /**
     * Shared by all rows, so clearing it cancels the pending hide of any play button.
     */
    private Handler viewHideHandler = new Handler();
    private ImageView hideImageView;

    /**
     * Stops the given camera's stream if running and sends the new quality (the reply is ignored).
     * It then starts currentCamera with protocol 0 for 1080 and 1 for the other qualities, saves
     * the quality locally and rebinds on the UI thread. Callers must have made currentCamera the
     * camera being changed.
     */
    private void changeVideoQuality(final ICamera camera, Handler handler, final int newQuality) {
        if (camera.isStartVideo()) {
            camera.StopVideo();
        }

        camera.setVideoQuality(newQuality, new IRespondListener() {
            @Override
            public void OnResult(String cmd, int what, Object msg) {

            }
        });


        int protocol = (newQuality == E_NET_VIDEO_QUALITY.E_VIDEO_QUALITY_1080)? 0: 1;

        currentCamera.StartVideo(protocol);

        currentCamera.saveVideoQuality(newQuality);

        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    public void setOnCameraStartVideoListener(OnCameraStartVideoListener cameraStartVideoListener) {
        this.cameraStartVideoListener = cameraStartVideoListener;
    }

    /**
     * If already granted, onPermissionGranted runs at once; otherwise a runtime request starts,
     * and a grant is checked again before onPermissionGranted. On denial, after 200 ms on the main
     * looper the permission is checked again. If still missing, a dialog offers the settings page
     * (started with requestType) or cancel, which calls onPermissionDenied.
     */
    private void requestPermission(final Context context, final View v, final String permission,final int requestType) {

        if (AndPermission.hasPermissions(context, permission)) {
            onPermissionGranted(context, v, permission);
            return;
        }

        AndPermission.with(context).runtime()
                .permission(permission)
                .onGranted(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> permissions) {
                        if (AndPermission.hasPermissions(context, permission)){
                            onPermissionGranted(context, v, permission);
                        }
                    }
                })
                .onDenied(new Action<List<String>>() {
                    @Override
                    public void onAction(final List<String> permissions) {
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AndPermission.hasPermissions(context, permission)) {
                                    onPermissionGranted(context, v, permission);
                                    return;
                                }

                                new SweetAlertDialog(context)
                                .setTitleText(context.getResources().getString(R.string.setting_tips))
                                .setCancelText(context.getResources().getString(R.string.cancel))
                                .setConfirmText(context.getResources().getString(R.string.confirm))
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        sweetAlertDialog.dismiss();
                                        //去往权限设置页
                                        AndPermission.with(context).runtime().setting().start(requestType);
                                    }
                                }).setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        sweetAlertDialog.dismiss();
                                        onPermissionDenied();
                                    }
                                }).show();
                            }
                        },200);
                    }
                })
                .start();
    }

    /**
     * Clears the request flag and rebuilds the recorder; context, v and permission are not read.
     */
    private void onPermissionGranted(Context context, View v,String permission) {
        permissionRequesting = false;
        reInitRecorder();
    }

    private void onPermissionDenied() {
        permissionRequesting = false;
    }

    /**
     * Item IDs equal positions, so the same ID belongs to a different camera whenever the list
     * order changes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }


    /**
     * onCameraStartVideo fires after a row starts playing. onCameraStopVideo fires after a stop
     * click and also on every bind of an idle row.
     */
    public interface OnCameraStartVideoListener {
        void onCameraStopVideo(String cameraID, int position);

        void onCameraStartVideo(String cameraID, int position);
    }
}
