/*
 * Scroll picker of whole numbers. It draws each visible entry as centered text whose size and
 * color blend between the selected look and the neighbor look as the list scrolls. The list is
 * chosen once in the constructor from a styled attribute: hours 0 to 24 by default, otherwise
 * minutes 0 to 60. drawItem is called for each visible entry with its scroll offset, and it calls
 * computeColor to set the paint color it then draws with.
 */
package com.obrerix.hicamera.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.obrerix.hicamera.R;
import com.obrerix.hicamera.utils.ColorUtil;

import java.util.ArrayList;
import java.util.List;

public class TimerScrollPickerView extends ScrollPickerView<Integer> {
    private int mStartColor = Color.BLACK;
    private int mEndColor = Color.GRAY;
    private int mMinTextSize = 40;
    private int mMaxTextSize = 50;
    private int mMeasureWidth;
    private int mMeasureHeight;
    private Layout.Alignment mAlignment = Layout.Alignment.ALIGN_CENTER;
    /**
     * Wrap width for each StaticLayout. It stays -1 until the first size change replaces it with
     * the item width.
     */
    private int mMaxLineWidth = -1;
    private TextPaint mPaint;
    private int min; // 最小值
    private int max; // 最大值
    private List<Integer> intRange; // 备选值范围
    private int currentInteger; // 当前值
    private int timerType;  // 类型（1. 小时，其他. 分钟）


    public TimerScrollPickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public TimerScrollPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.BLACK);
        init(attrs);
        initTimeZone(attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mMeasureWidth = getMeasuredWidth();
        mMeasureHeight = getMeasuredHeight();

        if (mMaxLineWidth < 0) {
            mMaxLineWidth = getItemWidth();
        }
    }

    // item: -1 = previous, 0 = selected, 1 = next
    @Override
    public void drawItem(Canvas canvas, List<Integer> data, int position, int item, float offset, float distance) {
        CharSequence text = Integer.toString(data.get(position));
        // Neighbors grow toward mMaxTextSize only while scrolling toward the center and stay at
        // mMinTextSize while moving away, while the selected entry shrinks with the absolute
        // offset. With the defaults 40 and 50, a getItemSize() of 100 and an offset of 50, the
        // selected entry is drawn at 40 + 10 * 50 / 100 = 45.
        int itemNum = getItemSize();
        if (item == -1) {
            if (offset < 0) {
                mPaint.setTextSize(mMinTextSize);
            } else {
                mPaint.setTextSize(mMinTextSize + (mMaxTextSize - mMinTextSize) * offset / itemNum);
            }
        } else if (item == 0) {
            mPaint.setTextSize(mMinTextSize + (float) (mMaxTextSize - mMinTextSize) * ((float) itemNum - Math.abs(offset)) / (float) itemNum);
        } else if (item == 1) {
            if (offset > 0) {
                mPaint.setTextSize(mMinTextSize);
            } else {
                mPaint.setTextSize(mMinTextSize + (mMaxTextSize - mMinTextSize) * -offset / itemNum);
            }
        } else {
            mPaint.setTextSize(mMinTextSize);
        }

        StaticLayout layout = new StaticLayout(text, 0, text.length(), mPaint, mMaxLineWidth, mAlignment, 1F, 0.0F, true, null, 0);
        float x, y;
        float drawTextWidth = layout.getWidth();
        // Centers the text inside the item box, then adds distance along the scroll axis to place
        // the item in the list.
        if (isHorizontal()) {
            x = distance + (getItemWidth() - drawTextWidth) / 2.0F;
            y = (getItemHeight() - layout.getHeight()) / 2;
        } else {
            x = (getItemWidth() - drawTextWidth) / 2.0F;
            y = distance + (getItemHeight() - layout.getHeight()) / 2;
        }
        computeColor(item, itemNum, offset);
        // save and restore keep this translation from shifting the items drawn after this one.
        canvas.save();
        canvas.translate(x, y);
        layout.draw(canvas);
        canvas.restore();
    }

    /**
     * The selected entry gets mStartColor, and entries beyond the neighbors get mEndColor. A
     * neighbor moving away keeps mEndColor; otherwise its color comes from ColorUtil with rate
     * (itemNum - |offset|) / itemNum, for example 0.5 for an offset of 50 out of 100.
     */
    private void computeColor(int item, int itemNum, float offset) {
        int color = mEndColor;
        if (item == -1 || item == 1) {
            if (item == -1 && offset < 0 || item == 1 && offset > 0) {
                // keep the end color
            } else {
                float rate = (float) (itemNum - Math.abs(offset)) / (float) itemNum;
                color = ColorUtil.computeGradientColor(mStartColor, mEndColor, rate);
            }
        } else if (item == 0) {
            color = mStartColor;
        }
        mPaint.setColor(color);
    }

    /**
     * 从attributeSet中获取属性
     * @param attributeSet
     */
    private void initTimeZone(AttributeSet attributeSet) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attributeSet, R.styleable.TimerScrollPickerView);
        // Reads the first attribute of the TimerScrollPickerView styleable with a default of 1, so
        // a picker without that attribute lists hours.
        timerType = typedArray.getInt(0, 1);
        intRange = new ArrayList<>();
        if (timerType == 1) {
            // The inclusive loops give 25 hour entries and 61 minute entries, and each entry's
            // position equals its value.
            for (int i = 0; i <= 24; i++) {
                intRange.add(i);
            }
        } else {
            for (int i = 0; i <= 60; i++) {
                intRange.add(i);
            }
        }
        setData(intRange);
        // recycle returns the TypedArray for reuse, so it must not be read after this.
        typedArray.recycle();
    }
}
