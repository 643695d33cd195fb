/*
 * Plays back recorded camera video for one device, chosen either by a file index or by a start and
 * stop time passed in the intent. onCreate finds the camera in the application's camera list,
 * turns the time window into start, current and end milliseconds, and starts playback. It also
 * registers SDK listeners: decoded YUV frames are stored in fields and handed to the GL renderer
 * through a main-thread Handler, and timestamp callbacks move the seek bar and the elapsed-time
 * label. Play, pause and seeking all send MSG_PLAY_TRIGGLE to trigglePlay, which either stops
 * playback or restarts it by time from currentDateTimeMillis. The isPlaying and bSeekbar flags are
 * shared by the callbacks, the seek bar listener and trigglePlay, and they decide which branch
 * runs and whether progress updates reach the screen.
 */
package com.obrerix.hicamera;

import android.app.Activity;
import android.content.Context;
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
import android.view.ViewGroup;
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

public class VideoPlayBackActivity extends Activity {

    private GLSurfaceView surfaceView;

    private static final int MSG_PLAY_TRIGGLE = 100;

    private ImageView iv_play;
    private ImageView iv_playcontrol;
    private Button btn_back;
    private ProgressBar progressBar1;
    private TextView start_time;
    private TextView end_time;
    private SeekBar playback_seekbar;
    private RelativeLayout r_seekbar;

    private GLFrameRenderer render;
    private ICamera camera;
    private CameraList cameraList;

    /**
     * Window passed to time-based playback; in the file-index path only endDate is assigned, by
     * initPlayParameters, because that method fills a local startDate.
     */
    private Calendar startDate;
    private Calendar endDate;
    /**
     * Playback window in epoch milliseconds; currentDateTimeMillis lies between start and end and
     * is the point where trigglePlay resumes.
     */
    private long startDateTimeMillis;
    private long currentDateTimeMillis;
    private long endDateTimeMillis;

    private String deviceDid;
    private String fileName;
    /**
     * Total length in milliseconds from the intent; transferTime formats it for the end label, and
     * getStartTime uses it to pick the label format.
     */
    private long videoDuring;
    private String startTime;
    private String thumbnailPath;

    /**
     * Latest decoded frame, written by OnYUVData and read when the Handler processes
     * MSG_PLAY_RECODE_DATA; each new frame replaces the previous one.
     */
    private byte[] yuv_data = null;
    private int yuv_width = 0;
    private int yuv_height = 0;

    /**
     * Seconds elapsed since the first timestamp seen in the current playback run.
     */
    private int current_time = 0;

    private boolean isPlaying;
    /**
     * True while the user drags the seek bar and for 300 ms after release, so timestamp callbacks
     * don't overwrite the position being chosen.
     */
    private boolean bSeekbar;

    /**
     * -1 means no timestamp has arrived yet; the next OnPlayProgress value becomes the baseline
     * that current_time is measured from.
     */
    private int initTimeStamp = -1;


