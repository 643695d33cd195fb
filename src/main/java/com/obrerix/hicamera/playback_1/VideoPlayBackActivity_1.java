/*
 * Plays back a time range of recorded camera video, found by device ID, and draws the decoded YUV
 * frames on a GL surface while recording the same frames to an MP4 file. onCreate reads the range
 * in seconds from the intent and posts MSG_INIT_PLAY, with a delay that depends on where the
 * current time falls relative to the range. That message starts the recorder and then the camera
 * playback. The camera callbacks hand frames, progress and errors to the main thread through the
 * Handler or runOnUiThread. isPlaying, progress and the start, current and end millis are shared
 * by those callbacks, the play/pause toggle and the seek bar, while bRecording and bRecordSuccess
 * decide whether leaving keeps or deletes the MP4.
 */
package com.obrerix.hicamera.playback_1;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fendavex.camera.EVCamera;
import com.fendavex.camera.ICamera;
import com.fendavex.listener.IVideoDataListener;
import com.fendavex.listener.VideoPlayBackTimeStampListener;
import com.fendavex.ppcs.BridgeService;
import com.fendavex.utils.CommonUtils;
import com.obrerix.hicamera.R;
import com.obrerix.hicamera.camera.CameraApplication;
import com.obrerix.hicamera.camera.CameraList;
import com.obrerix.hicamera.utils.GLFrameRenderer;
import com.obrerix.hicamera.utils.Pub;
import com.obrerix.jh_HiSi_Lib.JH_HiSi;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class VideoPlayBackActivity_1 extends Activity {

    /**
     * Handler message codes, all routed through dealMessage: toggle play/pause, draw the latest
     * frame, and start the first playback.
     */
    private static final int MSG_PLAY_TRIGGLE = 100;
    private static final int MSG_RECEIVED_NEW_SAMPLE = 101;
    private static final int MSG_INIT_PLAY = 102;
    private CameraList cameraList;
    private ICamera camera;
    private GLSurfaceView surfaceView;
    private GLFrameRenderer render;
    private ImageView iv_play;
    private Button btn_back;
    private RelativeLayout r_seekbar;
    /**
     * Latest frame as handed over by the video callback; dealMessage draws it later, so a newer
     * frame may replace it before it is drawn.
     */
    private byte[] yuv_data = null;
    private int yuv_width = 0;
    private int yuv_height = 0;
    private SeekBar playback_seekbar;
    private TextView start_time, end_time;
    private ProgressBar progressBar1;

    private boolean isPlaying;
    private long videoDuring;
    private String thumbnailPath;
    private Calendar startDate;
    private Calendar endDate;
    private long startDateTimeMillis, currentDateTimeMillis, endDateTimeMillis;
    /**
     * Seconds of playback since the first timestamp the camera reported; initTimeStamp stays -1
     * until that first timestamp arrives.
     */
    private int current_time = 0;
    private int initTimeStamp = -1;
    private String deviceDid;
    private int progress = 0;
    private String startTime;
    /**
     * Receives a copy of each frame shorter than its size, and is passed to the MP4 recorder when
     * recording starts.
     */
    private byte[] videobuffer = new byte[4147200];
    private boolean bRecording;
    private boolean bRecordSuccess;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置全屏显示
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video_play_back_1);
        initView();
        initListener();
        Intent intent = getIntent();
        // The camera list comes from the direct-mode list or the normal list, depending on
        // CameraApplication.isDirectMode.
        cameraList = CameraApplication.isDirectMode ? ((CameraApplication) getApplication()).getDirectModeCameraList() : ((CameraApplication) getApplication()).getCameraList();
        if (intent != null) {
            deviceDid = intent.getStringExtra("device_did");
            videoDuring = intent.getLongExtra("during", 0);
            thumbnailPath = intent.getStringExtra("path");
            // START_TIME and STOP_TIME are whole seconds, which initPlayParameters turns into
            // milliseconds.
            int startTime = intent.getIntExtra("START_TIME", 0);
            int stopTime = intent.getIntExtra("STOP_TIME", 0);
            initPlayParameters(startTime, stopTime);
        }
        camera = cameraList.getCamera(deviceDid);
        if (thumbnailPath != null) {
            render.writeBitmap(BitmapFactory.decodeFile(thumbnailPath));
        }
        // calculateDelayTimeMillis returns 0 when the range is already over, so playback starts at
        // once; otherwise the first playback waits.
        long delayTimeMillis = calculateDelayTimeMillis();
        if (delayTimeMillis == 0) {
            handler.sendEmptyMessage(MSG_INIT_PLAY);
        } else {
            handler.sendEmptyMessageDelayed(MSG_INIT_PLAY, delayTimeMillis);
        }
        EVCamera.setPlayBackVideoListener(new IVideoDataListener() {
            @Override
            public void OnYUVData(String did, byte[] buf, int length, int width, int height) {
                // Only the reference is kept here, so the renderer reads whatever is in buf when
                // the handler runs.
                yuv_data = buf;
                yuv_width = width;
                yuv_height = height;
                // Frames of this buffer's size or larger are not copied, which keeps the arraycopy
                // inside videobuffer.
                if (length < 4147200) {
                    System.arraycopy(buf, 0, videobuffer, 0, length);
                }
                // Frames go to the recorder only while bRecording is set, which MSG_INIT_PLAY does
                // after the recorder has started.
                if (bRecording) {
                    JH_HiSi.Hisi_AddVideoFrame(width, height, buf, length);
                }
                handler.sendEmptyMessage(MSG_RECEIVED_NEW_SAMPLE);
            }

            @Override
            public void OnNALUData(String did, byte[] buf, int stamp, int frames) {

            }
        });
        EVCamera.setVideoPlayBackTimeStampListener(new VideoPlayBackTimeStampListener() {
            @Override
            public void OnPlayProgress(int timeStamp, int totalTime) {
                Log.d("OnEVCommand", "OnPlayProgress: " + timeStamp + "   " + totalTime);
                // The first timestamp becomes the base, so later ones are measured from it:
                // timestamps 5000 then 5003 give current_time 3 and a position 3000 ms after the
                // range start.
                if (initTimeStamp == -1) {
                    initTimeStamp = timeStamp;
                }
                current_time = timeStamp - initTimeStamp;
                currentDateTimeMillis = startDateTimeMillis + current_time * 1000L;
                progress = calculateProgress(startDateTimeMillis, currentDateTimeMillis, endDateTimeMillis);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        start_time.setText(transferTime(currentDateTimeMillis - startDateTimeMillis));
                        playback_seekbar.setProgress(progress);
                        // On reaching the end, the recording is finalized as a success and the
                        // position is reset to the start. isPlaying is set to true before
                        // MSG_PLAY_TRIGGLE so that trigglePlay takes its pause branch, stopping
                        // playback and showing the play button.
                        if (currentDateTimeMillis >= endDateTimeMillis) {
                            dealRecordSuccess();
                            current_time = 0;
                            initTimeStamp = -1;
                            currentDateTimeMillis = startDateTimeMillis;
                            progress = 0;
                            r_seekbar.setVisibility(View.VISIBLE);
                            btn_back.setVisibility(View.VISIBLE);
                            start_time.setText(startTime);
                            isPlaying = true;
                            handler.sendEmptyMessage(MSG_PLAY_TRIGGLE);
                        }
                    }
                });
            }
        });
        EVCamera.setVideoPlayBackMessageNotify(new BridgeService.PlayBackInterface() {
            @Override
            public void callBackPlaybackVideoData(byte[] buf, int size, int isIframe, int framIndex, int timeStamp, int width) {

            }

            @Override
            public void callBackMessageNotify(String did, int type, int result) {

                // Notifications for other devices are ignored.
                if (TextUtils.equals(did, deviceDid)) {
                    if (type == 2 && result == 22) { // 播放失败处理,没有文件
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dealRecordFailed();
                                isPlaying = false;
                                progressBar1.setVisibility(View.GONE);  // 停止loading;
                                // 提示没有这个文件
                                Toast.makeText(VideoPlayBackActivity_1.this, R.string.no_file, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }

            @Override
            public void callBackAudioData(byte[] buf, int size) {

            }
        });
    }

    private void initView() {
        iv_play = (ImageView) findViewById(R.id.iv_play);
        iv_play.setVisibility(View.GONE);
        r_seekbar = (RelativeLayout) findViewById(R.id.r_seekbar);
        end_time = (TextView) findViewById(R.id.tv_duration);
        start_time = (TextView) findViewById(R.id.tv_playtime);
        progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
        btn_back = (Button) findViewById(R.id.playback_exit);
        playback_seekbar = (SeekBar) findViewById(R.id.playback_seekbar);
        // The 0–100 range matches the percentage that calculateProgress returns.
        playback_seekbar.setMax(100);
        playback_seekbar.setFocusableInTouchMode(false);
        surfaceView = (GLSurfaceView) findViewById(R.id.myhsurfaceview);
        render = new GLFrameRenderer(surfaceView);
        surfaceView.setRenderer(render);
        adjustSurfaceView(getResources().getConfiguration());
    }

    private void initListener() {
        iv_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.sendEmptyMessage(MSG_PLAY_TRIGGLE);
            }
        });
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listeners are cleared after playback stops so that no further frames or
                // timestamps reach this finishing Activity.
                if (camera != null) camera.StopPlayBack();
                EVCamera.setPlayBackVideoListener(null);
                EVCamera.setVideoPlayBackTimeStampListener(null);
                stopRecording();
                finish();
            }
        });
        surfaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while loading, so the controls cannot be hidden before the
                // first frame arrives.
                if (progressBar1.getVisibility() == View.VISIBLE) return;
                if (r_seekbar.getVisibility() == View.VISIBLE) {
                    r_seekbar.setVisibility(View.GONE);
                    btn_back.setVisibility(View.GONE);
                } else {
                    r_seekbar.setVisibility(View.VISIBLE);
                    btn_back.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Toggles playback based on isPlaying. Pausing stops the camera and shows the play button;
     * resuming restarts camera playback from currentDateTimeMillis up to the original endDate
     * rather than from the beginning.
     */
    private void trigglePlay() {
        if (camera == null) return;
        if (isPlaying) {
            isPlaying = false;
            progressBar1.setVisibility(View.GONE);
            playback_seekbar.setProgress(progress);
            camera.StopPlayBack();
            iv_play.setBackgroundResource(R.mipmap.time_play);
            iv_play.setVisibility(View.VISIBLE);
        } else {
            isPlaying = true;
            progressBar1.setVisibility(View.VISIBLE);
            playback_seekbar.setProgress(progress);
            Calendar begin = Calendar.getInstance();
            begin.setTimeInMillis(currentDateTimeMillis);
            camera.StartPlayBackByTime(begin, endDate, 0, 255);
            iv_play.setVisibility(View.GONE);
        }
    }

    /**
     * begin and end are seconds since the epoch. Multiplying by 1000L keeps the product in long
     * arithmetic, where int arithmetic would overflow for any realistic timestamp.
     */
    private void initPlayParameters(int begin, int end) {
        startDate = Calendar.getInstance();
        startDate.setTimeInMillis(begin * 1000L);
        endDate = Calendar.getInstance();
        endDate.setTimeInMillis(end * 1000L);
        startDateTimeMillis = startDate.getTimeInMillis();
        currentDateTimeMillis = startDateTimeMillis;
        endDateTimeMillis = endDate.getTimeInMillis();
        Log.d("EventDownloadTest", "initPlayParameters2: " + begin + "   " + end + "   " + startDateTimeMillis + "    " + endDateTimeMillis);
    }

    /**
     * Picks the wait before the first playback. If the range has ended, the wait is 0. If now is
     * inside the range, it waits until the end plus one second: with a 300 s range and 120 s
     * already passed, the wait is 180000 + 1000 = 181000 ms. If the range is still in the future,
     * the wait is 6000 ms.
     */
    private long calculateDelayTimeMillis() {
        long delayTimeMillis;
        long currentTimeMillis = System.currentTimeMillis();
        if (currentTimeMillis > endDateTimeMillis) {
            delayTimeMillis = 0;
        } else if (currentTimeMillis >= startDateTimeMillis && currentTimeMillis <= endDateTimeMillis) {
            delayTimeMillis = endDateTimeMillis - currentTimeMillis + 1000;
        } else {
            delayTimeMillis = 6000;
        }
        return delayTimeMillis;
    }

    private boolean exceedPlayableRestriction() {
        return System.currentTimeMillis() > endDateTimeMillis;
    }

    /**
     * The share of the range already played, truncated to a whole percent: start 0, current 30000,
     * end 120000 gives 3000000 / 120000.0 = 25.
     */
    private int calculateProgress(long startDateTimeMillis, long currentDateTimeMillis, long endDateTimeMillis) {
        double progress = (currentDateTimeMillis - startDateTimeMillis) * 100 / ((endDateTimeMillis - startDateTimeMillis) * 1.0d);
        return (int) progress;
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            dealMessage(msg);
        }
    };

    /**
     * Runs on the thread that created the Handler, so these branches can touch views directly.
     */
    private void dealMessage(Message msg) {
        switch (msg.what) {
            case MSG_PLAY_TRIGGLE:
                Log.d("VideoPlayTest", "dealMessage: MSG_PLAY_TRIGGLE");
                trigglePlay();
                break;
            case MSG_RECEIVED_NEW_SAMPLE:
                // The first drawn frame hides the loading spinner that trigglePlay or the layout
                // shows.
                progressBar1.setVisibility(View.GONE);
                render.writeSample(yuv_data, yuv_width, yuv_height);
                break;
            case MSG_INIT_PLAY:
                Log.d("VideoPlayTest", "dealMessage: MSG_INIT_PLAY");
                // Without a camera for deviceDid nothing is played or recorded.
                if (camera == null) break;
                // The recorder starts before bRecording is set, so the video callback never adds
                // frames to a recorder that has not been opened.
                startRecord();
                bRecording = true;
                camera.StartPlayBackByTime(startDate, endDate, 0, 255);
                isPlaying = true;
                // The start label uses the same hour/no-hour format as the duration label, so both
                // read alike.
                startTime = getStartTime(videoDuring);
                start_time.setText(startTime);
                end_time.setText(transferTime(videoDuring));
                break;
        }
    }

    /**
     * In portrait the surface takes the full width at a 16:9 height, e.g. 1080 px wide gives 1080
     * * 9 / 16 = 607 px high, centred. In landscape it fills the parent.
     */
    private void adjustSurfaceView(Configuration newConfig) {
        int configurationOrientation = newConfig.orientation;
        if (configurationOrientation == Configuration.ORIENTATION_PORTRAIT) {
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            int screenWidth = displayMetrics.widthPixels;
            int screenHeight = displayMetrics.heightPixels;
            int surfaceViewHeight = screenWidth * 9 / 16;
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, surfaceViewHeight));
            rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
            surfaceView.setLayoutParams(rlp);
        } else if (configurationOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            surfaceView.setLayoutParams(rlp);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        adjustSurfaceView(newConfig);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen pauses playback through the same toggle path, so isPlaying and the
        // play button stay consistent on return.
        if (isPlaying) {
            trigglePlay();
        }
        stopRecording();
    }

    @Override
    protected void onDestroy() {
        // A first playback still waiting for its delay would otherwise start after the screen is gone.
        handler.removeMessages(MSG_INIT_PLAY);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (camera != null) camera.StopPlayBack();
        EVCamera.setPlayBackVideoListener(null);
        EVCamera.setVideoPlayBackTimeStampListener(null);
        stopRecording();
        finish();
    }

    /**
     * bRecordSuccess only becomes true together with bRecording becoming false, so a recording
     * still running here always goes through dealRecordFailed, which deletes the partial file.
     */
    private void stopRecording() {
        if (bRecording) {
            if (bRecordSuccess) {
                dealRecordSuccess();
            } else {
                dealRecordFailed();
            }
        }
    }

    /**
     * The output path depends on startDateTimeMillis and the camera ID, so a later deleteTempFile
     * rebuilds the same name. The output resolution comes from the camera's video quality setting.
     */
    private void startRecord() {
        String saveFileName = getSaveFileName();
        createFilesPath(VideoPlayBackActivity_1.this, camera.getID());
        Pair<Integer, Integer> pair = Pub.getVideoInterpolationResolution(camera.readVideoQuality());
        JH_HiSi.Hisi_StartRecord2Mp4(saveFileName, 20, pair.first, pair.second, true, videobuffer, yuv_width, yuv_height);
    }

    /**
     * Stops the recorder before deleting the file it was writing.
     */
    private void dealRecordFailed() {
        bRecording = false;
        bRecordSuccess = false;
        JH_HiSi.Hisi_StopRecord();
        deleteTempFile();
    }

    private void dealRecordSuccess() {
        bRecording = false;
        bRecordSuccess = true;
        JH_HiSi.Hisi_StopRecord();
    }

    /**
     * The name is recomputed rather than stored; this works because startDateTimeMillis is not
     * changed after onCreate.
     */
    private void deleteTempFile() {
        String fileTempPath = getSaveFileName();
        File fileTemp = new File(fileTempPath);
        if (fileTemp.exists() && fileTemp.isFile()) {
            fileTemp.delete();
        }
    }

    private String getSaveFileName() {
        String saveFileName, saveFilePath;
        Date startDate = new Date();
        startDate.setTime(startDateTimeMillis);
        // The name is the range start formatted as yyyyMMddHHmmss in the default time zone, plus
        // .mp4.
        String time = new SimpleDateFormat("yyyyMMddHHmmss").format(startDate);
        saveFileName = time + ".mp4";
        saveFilePath = CommonUtils.getSavePath(VideoPlayBackActivity_1.this) + "/" + "Message/" + camera.getID() + "/";
        return saveFilePath + saveFileName;
    }

    /**
     * Creates the Message folder, including any missing parents, and then the per-device subfolder
     * inside it. Existing folders are left as they are.
     */
    private void createFilesPath(Context context, String dId) {
        File file = new File(getSavePath(context), "Message");
        if (!file.exists()) {
            file.mkdirs();
        }
        File fileNew = new File(file, dId);
        if (!fileNew.exists()) {
            fileNew.mkdir();
        }
    }

    /**
     * Uses the last dot-separated part of the package name as the folder under external storage,
     * e.g. a package "x.y.z" gives "<external storage>/z".
     */
    private String getSavePath(Context context) {
        String[] arr = (context.getPackageName()).split("\\.");
        String appName = context.getPackageName();
        if (arr.length > 0) {
            appName = arr[arr.length - 1];
        }
        appName = Environment.getExternalStorageDirectory() + "/" + appName;
        return appName;
    }

    /**
     * Formats a duration in milliseconds, dropping the hour field when it is zero: 65000 gives
     * "01:05" and 3725000 gives "01:02:05". Hours wrap at 24.
     */
    private String transferTime(long during) {
        long sec = during / 1000 % 60;
        long min = during / (1000 * 60) % 60;
        long hour = during / (60 * 60 * 1000) % 24;
        if (hour == 0) {
            return String.format("%02d:%02d", min, sec);
        } else {
            return String.format("%02d:%02d:%02d", hour, min, sec);
        }
    }

    /**
     * Returns a zero time in the same format transferTime would use for this duration, so the
     * start label has the same width as the end label.
     */
    private String getStartTime(long during) {
        if (during / (60 * 60 * 1000) % 24 == 0) {
            return "00:00";
        } else {
            return "00:00:00";
        }
    }
}
