/*
 * Adds a 15-pixel gap above every RecyclerView item except the one at adapter position 0, so rows
 * are spaced apart but the list starts flush.
 */
package com.obrerix.hicamera.adapter;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 设备列表RecyclerView Item的分割
 */

public class DeviceListViewItemDecoration extends RecyclerView.ItemDecoration {

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        if (parent.getChildAdapterPosition(view) != 0) {
            outRect.top = 15;
        }
    }
}
