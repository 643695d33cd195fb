/*
 * Plays the local video whose path comes from the "filePath" extra, using a UniversalVideoView
 * with its media controller. The share button sends the same file through the system share sheet.
 * The playback position is saved in onPause and restored in onResume. In landscape the back and
 * share buttons hide and the window goes full screen; in portrait they return.
 */
package com.obrerix.hicamera.activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.obrerix.hicamera.R;
import com.obrerix.hicamera.utils.DoubleClickUtil;
import com.universalvideoview.UniversalMediaController;
import com.universalvideoview.UniversalVideoView;

import gdut.bsx.share2.FileUtil;
import gdut.bsx.share2.Share2;

import java.io.File;

public class VideoPlayActivity extends Activity {

    private UniversalVideoView mVideoView1;
    private ImageView btn_play_back, btn_share;
    private UniversalMediaController mMediaController;

    private String filePath;

    /**
     * Saved in onPause and restored in onResume. It starts at 0, so the resume right after
     * onCreate seeks to the start.
     */
    private int currentPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_play);

        mVideoView1 = (UniversalVideoView) findViewById(R.id.videoView);
        mMediaController = (UniversalMediaController) findViewById(R.id.media_controller);
        mMediaController.show(0);
        mVideoView1.setMediaController(mMediaController);

        // 返回事件
        btn_play_back = (ImageView) findViewById(R.id.btn_play_back);
        btn_play_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 分享事件
        btn_share = (ImageView) findViewById(R.id.btn_share);
        btn_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DoubleClickUtil.isFastDoubleClick(v, 500)) {
                    return;
                }
                // Playback pauses before the share sheet opens.
                mVideoView1.pause();

                new Share2.Builder(VideoPlayActivity.this)
                .setContentType("video/*")
                .setShareFileUri(FileUtil.getFileUri(VideoPlayActivity.this, "video/*", new File(filePath)))
                .setTitle(getResources().getString(R.string.share))
                .build()
                .shareBySystem();
            }
        });

        // The path is set here before any click can happen, and the share button reads filePath
        // only when clicked.
        filePath = getIntent().getStringExtra("filePath");

        mVideoView1.setVideoPath(filePath);
        mVideoView1.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mVideoView1.resume();
        // Seeks to the position saved in onPause; on the first resume this is 0.
        mVideoView1.seekTo(currentPosition);
    }

    @Override
    protected void onPause() {
        // The position is read before pausing, so a later resume continues from there.
        currentPosition = mVideoView1.getCurrentPosition();
        mVideoView1.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        stopPlaybackVideo();
    }

    // Stop a video play
    private void stopPlaybackVideo() {
        // Exceptions from stopPlayback are caught and printed, so onDestroy still completes.
        try {
            mVideoView1.stopPlayback();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            btn_play_back.setVisibility(View.VISIBLE);
            btn_share.setVisibility(View.VISIBLE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            btn_play_back.setVisibility(View.GONE);
            btn_share.setVisibility(View.GONE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
