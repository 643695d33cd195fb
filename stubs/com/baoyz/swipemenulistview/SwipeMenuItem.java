// Stand-in for SwipeMenuListView's menu item (com.baoyz.swipemenulistview.SwipeMenuItem), which is
// not served by any registry. It holds what SwipeMenuListView needs to draw one menu button: its
// background, width in pixels and icon.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class SwipeMenuItem {

    private final Context context;
    private Drawable background;
    private int width;
    private int icon;

    public SwipeMenuItem(Context context) {
        this.context = context;
    }

    public void setBackground(Drawable background) {
        this.background = background;
    }

    /** Width of the button in pixels; 0 or less lets the button take its icon's width. */
    public void setWidth(int width) {
        this.width = width;
    }

    public void setIcon(int resId) {
        this.icon = resId;
    }

    Context getContext() {
        return context;
    }

    Drawable getBackground() {
        return background;
    }

    int getWidth() {
        return width;
    }

    int getIcon() {
        return icon;
    }
}
