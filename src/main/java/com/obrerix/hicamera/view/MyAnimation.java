package com.obrerix.hicamera.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

/**
 * Frame-by-frame animation of the drawables listed in an array resource, shown in turn on an
 * ImageView at a given number of frames per second, round and round until stopped.
 */
public class MyAnimation {

    private final int[] frames;
    private final int fps;

    private MyAnimation(int[] frames, int fps) {
        this.frames = frames;
        this.fps = fps;
    }

    /**
     * @param arrayResId an array resource of drawables, the frames in order
     * @param fps        frames per second
     */
    public static MyAnimation getInstance(Context context, int arrayResId, int fps) {
        TypedArray array = context.getResources().obtainTypedArray(arrayResId);
        int[] frames = new int[array.length()];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = array.getResourceId(i, 0);
        }
        array.recycle();
        return new MyAnimation(frames, fps);
    }

    public FramesSequenceAnimation createProgressDialogAnim(ImageView imageView) {
        return new FramesSequenceAnimation(imageView, frames, fps);
    }

    public static class FramesSequenceAnimation {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final ImageView imageView;
        private final int[] frames;
        private final long delayMs;
        private int index;
        private boolean running;

        private final Runnable next = new Runnable() {
            @Override
            public void run() {
                if (!running) {
                    return;
                }
                imageView.setImageResource(frames[index]);
                index = (index + 1) % frames.length;
                handler.postDelayed(this, delayMs);
            }
        };

        FramesSequenceAnimation(ImageView imageView, int[] frames, int fps) {
            this.imageView = imageView;
            this.frames = frames;
            this.delayMs = 1000L / Math.max(1, fps);
            if (frames.length > 0) {
                imageView.setImageResource(frames[0]);
            }
        }

        /**
         * Starts from the first frame; a running animation keeps running.
         */
        public void start() {
            if (running || frames.length == 0) {
                return;
            }
            running = true;
            index = 0;
            handler.post(next);
        }

        /**
         * Stops on the frame shown last.
         */
        public void stop() {
            running = false;
            handler.removeCallbacks(next);
        }
    }
}
