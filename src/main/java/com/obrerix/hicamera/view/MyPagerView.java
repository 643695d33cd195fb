/*
 * A MyViewPager whose sliding is switched on by both constructors, so its pages swipe by touch
 * unless setSlide or setScanScroll turns it off.
 */
package com.obrerix.hicamera.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A MyViewPager that swipes between its pages.
 */
public class MyPagerView extends MyViewPager {

    public MyPagerView(Context context) {
        super(context);
        setScanScroll(true);
    }

    public MyPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScanScroll(true);
    }
}
