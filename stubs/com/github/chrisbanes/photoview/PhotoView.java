// Stand-in for the PhotoView library's view (com.github.chrisbanes.photoview.PhotoView), which is not
// served by any registry. The app inflates it from a layout, gives it a bitmap and a click listener:
// a plain ImageView does both.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
