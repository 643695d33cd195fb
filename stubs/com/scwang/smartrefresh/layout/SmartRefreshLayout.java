// Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout.SmartRefreshLayout), which is not
// served by any registry. A FrameLayout around one list: pulling the list down while it is at its
// top starts a refresh, pulling it up while it is at its end (or, with auto load-more on, scrolling
// to its end) starts a load-more. Each reaches its listener once and runs, with a spinner shown,
// until the app calls finishRefresh or finishLoadMore (from any thread); only one of the two runs at a time.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public class SmartRefreshLayout extends FrameLayout implements RefreshLayout {

    private static final int IDLE = 0, REFRESHING = 1, LOADING = 2;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ProgressBar header;
    private final ProgressBar footer;
    private final int touchSlop;
    private final int triggerDistance;

    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;
    private boolean autoLoadMore;
    private int state = IDLE;

    private float downY;
    private int pull; // 1 pulling down, -1 pulling up, 0 none
    private boolean endArmed;

    private final ViewTreeObserver.OnScrollChangedListener scrollWatcher = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            View content = content();
            if (content == null) {
                return;
            }
            if (content.canScrollVertically(1)) {
                endArmed = true;
            } else if (endArmed && autoLoadMore) {
                endArmed = false;
                startLoadMore();
            }
        }
    };

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        triggerDistance = (int) (60 * getResources().getDisplayMetrics().density);
        header = spinner(context, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        footer = spinner(context, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    }

    private ProgressBar spinner(Context context, int gravity) {
        ProgressBar bar = new ProgressBar(context);
        bar.setIndeterminate(true);
        bar.setVisibility(GONE);
        addView(bar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, gravity));
        return bar;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // the layout's own children came after the spinners: draw the spinners over them
        header.bringToFront();
        footer.bringToFront();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnScrollChangedListener(scrollWatcher);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnScrollChangedListener(scrollWatcher);
        super.onDetachedFromWindow();
    }

    /** The list: the first child that is not one of the spinners. */
    private View content() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != header && child != footer) {
                return child;
            }
        }
        return null;
    }

    @Override
    public RefreshLayout setEnableAutoLoadMore(boolean enabled) {
        autoLoadMore = enabled;
        return this;
    }

    @Override
    public RefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
        return this;
    }

    @Override
    public RefreshLayout setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
        return this;
    }

    /** Like the library's, the finish calls may come from any thread: the change is made on the main one. */
    private boolean onMainThread(Runnable again) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return true;
        }
        handler.post(again);
        return false;
    }

    @Override
    public RefreshLayout finishRefresh() {
        if (!onMainThread(new Runnable() {
            @Override
            public void run() {
                finishRefresh();
            }
        })) {
            return this;
        }
        if (state == REFRESHING) {
            state = IDLE;
            header.setVisibility(GONE);
        }
        return this;
    }

    @Override
    public RefreshLayout finishLoadMore() {
        if (!onMainThread(new Runnable() {
            @Override
            public void run() {
                finishLoadMore();
            }
        })) {
            return this;
        }
        if (state == LOADING) {
            state = IDLE;
            footer.setVisibility(GONE);
        }
        return this;
    }

    @Override
    public boolean autoRefresh() {
        if (state != IDLE || refreshListener == null) {
            return false;
        }
        state = REFRESHING;
        header.setVisibility(VISIBLE);
        // like a pull, the listener hears of it after the caller's own code has run
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (state == REFRESHING && refreshListener != null) {
                    refreshListener.onRefresh(SmartRefreshLayout.this);
                }
            }
        });
        return true;
    }

    @Override
    public ViewGroup getLayout() {
        return this;
    }

    private void startRefresh() {
        if (state != IDLE || refreshListener == null) {
            return;
        }
        state = REFRESHING;
        header.setVisibility(VISIBLE);
        refreshListener.onRefresh(this);
    }

    private void startLoadMore() {
        if (state != IDLE || loadMoreListener == null) {
            return;
        }
        state = LOADING;
        footer.setVisibility(VISIBLE);
        loadMoreListener.onLoadMore(this);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            pull = 0;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && pull == 0) {
            pull = pullDirection(ev.getY() - downY);
            if (pull != 0) {
                return true;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View content = content();
        float dy = ev.getY() - downY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                pull = 0;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pull == 0) {
                    pull = pullDirection(dy);
                }
                if (pull != 0 && content != null) {
                    content.setTranslationY(pullOffset(dy));
                }
                return true;
            case MotionEvent.ACTION_UP:
                float offset = pull != 0 ? pullOffset(dy) : 0;
                if (pull > 0 && offset >= triggerDistance) {
                    startRefresh();
                } else if (pull < 0 && -offset >= triggerDistance) {
                    startLoadMore();
                }
                // fall through
            case MotionEvent.ACTION_CANCEL:
                if (content != null) {
                    content.setTranslationY(0);
                }
                pull = 0;
                return true;
        }
        return super.onTouchEvent(ev);
    }

    /** 1 when a drag by dy pulls the list down from its top, -1 up from its end, else 0. */
    private int pullDirection(float dy) {
        View content = content();
        if (content == null || state != IDLE) {
            return 0;
        }
        if (dy > touchSlop && !content.canScrollVertically(-1)) {
            return 1;
        }
        if (dy < -touchSlop && !content.canScrollVertically(1)) {
            return -1;
        }
        return 0;
    }

    /** How far the list follows the finger: half the drag in the pull's direction, at most twice the trigger. */
    private float pullOffset(float dy) {
        float d = pull > 0 ? Math.max(0, dy) : Math.min(0, dy);
        return Math.max(-2 * triggerDistance, Math.min(2 * triggerDistance, d / 2));
    }
}
