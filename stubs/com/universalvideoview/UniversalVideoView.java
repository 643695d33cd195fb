// Stand-in for UniversalVideoView (com.universalvideoview.UniversalVideoView), which is not served by
// any registry. Android's VideoView plays the file; setMediaController links the layout's
// UniversalMediaController to it, and a tap on the video shows or hides that controller.
package com.universalvideoview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.VideoView;

public class UniversalVideoView extends VideoView {

    private UniversalMediaController controller;

    public UniversalVideoView(Context context) {
        super(context);
    }

    public UniversalVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UniversalVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setMediaController(UniversalMediaController controller) {
        this.controller = controller;
        if (controller != null) {
            controller.setMediaPlayer(this);
        }
    }

    @Override
    public void start() {
        super.start();
        if (controller != null) {
            controller.update();
        }
    }

    @Override
    public void pause() {
        super.pause();
        if (controller != null) {
            controller.update();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (controller != null && ev.getActionMasked() == MotionEvent.ACTION_UP) {
            controller.toggle();
        }
        return controller != null || super.onTouchEvent(ev);
    }
}
