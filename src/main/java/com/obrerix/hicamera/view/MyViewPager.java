package com.obrerix.hicamera.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager that never intercepts touch events for swiping
 * unless sliding is turned on (setSlide or setScanScroll).
 */
public class MyViewPager extends ViewPager {
    private boolean isSlide = false;

    public MyViewPager(Context context) {
        super(context);
    }

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSlide(boolean slide) {
        isSlide = slide;
    }

    public void setScanScroll(boolean slide) {
        isSlide = slide;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While sliding is off, returning false keeps the pager from taking over touch streams, so
        // drags reach child views and never swipe pages.
        return isSlide && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return isSlide && super.onTouchEvent(ev);
    }

}
