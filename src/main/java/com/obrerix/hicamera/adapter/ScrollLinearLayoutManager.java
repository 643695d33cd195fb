/*
 * Lets a RecyclerView's vertical scrolling be turned off at runtime. While the flag is false
 * canScrollVertically reports false, and while it is true the base layout manager decides.
 */
package com.obrerix.hicamera.adapter;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

public class ScrollLinearLayoutManager extends LinearLayoutManager {
    private boolean mEnableScrollVertically = true;

    public ScrollLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public boolean canScrollVertically() {
        if (mEnableScrollVertically) {
            return super.canScrollVertically();
        }

        return false;
    }

    public void setEnableScrollVertically(boolean enableScrollVertically) {
        mEnableScrollVertically = enableScrollVertically;
    }


}
