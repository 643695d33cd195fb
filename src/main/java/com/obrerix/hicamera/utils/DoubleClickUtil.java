package com.obrerix.hicamera.utils;

import android.os.SystemClock;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Drops repeated taps: a tap on a view that comes less than the given interval after the last
 * tap taken on that same view counts as a fast double click. Taps on other views do not count.
 */
public class DoubleClickUtil {

    // Called on the UI thread only; weak keys let views that are gone be collected.
    private static final Map<View, Long> lastClickTimes = new WeakHashMap<>();

    public static boolean isFastDoubleClick(View v, long intervalMs) {
        long now = SystemClock.elapsedRealtime();
        Long last = lastClickTimes.get(v);
        if (last != null && now - last < intervalMs) {
            return true;
        }
        lastClickTimes.put(v, now);
        return false;
    }
}
