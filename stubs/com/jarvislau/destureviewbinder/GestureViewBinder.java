// Stand-in for GestureViewBinder (com.jarvislau.destureviewbinder.GestureViewBinder), which is not
// served by any registry. bind puts a touch listener on the group: a pinch there scales the target
// view (1x to 4x about its centre) and a one-finger drag moves it. With setFullGroup(true) the
// target is kept covering the whole group, so no edge of the group is ever left uncovered.
package com.jarvislau.destureviewbinder;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

public class GestureViewBinder {

    private static final float MAX_SCALE = 4f;

    private final ViewGroup group;
    private final View target;
    private final ScaleGestureDetector scaleDetector;
    private boolean fullGroup;
    private float scale = 1f;
    private float lastX, lastY;
    private int pointerId = -1;

    public static GestureViewBinder bind(Context context, ViewGroup group, View target) {
        return new GestureViewBinder(context, group, target);
    }

    private GestureViewBinder(Context context, ViewGroup group, View target) {
        this.group = group;
        this.target = target;
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                scale = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                GestureViewBinder.this.target.setScaleX(scale);
                GestureViewBinder.this.target.setScaleY(scale);
                moveBy(0, 0);
                return true;
            }
        });
        group.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                return onTouchEvent(ev);
            }
        });
    }

    public GestureViewBinder setFullGroup(boolean fullGroup) {
        this.fullGroup = fullGroup;
        moveBy(0, 0);
        return this;
    }

    private boolean onTouchEvent(MotionEvent ev) {
        scaleDetector.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                follow(ev, 0);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // keep dragging with a finger that is still down
                if (ev.getPointerId(ev.getActionIndex()) == pointerId) {
                    follow(ev, ev.getActionIndex() == 0 ? 1 : 0);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                int index = ev.findPointerIndex(pointerId);
                if (index < 0) {
                    follow(ev, 0);
                    break;
                }
                float x = ev.getX(index), y = ev.getY(index);
                if (!scaleDetector.isInProgress()) {
                    moveBy(x - lastX, y - lastY);
                }
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pointerId = -1;
                break;
        }
        return true;
    }

    private void follow(MotionEvent ev, int index) {
        pointerId = ev.getPointerId(index);
        lastX = ev.getX(index);
        lastY = ev.getY(index);
    }

    private void moveBy(float dx, float dy) {
        float tx = target.getTranslationX() + dx;
        float ty = target.getTranslationY() + dy;
        if (fullGroup) {
            tx = cover(tx, target.getLeft(), target.getWidth(), group.getWidth());
            ty = cover(ty, target.getTop(), target.getHeight(), group.getHeight());
        }
        target.setTranslationX(tx);
        target.setTranslationY(ty);
    }

    /**
     * The translation nearest t that keeps a view at offset start with the given size, scaled about
     * its centre, over the whole of 0..span; centred when it is smaller than the span.
     */
    private float cover(float t, int start, int size, int span) {
        float half = size * scale / 2f;
        float centre = start + size / 2f;
        float min = span - centre - half; // right or bottom edge on the group's
        float max = half - centre;        // left or top edge on the group's
        if (min > max) {
            return (min + max) / 2f;
        }
        return Math.max(min, Math.min(max, t));
    }
}
