/*
 * Plays back a time range of one camera's recording full screen, with a play/pause control and a
 * percent seek bar. onCreate reads the device id, the duration in milliseconds and either an index
 * path or start seconds from the intent, turns them into start and end times, and asks the camera
 * to play that range. The playback library delivers YUV frames and timestamps through callbacks.
 * Frames are stored in fields and drawn on the main thread through the handler, and timestamps
 * become an elapsed time, a label and a seek bar percentage. Play, pause, seek and end-of-range
 * resets all go through MSG_PLAY_TRIGGLE and trigglePlay, which branch on isPlaying and restart
 * from currentDateTimeMillis.
 */
package com.obrerix.hicamera;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.obrerix.hicamera.camera.CameraApplication;
import com.obrerix.hicamera.camera.CameraList;
import com.obrerix.hicamera.utils.GLFrameRenderer;

import java.util.Calendar;

public class AbnormalVideoPlayBackActivity extends Activity {
    /**
     * Message code that runs trigglePlay; the only other code dealMessage handles, 110, means a
     * new frame is waiting in yuv_data.
     */
    private static final int MSG_PLAY_TRIGGLE = 100 ;
    private ImageView iv_play;
    private ImageView iv_playcontrol;
    private TextView end_time;
    private SeekBar playback_seekbar;
    private ProgressBar progressBar1;
    private GLSurfaceView surfaceView;
    private RelativeLayout r_seekbar;
    private Calendar startDate;
    private Calendar endDate;
    private boolean isPlaying;
    /**
     * Latest frame from the playback callback, overwritten by each new frame, so message 110 draws
     * whatever frame is stored when it is handled, not necessarily the one that queued it.
     */
    private byte yuv_data[] = null;
    private int yuv_width = 0;
    private int yuv_height = 0;
    private GLFrameRenderer render;
    /**
     * Built with the no-argument constructor while the activity is created, so dealMessage runs on
     * the main thread whatever thread the camera callbacks use.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            dealMessage(msg);
        }
    };

    /**
     * Seconds played since startDateTimeMillis, computed as the callback timestamp minus
     * initTimeStamp.
     */
    private int current_time = 0;
    private int initTimeStamp = -1;
    /**
     * Whole percent of the range, matching the seek bar's max of 100.
     */
    private int progress = 0;
    private Button btn_back;
    private TextView start_time;
    private String deviceDid;
    /**
     * Recording length in milliseconds; it defaults to 0 when the extra is missing.
     */
    private long videoDuring;
    private String thumbnailPath;
    private String startTime;
    /**
     * Wall-clock position inside the range; a restart plays from here, and it is reset to
     * startDateTimeMillis at the end.
     */
    private long currentDateTimeMillis;
    private long endDateTimeMillis;
    private CameraList cameraList;
    private ICamera camera;

