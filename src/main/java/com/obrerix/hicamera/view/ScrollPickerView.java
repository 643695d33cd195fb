package com.obrerix.hicamera.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A wheel of items that scrolls by touch and stops with one item in the middle: the selected
 * one. Five items show at a time, vertically unless the layout gives
 * android:orientation="horizontal". Subclasses draw the items in drawItem.
 */
public abstract class ScrollPickerView<T> extends View {

    private static final int VISIBLE_ITEMS = 5;
    private static final int SETTLE_MS = 200;

    private List<T> mData = new ArrayList<>();
    private int mSelected;
    /** How far, in pixels, the items sit from their resting place: positive is down or right. */
    private float mMoveLength;
    private boolean mHorizontal;
    private int mItemWidth;
    private int mItemHeight;
    private OnSelectedListener mListener;

    private final Scroller mScroller;
    private final int mMinFlingVelocity;
    private VelocityTracker mVelocityTracker;
    private float mLastTouch;
    private int mLastScrollerPos;
    private boolean mFlinging;

    public ScrollPickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScrollPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mScroller = new Scroller(context);
        mMinFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
    }

    /**
     * Reads the orientation from the layout's android:orientation (vertical when absent).
     */
    protected void init(AttributeSet attrs) {
        if (attrs != null) {
            mHorizontal = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android",
                    "orientation", 1) == 0;
        }
    }

    /**
     * Draws one item.
     *
     * @param position the item's index in data
     * @param item     its place from the selected item: -1 before it, 0 itself, 1 after it, and
     *                 -3, -2, 2, 3 for those further out
     * @param offset   how far the items are moved from their resting place, in pixels (positive
     *                 down or right); at most half of getItemSize either way
     * @param distance the top (or, when horizontal, the left) edge of the item's cell
     */
    public abstract void drawItem(Canvas canvas, List<T> data, int position, int item, float offset, float distance);

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mItemWidth = mHorizontal ? w / VISIBLE_ITEMS : w;
        mItemHeight = mHorizontal ? h : h / VISIBLE_ITEMS;
    }

    public int getItemWidth() {
        return mItemWidth;
    }

    public int getItemHeight() {
        return mItemHeight;
    }

    /**
     * The size of an item along the direction of scrolling, in pixels.
     */
    public int getItemSize() {
        return mHorizontal ? mItemWidth : mItemHeight;
    }

    public boolean isHorizontal() {
        return mHorizontal;
    }

    public void setData(List<T> data) {
        mData = data != null ? data : new ArrayList<T>();
        mSelected = Math.max(0, Math.min(mSelected, mData.size() - 1));
        mMoveLength = 0;
        invalidate();
    }

    /**
     * Shows the item at position in the middle at once, without telling the listener.
     */
    public void setSelectedPosition(int position) {
        if (mData.isEmpty()) {
            return;
        }
        mScroller.forceFinished(true);
        mSelected = Math.max(0, Math.min(position, mData.size() - 1));
        mMoveLength = 0;
        invalidate();
    }

    public T getSelectedItem() {
        return mData.isEmpty() ? null : mData.get(mSelected);
    }

    /**
     * The listener hears of each item the wheel comes to rest on after being scrolled by touch.
     */
    public void setOnSelectedListener(OnSelectedListener listener) {
        mListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int size = getItemSize();
        if (size <= 0 || mData.isEmpty()) {
            return;
        }
        int middle = VISIBLE_ITEMS / 2;
        // one item beyond each end of the window, for the one sliding in
        for (int item = -middle - 1; item <= middle + 1; item++) {
            int position = mSelected + item;
            if (position >= 0 && position < mData.size()) {
                drawItem(canvas, mData, position, item, mMoveLength, (middle + item) * size + mMoveLength);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mData.isEmpty()) {
            return false;
        }
        float touch = mHorizontal ? event.getX() : event.getY();
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mScroller.forceFinished(true);
                mLastTouch = touch;
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                moveBy(touch - mLastTouch);
                mLastTouch = touch;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mVelocityTracker.computeCurrentVelocity(1000);
                float velocity = mHorizontal ? mVelocityTracker.getXVelocity() : mVelocityTracker.getYVelocity();
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                if (Math.abs(velocity) > mMinFlingVelocity) {
                    mFlinging = true;
                    mLastScrollerPos = 0;
                    mScroller.fling(0, 0, 0, (int) velocity, 0, 0, Integer.MIN_VALUE / 2, Integer.MAX_VALUE / 2);
                    invalidate();
                } else {
                    settle();
                }
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void computeScroll() {
        if (!mScroller.computeScrollOffset()) {
            return;
        }
        int pos = mScroller.getCurrY();
        boolean free = moveBy(pos - mLastScrollerPos);
        mLastScrollerPos = pos;
        if (!free) {
            mScroller.forceFinished(true);
        }
        if (!mScroller.isFinished()) {
            invalidate();
        } else if (mFlinging) {
            settle();
        } else {
            mMoveLength = 0;
            invalidate();
            if (mListener != null) {
                mListener.onSelected(this, mSelected);
            }
        }
    }

    /**
     * Moves the items by delta pixels; the selected item changes each time one passes the
     * middle. Returns false when an end of the data stopped the move.
     */
    private boolean moveBy(float delta) {
        int size = getItemSize();
        if (size <= 0) {
            return false;
        }
        mMoveLength += delta;
        while (mMoveLength > size / 2f && mSelected > 0) {
            mSelected--;
            mMoveLength -= size;
        }
        while (mMoveLength < -size / 2f && mSelected < mData.size() - 1) {
            mSelected++;
            mMoveLength += size;
        }
        boolean free = true;
        if (mSelected == 0 && mMoveLength > 0 || mSelected == mData.size() - 1 && mMoveLength < 0) {
            mMoveLength = 0;
            free = false;
        }
        invalidate();
        return free;
    }

    /**
     * Slides the selected item back to the middle; computeScroll then tells the listener.
     */
    private void settle() {
        mFlinging = false;
        mLastScrollerPos = 0;
        mScroller.startScroll(0, 0, 0, Math.round(-mMoveLength), SETTLE_MS);
        invalidate();
    }

    public interface OnSelectedListener {
        void onSelected(ScrollPickerView view, int position);
    }
}
