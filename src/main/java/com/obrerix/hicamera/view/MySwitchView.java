/*
 * Builds a two-segment toggle from TextViews made in code. The constructor adds both segments with
 * equal weight and selects the first. Each segment's click handler repaints every segment through
 * select and then passes its own index to the listener. The selection is kept only in the
 * segments' selected flags and colours, with no separate field.
 */
package com.obrerix.hicamera.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Two segments side by side, one of them selected (the first at start). A tap selects a
 * segment and tells the listener its position (0 or 1).
 */
public class MySwitchView extends LinearLayout {

    /**
     * Opaque ARGB colour: the fill of the selected segment and the text colour of the other one.
     */
    private static final int COLOR_SELECTED = 0xff1e90ff;

    private final TextView[] segments = new TextView[2];
    private onSegmentViewClickListener listener;

    public MySwitchView(Context context) {
        this(context, null);
    }

    public MySwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // Width 0 with weight 1 gives each of the two segments half the width, whatever their
        // text.
        for (int i = 0; i < segments.length; i++) {
            final int position = i;
            TextView segment = new TextView(context);
            segment.setGravity(Gravity.CENTER);
            segment.setPadding(24, 8, 24, 8);
            segment.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The segment is repainted before the listener runs, so the listener already
                    // sees the new selection. A tap on the segment that is already selected still
                    // reaches the listener.
                    select(position);
                    if (listener != null) {
                        listener.onSegmentViewClick(v, position);
                    }
                }
            });
            segments[i] = segment;
            addView(segment, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        select(0);
    }

    public void setSegmentText(CharSequence text, int index) {
        // An index other than 0 or 1 is ignored rather than throwing.
        if (index >= 0 && index < segments.length) {
            segments[index].setText(text);
        }
    }

    public void setOnSegmentViewClickListener(onSegmentViewClickListener listener) {
        this.listener = listener;
    }

    private void select(int position) {
        for (int i = 0; i < segments.length; i++) {
            // Colours are swapped between the two states: the selected segment is accent-filled
            // with white text, the other is white with accent text.
            boolean selected = i == position;
            segments[i].setSelected(selected);
            segments[i].setBackgroundColor(selected ? COLOR_SELECTED : Color.WHITE);
            segments[i].setTextColor(selected ? Color.WHITE : COLOR_SELECTED);
        }
    }

    public interface onSegmentViewClickListener {
        void onSegmentViewClick(View v, int position);
    }
}