    private long startDateTimeMillis;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video_play_back);
        initView();
        initListener();

        Intent intent = getIntent();
        CameraApplication application = (CameraApplication) getApplication();

        // Direct mode uses its own camera list; the device id is looked up in whichever list is
        // chosen.
        if(CameraApplication.isDirectMode)
            cameraList = application.getDirectModeCameraList();
        else
            cameraList = application.getCameraList();
        if(intent != null){
            deviceDid = intent.getStringExtra("device_did");
            videoDuring = intent.getLongExtra("during",0);
            thumbnailPath = intent.getStringExtra("path");
            fileName = intent.getStringExtra("index");
            // An index path carries the start time as text; without one, START_TIME is taken as
            // seconds and the range length comes from during.
            if (TextUtils.isEmpty(fileName)) {
                int START_TIME = intent.getIntExtra("START_TIME", 0);
                int STOP_TIME = intent.getIntExtra("STOP_TIME", 0);
                initPlayParameters2(START_TIME, STOP_TIME);
            } else {
                initPlayParameters(fileName);
            }
        }
        // If the device is not in the list, camera stays null: nothing starts, the labels are left
        // unset, and trigglePlay and the stop calls do nothing.
        camera = cameraList.getCamera(deviceDid);
        if(camera != null){
            camera.StartPlayBackByTime(startDate,endDate,0,255);
            isPlaying = true;
            iv_play.setBackgroundResource(R.mipmap.time_playing);
            iv_playcontrol.setBackgroundResource(R.mipmap.time_playing);
            startTime = getStartTime(videoDuring);
            start_time.setText(startTime);
            end_time.setText(transferTime(videoDuring));
        }
        if(thumbnailPath != null){
            // The thumbnail fills the surface until the first frame replaces it.
            render.writeBitmap(BitmapFactory.decodeFile(thumbnailPath));
        }
        EVCamera.setPlayBackVideoListener(new IVideoDataListener() {
            @Override
            public void OnYUVData(String s, byte[] yuv, int i, int w, int h) {
                // Runs on the library's callback thread, so it only stores the frame and leaves
                // the drawing to the handler.
                yuv_data = yuv;
                yuv_width = w;
                yuv_height = h;
                handler.sendEmptyMessage(110);
            }

            @Override
            public void OnNALUData(String s, byte[] bytes, int i, int i1) {

            }
        });
        EVCamera.setVideoPlayBackTimeStampListener(new VideoPlayBackTimeStampListener() {
            @Override
            public void OnPlayProgress(int ts, int total_ts) {
                Log.d("OnEVCommand", "OnPlayProgress: "+ts+"   "+ total_ts);
                // -1 marks "no baseline yet". The first callback after each reset is the place
                // playback started from (currentDateTimeMillis), so every restart needs
                // initTimeStamp set back to -1.
                if(initTimeStamp == -1)
                    initTimeStamp = ts - (int) ((currentDateTimeMillis - startDateTimeMillis) / 1000);
                // Example: after a seek to 30 s in, the first ts of 1000 gives initTimeStamp 970;
                // a later ts of 1005 gives current_time 35, so the position becomes start plus
                // 35000 ms.
                current_time = ts - initTimeStamp;

                currentDateTimeMillis = startDateTimeMillis + (long) current_time * 1000;
                progress = calculateProgress(startDateTimeMillis, currentDateTimeMillis, endDateTimeMillis);

                // These fields still update while bSeekbar is set, but the label and bar are left
                // alone so they don't fight the user's drag.
                if(!bSeekbar) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            start_time.setText(transferTime(currentDateTimeMillis - startDateTimeMillis));
                            playback_seekbar.setProgress(progress);
                            // At or past the end, the position goes back to the start. isPlaying
                            // is set true so the toggle takes its stop branch, which stops the
                            // camera and shows the play icon with the bar at 0.
                            if (currentDateTimeMillis >= endDateTimeMillis) {
                                current_time = 0;
                                initTimeStamp = -1;
                                currentDateTimeMillis = startDateTimeMillis;
                                progress = 0;
                                r_seekbar.setVisibility(View.VISIBLE);
                                btn_back.setVisibility(View.VISIBLE);
                                start_time.setText(startTime);
                                bSeekbar = false;
                                isPlaying = true;
                                handler.sendEmptyMessage(MSG_PLAY_TRIGGLE);
                            }
                        }
                    });
                }
            }
        });
        EVCamera.setVideoPlayBackMessageNotify(new BridgeService.PlayBackInterface() {
            @Override
            public void callBackAudioData(byte[] pcm, int size) {

            }

            @Override
            public void callBackMessageNotify(String did, int type, int message) {
                // Notifications for other devices are ignored.
                if(!TextUtils.equals(did,deviceDid))
                    return;
                // Type 2 with message 22 is treated as a missing file: the spinner is hidden and
                // the no_file toast shown.
                if(type == 2 && message == 22){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            isPlaying = false;
                            progressBar1.setVisibility(View.GONE);
                            Toast.makeText(AbnormalVideoPlayBackActivity.this,R.string.no_file,Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

            @Override
            public void callBackPlaybackVideoData(byte[] bytes, int length, int w, int h, int timestamp, int total_timestamp) {

            }
        });
    }

    private void initView(){
        iv_play = (ImageView) findViewById(R.id.iv_play);
        // Hidden at first because playback starts at once; trigglePlay shows it on pause.
        iv_play.setVisibility(View.GONE);
        iv_playcontrol = (ImageView) findViewById(R.id.iv_playControl);
        r_seekbar = (RelativeLayout) findViewById(R.id.r_seekbar);
        end_time = (TextView) findViewById(R.id.tv_duration);
        start_time = (TextView) findViewById(R.id.tv_playtime);
        progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
        btn_back = (Button) findViewById(R.id.playback_exit);
        playback_seekbar = (SeekBar) findViewById(R.id.playback_seekbar);
        // Percent scale, so calculateProgress results and seek positions map straight onto the
        // bar.
        playback_seekbar.setMax(100);
        surfaceView = (GLSurfaceView) findViewById(R.id.myhsurfaceview);
        render = new GLFrameRenderer(surfaceView);
        surfaceView.setRenderer(render);
        adjustSurfaceView(getResources().getConfiguration());
    }
    private void initListener(){
        iv_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.sendEmptyMessage(MSG_PLAY_TRIGGLE);
            }
        });
        iv_playcontrol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.sendEmptyMessage(MSG_PLAY_TRIGGLE);
            }
        });
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops playback and detaches the frame and timestamp listeners before closing,
                // the same steps as onBackPressed.
                if (camera != null) camera.StopPlayBack();
                EVCamera.setPlayBackVideoListener(null);
                EVCamera.setVideoPlayBackTimeStampListener(null);
                finish();
            }
        });
        playback_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Dragging stops the stream first; onStopTrackingTouch then restarts it from the
                // chosen point.
                bSeekbar = true;
                if (camera != null) camera.StopPlayBack();
                isPlaying = false;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                progress = seekBar.getProgress();
                // Releasing at 100 is handled like reaching the end in the timestamp callback: the
                // position resets and playback stays stopped at 0.
                if (progress == 100) {
                    current_time = 0;
                    initTimeStamp = -1;
                    currentDateTimeMillis = startDateTimeMillis;
                    progress = 0;
                    r_seekbar.setVisibility(View.VISIBLE);
                    btn_back.setVisibility(View.VISIBLE);
                    start_time.setText(startTime);
                    bSeekbar = false;
                    isPlaying = true;
                    handler.sendEmptyMessage(MSG_PLAY_TRIGGLE);
                } else {
                    // Example: a 120000 ms range released at 25 gives an offset of 30000, so
                    // playback restarts at start plus 30 s and the label reads 00:30. The offset
                    // is cast to int before it is added.
                    currentDateTimeMillis = (int) ((endDateTimeMillis - startDateTimeMillis) * progress / 100) + startDateTimeMillis;
                    start_time.setText(transferTime(currentDateTimeMillis - startDateTimeMillis));
                    // With isPlaying false, MSG_PLAY_TRIGGLE runs the start branch of trigglePlay,
                    // which plays from currentDateTimeMillis.
                    isPlaying = false;
                    handler.sendEmptyMessage(MSG_PLAY_TRIGGLE);
                    // bSeekbar stays set for 300 ms after the restart is requested, so timestamp
                    // callbacks in that window don't redraw the label or the bar.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bSeekbar = false;
                        }
                    }, 300);
                }
            }
        });

        surfaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while the loading spinner shows.
                if (progressBar1.getVisibility() == View.VISIBLE) {
                    return;
                }
                if (r_seekbar.getVisibility() == View.VISIBLE) {
                    iv_play.setVisibility(View.GONE);
                    r_seekbar.setVisibility(View.GONE);
                    btn_back.setVisibility(View.GONE);
                } else {
                    iv_play.setVisibility(View.VISIBLE);
                    r_seekbar.setVisibility(View.VISIBLE);
                    btn_back.setVisibility(View.VISIBLE);
                }
            }
        });
    }
    /**
     * Toggles on isPlaying. The stop branch keeps currentDateTimeMillis, so the next start resumes
     * from the last position the timestamps reported.
     */
    private void trigglePlay(){
        if (camera == null) return;
        if(isPlaying){
            isPlaying = false;
            progressBar1.setVisibility(View.GONE);
            playback_seekbar.setProgress(progress);
            camera.StopPlayBack();
            iv_play.setBackgroundResource(R.mipmap.time_play);
            iv_play.setVisibility(View.VISIBLE);
            iv_playcontrol.setBackgroundResource(R.mipmap.time_play);
        }else{
            // Starting plays from currentDateTimeMillis (the start, a seek's place or where it
            // stopped) to endDate with a fresh timestamp baseline.
            isPlaying = true;
            current_time = 0;
            initTimeStamp = -1;
            progressBar1.setVisibility(View.VISIBLE);
            playback_seekbar.setProgress(progress);
            // This local startTime is a Calendar and hides the String field of the same name.
            Calendar startTime = Calendar.getInstance();
            startTime.setTimeInMillis(currentDateTimeMillis);
            Log.d("AbnormalPlay", "trigglePlay: "+currentDateTimeMillis+"   "+endDateTimeMillis);
            camera.StartPlayBackByTime(startTime,endDate,0,255);
            iv_play.setBackgroundResource(R.mipmap.time_playing);
            iv_play.setVisibility(View.GONE);
            iv_playcontrol.setBackgroundResource(R.mipmap.time_playing);
        }
    }
    private boolean bSeekbar;
    private String fileName;
    /**
     * Reads the start time from an index of the form date, slash, then underscore-separated text
     * whose second token begins with the time.
     */
    private void initPlayParameters(String fileName) {
        // 使用分割函数
        if (TextUtils.isEmpty(fileName)) {
            return;
        }
        String[] parts = fileName.split("/");
        // The date part gives the year in characters 0–3, the month in 4–5 and the day in the
        // rest. The time token gives the hour in 0–1, the minutes in 2–3 and the seconds in the
        // rest. Any shorter input throws.
        int year = Integer.valueOf(parts[0].substring(0, 4));
        int month = Integer.valueOf(parts[0].substring(4, 6));
        int day = Integer.valueOf(parts[0].substring(6));

        String[] timeParts = parts[1].split("_");
        int hour = Integer.valueOf(timeParts[1].substring(0, 2));
        int minute = Integer.valueOf(timeParts[1].substring(2, 4));
        int second = Integer.valueOf(timeParts[1].substring(4));

        Calendar date = Calendar.getInstance();
        // Calendar months are zero-based, hence month - 1. set() leaves the current milliseconds
        // in place, which the division below strips.
        date.set(year, month - 1, day, hour, minute, second);
        startDate = Calendar.getInstance();
        // Truncating to whole seconds keeps the start in step with startDateTimeMillis.
        startDate.setTimeInMillis((date.getTimeInMillis() / 1000) * 1000);

        endDate = Calendar.getInstance();
        // endDate itself keeps the leftover milliseconds; only endDateTimeMillis is truncated.
        endDate.setTimeInMillis(date.getTimeInMillis() + videoDuring);

        startDateTimeMillis = (date.getTimeInMillis() / 1000) * 1000;
        currentDateTimeMillis = startDateTimeMillis;
        endDateTimeMillis = (endDate.getTimeInMillis() / 1000) * 1000;

        Log.d("AbnormalPlay", "initPlayParameters: "+ startDateTimeMillis + "  " + endDateTimeMillis);
    }

    /**
     * 按开始时间（秒）和视频时长设置播放区间
     *
     * @param start_time 开始时间（秒）
     * @param stop_time  结束时间，仅用于日志
     */
    private void initPlayParameters2(int start_time, int stop_time) {

        startDate = Calendar.getInstance();
        // The long cast is needed because seconds times 1000 leaves int range past about 2147483
        // seconds.
        startDate.setTimeInMillis((long) start_time * 1000);
        endDate = Calendar.getInstance();
        // Math.abs makes a negative duration still give an end after the start.
        endDate.setTimeInMillis(Math.abs(videoDuring) + (long) start_time * 1000);

        startDateTimeMillis = (long) start_time * 1000;
        currentDateTimeMillis = startDateTimeMillis;
        endDateTimeMillis = endDate.getTimeInMillis();

        Log.d("EventDownloadTest", "initPlayParameters2: "+start_time+"   "+ stop_time+"   "+startDateTimeMillis + "    "+ endDateTimeMillis);
    }

    /**
     * Example: start at 0, current at 35000 and end at 120000 give 29.17, truncated to 29. Nothing
     * is clamped, so a position past the end gives more than 100. A zero-length range gives 0 when
     * nothing has played, because NaN casts to 0.
     */
    private int calculateProgress(long startDateTimeMillis, long currentDateTimeMillis, long endDateTimeMillis) {
        // 计算已播放的持续时间
        long playedDuration = currentDateTimeMillis - startDateTimeMillis;

        // 计算总持续时间
        long totalDuration = endDateTimeMillis - startDateTimeMillis;

        // 计算进度在 0 到 100 之间
        int progress = (int) ((double) playedDuration * 100.0 / (totalDuration * 1.0));

        return progress;
    }
    private void dealMessage(Message msg) {
        switch (msg.what){
            case MSG_PLAY_TRIGGLE:
                trigglePlay();
                break;
            case 110:
                // The first frame hides the spinner that the start branch of trigglePlay showed.
                progressBar1.setVisibility(View.GONE);
                render.writeSample(yuv_data,yuv_width,yuv_height);
                break;
        }
    }
    private void adjustSurfaceView(Configuration configuration){
        // Portrait uses the full width at 16:9; for example, a width of 1080 gives a height of
        // 607.
        if(configuration.orientation == Configuration.ORIENTATION_PORTRAIT){
            //屏幕竖屏状态
            WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);
            int screenWidth = dm.widthPixels;
            int screenHeight = dm.heightPixels;
            int surfaceViewHeight = 0;
            surfaceViewHeight = screenWidth*9/16;
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,surfaceViewHeight));
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            surfaceView.setLayoutParams(params);
        }else if(configuration.orientation == Configuration.ORIENTATION_LANDSCAPE){

            //屏幕横屏状态
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
            surfaceView.setLayoutParams(params);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Resizes the surface for the new orientation.
        adjustSurfaceView(newConfig);
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen pauses through the stop branch, so the position is kept for resuming.
        if(isPlaying){
            trigglePlay();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Stops playback and clears the listeners, as the back button does.
        if (camera != null) camera.StopPlayBack();
        EVCamera.setPlayBackVideoListener(null);
        EVCamera.setVideoPlayBackTimeStampListener(null);
        finish();
    }

    /**
     * Example: 3725000 ms gives "01:02:05" and 65000 ms gives "01:05". Hours wrap at 24.
     */
    private String transferTime(long time){
        long second =  (time / 1000)%60;
        long minute = (time / (1000 * 60))%60;
        long hour = (time / (1000 * 60 * 60))%24;
        if(hour == 0) {
            return String.format("%02d:%02d", minute, second);
        } else {
            return String.format("%02d:%02d:%02d", hour, minute, second);
        }
    }
    /**
     * Returns zero in the same format transferTime gives for the duration, so the start and end
     * labels match: under an hour gives "00:00", otherwise "00:00:00".
     */
    private String getStartTime(long videoDuring) {
        if ((videoDuring / (1000 * 60 * 60)) % 24 == 0) {
            return "00:00";
        } else {
            return "00:00:00";
        }
    }
}