    /**
     * Seek bar position from 0 to 100, shared by the timestamp callback, the seek listener and
     * trigglePlay.
     */
    private int progress = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video_play_back);
        initView();
        initListener();
        Intent intent = getIntent();
        CameraApplication application = (CameraApplication) getApplication();
        if (CameraApplication.isDirectMode) {
            cameraList = application.getDirectModeCameraList();
        } else {
            cameraList = application.getCameraList();
        }
        if (intent != null) {
            deviceDid = intent.getStringExtra("device_did");
            videoDuring = intent.getLongExtra("during", 0);
            thumbnailPath = intent.getStringExtra("path");

            fileName = intent.getStringExtra("index");

            // With no file index, the extras carry start and stop as epoch seconds; otherwise the
            // index string encodes the date and the times.
            if (TextUtils.isEmpty(fileName)) {
                int startTime = intent.getIntExtra("START_TIME", 0);
                int stopTime = intent.getIntExtra("STOP_TIME", 0);
                initPlayParameters2(startTime, stopTime);
            } else {
                initPlayParameters(fileName);
            }
        }

        // camera is null if no device matches deviceDid; then nothing starts and trigglePlay
        // returns early.
        camera = cameraList.getCamera(deviceDid);

        if (camera != null) {
            if (TextUtils.isEmpty(fileName)) {
                camera.StartPlayBackByTime(startDate, endDate, 0, 0xff);
            } else {
                camera.StartPlayBackByFile(fileName, 0xff);

            }
            isPlaying = true;
            iv_play.setBackgroundResource(R.mipmap.time_playing);
            iv_playcontrol.setBackgroundResource(R.mipmap.time_playing);
            startTime = getStartTime(videoDuring);
            start_time.setText(startTime);
            end_time.setText(transferTime(videoDuring));
        }

        if (thumbnailPath != null) {
            // Shows the thumbnail as a still image until decoded frames arrive.
            render.writeBitmap(BitmapFactory.decodeFile(thumbnailPath));
        }


        EVCamera.setPlayBackVideoListener(new IVideoDataListener() {
            @Override
            public void OnYUVData(String did, byte[] data, int length, int width, int height) {
                // Only the array reference is kept; the Handler renders whichever frame is stored
                // when its message runs, so frames that arrive faster than that are skipped.
                yuv_data = data;
                yuv_width = width;
                yuv_height = height;
                handler.sendEmptyMessage(MSG_PLAY_RECODE_DATA);
            }

            @Override
            public void OnNALUData(String did, byte[] data, int length, int type) {

            }
        });


        EVCamera.setVideoPlayBackTimeStampListener(new VideoPlayBackTimeStampListener() {
            @Override
            public void OnPlayProgress(final int timeStamp, int recordTime) {
                Log.d("OnEVCommand", "OnPlayProgress: " + timeStamp + "   " + recordTime);

                if (initTimeStamp == -1) {
                    initTimeStamp = timeStamp;
                }

                current_time = timeStamp - initTimeStamp;

                // Example: with start 0 ms, end 600000 ms and 150 s since the baseline, current is
                // 150000 ms and progress is 25.
                currentDateTimeMillis = startDateTimeMillis + current_time * 1000L;
                progress = calculateProgress(startDateTimeMillis, currentDateTimeMillis, endDateTimeMillis);
                if (!bSeekbar) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            start_time.setText(transferTime(currentDateTimeMillis - startDateTimeMillis));
                            playback_seekbar.setProgress(progress);

                            // Reaching the end resets the position to the start; setting isPlaying
                            // true before sending MSG_PLAY_TRIGGLE makes trigglePlay take its stop
                            // branch, so playback ends paused at the beginning.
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
            public void callBackPlaybackVideoData(byte[] buf, int h264Data, int videoWidth, int videoHeight, int timestamp, int datatype) {

            }

            @Override
            public void callBackMessageNotify(String did, int msg, int param) {
                // Only messages for this device count; msg 2 with param 22 clears isPlaying, hides
                // the spinner and shows the no_file toast.
                if (TextUtils.equals(did, deviceDid))
                    switch (msg) {

                        case 2:
                            if (param == 22)
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        isPlaying = false;
                                        progressBar1.setVisibility(View.GONE);
                                        Toast.makeText(VideoPlayBackActivity.this, R.string.no_file, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            break;
                    }
            }

            @Override
            public void callBackAudioData(byte[] pcm, int size) {

            }
        });

    }

    private void initView() {
        iv_play = (ImageView) findViewById(R.id.iv_play);
        iv_play.setVisibility(View.GONE);
        iv_playcontrol = (ImageView) findViewById(R.id.iv_playControl);
        r_seekbar = (RelativeLayout) findViewById(R.id.r_seekbar);
        end_time = (TextView) findViewById(R.id.tv_duration);
        start_time = (TextView) findViewById(R.id.tv_playtime);

        progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);

        btn_back = (Button) findViewById(R.id.playback_exit);
        playback_seekbar = (SeekBar) findViewById(R.id.playback_seekbar);

        // Progress is a percentage, matching calculateProgress and the seek arithmetic.
        playback_seekbar.setMax(100);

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


        iv_playcontrol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.sendEmptyMessage(MSG_PLAY_TRIGGLE);
            }
        });


        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playback stops and the frame and timestamp listeners are cleared before the
                // activity finishes.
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
                // Playback stops as soon as dragging begins; isPlaying is set false so the toggle
                // sent on release takes the restart branch.
                bSeekbar = true;

                if (camera != null) camera.StopPlayBack();
                isPlaying = false;
            }


            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                progress = seekBar.getProgress();

                // Releasing at 100 follows the same end-of-video reset as OnPlayProgress, leaving
                // playback paused at the start.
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
                    // Example: progress 40 over a 600000 ms window gives an offset of 240000 ms,
                    // shown as 04:00, and trigglePlay restarts from there because isPlaying is
                    // false.
                    currentDateTimeMillis = startDateTimeMillis + (int) (progress * (endDateTimeMillis - startDateTimeMillis) / 100);
                    start_time.setText(transferTime(currentDateTimeMillis-startDateTimeMillis));
                    isPlaying = false;
                    handler.sendEmptyMessage(MSG_PLAY_TRIGGLE);
                    // bSeekbar stays true for 300 ms after release, so timestamp callbacks in that
                    // span don't update the label or the bar.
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

                // Taps are ignored while the spinner shows; otherwise each tap hides or shows the
                // play icon, seek bar row and back button together.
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
     * Switches on isPlaying. The stop branch halts the stream and shows the play icon. The start
     * branch shows the spinner and restarts time-based playback from currentDateTimeMillis to
     * endDate, so a resume or a seek continues from the stored position. Both branches redraw the
     * seek bar from progress.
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
            iv_playcontrol.setBackgroundResource(R.mipmap.time_play);
        } else {
            isPlaying = true;
            progressBar1.setVisibility(View.VISIBLE);
            playback_seekbar.setProgress(progress);
            Calendar start = Calendar.getInstance();
            start.setTimeInMillis(currentDateTimeMillis);
            camera.StartPlayBackByTime(start, endDate, 0, 0xff);
            iv_play.setBackgroundResource(R.mipmap.time_playing);
            iv_play.setVisibility(View.GONE);
            iv_playcontrol.setBackgroundResource(R.mipmap.time_playing);
        }
    }


    /**
     * Parses an index whose first slash-separated part holds year, month and day as yyyyMMdd
     * digits. Its second part, split on underscores, holds the start time as hhmmss in element 1
     * and the end time in element 2. Example: 101500 and 103000 give a window from 10:15:00 to
     * 10:30:00. Malformed input throws from array indexing, substring or Integer.valueOf.
     */
    private void initPlayParameters(String parameter) {
        if (TextUtils.isEmpty(parameter)) return;
        String[] parts = parameter.split("/");
        int year = Integer.valueOf(parts[0].substring(0, 4));
        int month = Integer.valueOf(parts[0].substring(4, 6));
        int day = Integer.valueOf(parts[0].substring(6));
        String[] timeParts = parts[1].split("_");
        int startHour = Integer.valueOf(timeParts[1].substring(0, 2));
        int startMin = Integer.valueOf(timeParts[1].substring(2, 4));
        int startSec = Integer.valueOf(timeParts[1].substring(4));
        int endHour = Integer.valueOf(timeParts[2].substring(0, 2));
        int endMin = Integer.valueOf(timeParts[2].substring(2, 4));
        int endSec = Integer.valueOf(timeParts[2].substring(4, 6));
        Calendar startDate = Calendar.getInstance();
        // Calendar months are zero-based, hence month - 1; set does not touch the millisecond
        // field, so it keeps the value from getInstance.
        startDate.set(year, month - 1, day, startHour, startMin, startSec);
        this.endDate = Calendar.getInstance();
        endDate.set(year, month - 1, day, endHour, endMin, endSec);

        startDateTimeMillis = startDate.getTimeInMillis();
        currentDateTimeMillis = startDateTimeMillis;
        endDateTimeMillis = endDate.getTimeInMillis();
        Log.d("EventDownloadTest", "initPlayParameters: " + startDateTimeMillis + "  " + endDateTimeMillis);
    }


    /**
     * Both arguments are epoch seconds; multiplying by 1000L does the arithmetic in long, so large
     * second counts don't overflow int.
     */
    private void initPlayParameters2(int startTime, int endTime) {
        startDate = Calendar.getInstance();
        startDate.setTimeInMillis(startTime * 1000L);

        endDate = Calendar.getInstance();
        endDate.setTimeInMillis(endTime * 1000L);

        startDateTimeMillis = startTime * 1000L;
        currentDateTimeMillis = startDateTimeMillis;
        endDateTimeMillis = endTime * 1000L;


        Log.d("EventDownloadTest", "initPlayParameters2: "+startTime+"   "+endTime+"   "+startDateTimeMillis+"    "+endDateTimeMillis);
    }

    /**
     * Percentage of the window already played, truncated toward zero. The division is in floating
     * point, so an empty window doesn't throw; the cast turns NaN into 0.
     */
    private int calculateProgress(long start, long current, long end) {
        double ret = (current - start) * 100.0 / ((end - start) * 1.0);
        return (int) ret;
    }

    private static final int MSG_PLAY_RECODE_DATA = 0x6e;
    /**
     * Created on the main thread with that thread's looper, so messages sent from SDK callbacks
     * run the UI and rendering work on the main thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            dealMessage(msg);
        }
    };

    private void dealMessage(Message msg) {
        switch (msg.what) {
            case MSG_PLAY_TRIGGLE://播放按钮
                trigglePlay();
                break;

            case MSG_PLAY_RECODE_DATA://开始渲染
                // The first frame hides the spinner that trigglePlay showed.
                progressBar1.setVisibility(View.GONE);
                render.writeSample(yuv_data, yuv_width, yuv_height);

                break;

        }
    }


    private void adjustSurfaceView(Configuration newConfig) {
        // In portrait the surface spans the screen width with a 16:9 height, so 1080 px wide gives
        // 607 px; in landscape it fills the parent.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            int width = displayMetrics.widthPixels;
            int height = displayMetrics.heightPixels;
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, width * 9 / 16));
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            surfaceView.setLayoutParams(params);
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            surfaceView.setLayoutParams(params);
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
        // Leaving the screen stops an active stream through the same toggle path.
        if (isPlaying) {
            trigglePlay();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (camera != null) camera.StopPlayBack();
        EVCamera.setPlayBackVideoListener(null);
        EVCamera.setVideoPlayBackTimeStampListener(null);
        finish();
    }


    /**
     * Formats milliseconds as mm:ss, or as hh:mm:ss once an hour is reached; hours wrap at 24.
     * Example: 3725000 gives 01:02:05, and 125000 gives 02:05.
     */
    private String transferTime(long diff) {


        long diffSeconds = diff / 1000 % 60;
        long diffMinutes = diff / (60 * 1000) % 60;
        long diffHours = diff / (60 * 60 * 1000) % 24;
        if (diffHours == 0) {
            return String.format("%02d:%02d", diffMinutes, diffSeconds);
        } else {
            return String.format("%02d:%02d:%02d", diffHours, diffMinutes, diffSeconds);
        }
    }


    /**
     * Returns a zero label in the same format transferTime gives for a duration of diff, so the
     * start and end labels have the same shape.
     */
    private String getStartTime(long diff) {

        long diffHours = diff / (60 * 60 * 1000) % 24;
        if (diffHours == 0) {
            return "00:00";
        } else {
            return "00:00:00";
        }
    }
}
